/*
 * Builds a lazy log message from the point's toString, only when invoked.
 */
package com.ralsaria.mapslibrary

internal class PointObjectFullLog(
    private val point: PointObjectFull
) : () -> String {
    override fun invoke(): String = point.toString()
}
