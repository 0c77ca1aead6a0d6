/*
 * Builds a log line for a failed name query for a nearby POI, with the exception message.
 */
package com.ralsaria.mapslibrary

internal class PoiNameQueryErrorMessage(
    private val exception: Exception
) : () -> String {
    override fun invoke(): String {
        return "Exception while querying name for poi close to: " + exception.message
    }
}
