/*
 * Builds a log line for a POI cursor failure, noting that FTS5 errors can be ignored.
 */
package com.ralsaria.mapslibrary

internal class PoiFtsErrorMessage(
    private val exception: Exception
) : () -> String {
    override fun invoke(): String {
        return "Exception while getting cursor for POI (you can ignore FTS5 error!): " + exception.message
    }
}
