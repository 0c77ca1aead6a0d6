/*
 * Builds a log line for a failure getting a POI cursor, using the exception's message.
 */
package com.ralsaria.mapslibrary

internal class PoiCursorErrorMessage(
    private val exception: Exception
) : () -> String {
    override fun invoke(): String {
        return "Exception while getting cursor for poi: " + exception.message
    }
}
