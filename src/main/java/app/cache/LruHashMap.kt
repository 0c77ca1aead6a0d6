package app.cache

import java.util.LinkedHashMap

class LruHashMap(capacity: Int, loadFactor: Float) {
    // access order: iteration runs from least to most recently used
    private val map: LinkedHashMap<Any, Any> = LinkedHashMap<Any, Any>(capacity, loadFactor, true)
    /**
     * In access order, get() moves the key to the end. Calling it while iterating entries() throws
     * ConcurrentModificationException.
     */
    fun get(key: Any): Any? = map[key]
    fun put(key: Any, value: Any): Any? = map.put(key, value)
    fun remove(key: Any): Any? = map.remove(key)
    fun entries(): Set<MutableMap.MutableEntry<Any, Any>> = map.entries
    val isEmpty: Boolean
        get() = map.isEmpty()
}
