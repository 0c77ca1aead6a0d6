/*
 * Builds a log line naming a column that was added to the object list's dbName.
 */
package com.ralsaria.mapslibrary

internal class ColumnAddedMessage(
    private val column: String,
    private val mapObjects: MapObjectList
) : () -> String {
    override fun invoke(): String {
        return "Added column '" + column + "' to " + mapObjects.dbName
    }
}
