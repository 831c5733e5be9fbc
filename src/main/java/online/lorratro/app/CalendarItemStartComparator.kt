/*
 * Orders items by span start instant, ignoring time zones; items without a span sort first.
 */
package online.lorratro.app

internal class CalendarItemStartComparator : Comparator<Item> {
    override fun compare(left: Item, right: Item) =
        compareValues(
            CalendarLayout.span(left)?.start?.toInstant(),
            CalendarLayout.span(right)?.start?.toInstant(),
        )
}
