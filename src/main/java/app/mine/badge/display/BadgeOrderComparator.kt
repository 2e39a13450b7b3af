/*
 * Orders BadgeItem values ascending by sortOrder using compareValuesBy.
 */
package app.mine.badge.display

class BadgeOrderComparator<T> : Comparator<BadgeItem> {
    override fun compare(o1: BadgeItem, o2: BadgeItem): Int =
        compareValuesBy(o1, o2) { it.sortOrder }
}
