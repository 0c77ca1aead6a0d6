/*
 * Builds a log line for a failed MapObjects reload, using the exception's message.
 */
package com.ralsaria.mapslibrary

internal class MapObjectsReloadErrorMessage(
    private val exception: Exception
) : () -> String {
    override fun invoke(): String {
        return "Exception while reloading MapObjects: " + exception.message
    }
}
