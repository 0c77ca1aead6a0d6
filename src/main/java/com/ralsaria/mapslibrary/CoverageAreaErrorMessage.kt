/*
 * Builds a log line for a failed coverage-area lookup, with the exception's text.
 */
package com.ralsaria.mapslibrary

internal class CoverageAreaErrorMessage(
    private val exception: Exception
) : () -> String {
    override fun invoke(): String {
        return "**** Failed to retrieve coverage area: " + exception
    }
}
