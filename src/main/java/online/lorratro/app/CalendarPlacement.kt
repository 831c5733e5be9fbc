/*
 * Pairs an item with start and end values; lane and lanes stay mutable.
 */
package online.lorratro.app

data class CalendarPlacement(
    val item: Item,
    val start: Int,
    val end: Int,
    var lane: Int = 0,
    var lanes: Int = 1,
)
