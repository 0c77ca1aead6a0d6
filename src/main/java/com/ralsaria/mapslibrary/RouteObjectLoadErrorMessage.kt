/*
 * Builds a log line reporting a failed RouteObject load from the caught exception.
 */
package com.ralsaria.mapslibrary

internal class RouteObjectLoadErrorMessage(
    private val exception: Exception
) : () -> String {
    override fun invoke(): String {
        return "Exception wile loading RouteObject: " + exception.printStackTrace()
    }
}
