/*
 * Orders PointObjectFull items ascending by parm10 converted to Float; any other argument type
 * throws ClassCastException.
 */
package app.search

import com.ralsaria.mapslibrary.PointObjectFull

class FloatValueComparator : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        return ((a as PointObjectFull).parm10.toFloat()).compareTo((b as PointObjectFull).parm10.toFloat())
    }
}
