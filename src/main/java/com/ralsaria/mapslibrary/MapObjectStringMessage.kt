/*
 * Uses an area type's toString output as a log line.
 */
package com.ralsaria.mapslibrary

internal class MapObjectStringMessage(
    private val areaType: AreaType
) : () -> String {
    override fun invoke(): String {
        return areaType.toString()
    }
}
