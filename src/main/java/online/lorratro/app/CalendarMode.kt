/*
 * Calendar display modes, each with its French label.
 */
package online.lorratro.app

enum class CalendarMode(val label: String) { Day("Jour"), Week("Semaine"), Month("Mois"), List("Liste") }
