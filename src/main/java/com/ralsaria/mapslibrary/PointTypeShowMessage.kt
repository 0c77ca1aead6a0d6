/*
 * Builds a log line giving a point type's name and its current show flag.
 */
package com.ralsaria.mapslibrary

internal class PointTypeShowMessage(
    private val typeName: String,
    private val pointType: PointType
) : () -> String {
    override fun invoke(): String {
        return "ShowPointType: " + typeName + " to " + pointType.isShow()
    }
}
