/*
 * Static helpers for sorted primitive arrays: binary search over the first size slots, capacity
 * rounding for growing arrays, and shared empty arrays.
 */
package app.cache

object ArrayUtils {
    @JvmStatic
    fun equal(a: Any?, b: Any?): Boolean = if (a == null) b == null else a == b
    @JvmStatic
    fun binarySearchInt(array: IntArray, size: Int, value: Int): Int {
        var lo = 0
        var hi = size - 1
        while (lo <= hi) {
            // ushr keeps the midpoint correct even when lo + hi overflows Int.
            val mid = (lo + hi) ushr 1
            val midVal = array[mid]
            if (midVal < value) lo = mid + 1
            else if (midVal > value) hi = mid - 1
            else return mid
        }
        // On a miss the insertion point comes back inverted and so negative; e.g. searching 6 in
        // [2, 5, 9] ends with lo 2 and returns -3, and inv() on that gives 2 again.
        return lo.inv()
    }
    @JvmStatic
    fun binarySearchLong(array: LongArray, size: Int, value: Long): Int {
        var lo = 0
        var hi = size - 1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            val midVal = array[mid]
            if (midVal < value) lo = mid + 1
            else if (midVal > value) hi = mid - 1
            else return mid
        }
        return lo.inv()
    }
    @JvmStatic
    fun idealByteArraySize(requested: Int): Int {
        for (n in 4..31) {
            // Capacities are a power of two minus 12 bytes; e.g. 21 requested skips 4 and 20 and
            // returns 52, so idealIntArraySize(6) gives 52 / 4 = 13.
            val minimumCapacity = (1 shl n) - 12
            if (requested <= minimumCapacity) return minimumCapacity
        }
        return requested
    }
    @JvmStatic
    fun idealIntArraySize(size: Int): Int = idealByteArraySize(size * 4) / 4
    @JvmStatic
    fun idealLongArraySize(size: Int): Int = idealByteArraySize(size * 8) / 8
    @JvmField
    val EMPTY_LONGS: LongArray = LongArray(0)
    @JvmField
    val EMPTY_INTS: IntArray = IntArray(0)
    @JvmField
    val EMPTY_OBJECTS: Array<Any?> = emptyArray()
}
