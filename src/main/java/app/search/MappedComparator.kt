/*
 * Compares two PointObjectFull items by passing their name fields to the wrapped comparator, for
 * ordering by name.
 */
package app.search

import com.ralsaria.mapslibrary.PointObjectFull

class MappedComparator(private val comparator: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return comparator.compare((a as PointObjectFull).name, (b as PointObjectFull).name)
    }
}
