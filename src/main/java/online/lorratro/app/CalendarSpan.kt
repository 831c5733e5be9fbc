/*
 * Holds zoned start and end times plus a flag marking all-day spans.
 */
package online.lorratro.app

import java.time.ZonedDateTime

data class CalendarSpan(val start: ZonedDateTime, val end: ZonedDateTime, val allDay: Boolean)
