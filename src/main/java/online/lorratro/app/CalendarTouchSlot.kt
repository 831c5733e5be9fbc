/*
 * Pairs a calendar date with a minute count that may be fractional.
 */
package online.lorratro.app

import java.time.LocalDate

data class CalendarTouchSlot(val date: LocalDate, val minute: Double)
