/*
 * Orders items by the payload startAt text, compared as plain strings.
 */
package online.lorratro.app

internal val startAtComparator = Comparator<Item> { a, b ->
	val startA = a.payload.optString("startAt")
	val startB = b.payload.optString("startAt")
	compareValues(startA, startB)
}
