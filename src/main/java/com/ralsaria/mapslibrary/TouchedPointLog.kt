/*
 * Builds a lazy log message giving a touched point's type name and ID.
 */
package com.ralsaria.mapslibrary

internal class TouchedPointLog(
    private val point: PointObject
) : () -> String {
    override fun invoke(): String = "Touched: ${point.pointType.name} - ID: ${point.id}"
}
