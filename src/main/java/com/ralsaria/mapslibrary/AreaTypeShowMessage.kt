/*
 * Builds a log line giving an area type's name and its current show flag.
 */
package com.ralsaria.mapslibrary

internal class AreaTypeShowMessage(
    private val typeName: String,
    private val areaType: AreaType
) : () -> String {
    override fun invoke(): String {
        return "ShowAreaType: " + typeName + " to " + areaType.isShow()
    }
}
