/*
 * Builds a log line for a failed PointObject load, using the exception's message.
 */
package com.ralsaria.mapslibrary

internal class PointObjectLoadErrorMessage(
    private val exception: Exception
) : () -> String {
    override fun invoke(): String {
        return "Exception while loading PointObject: " + exception.message
    }
}
