/*
 * Log message built on invoke for a failed Updates.csv.version load, including the exception text.
 */
package com.ralsaria.smma

internal class UpdatesFileLoadErrorNestedLog(
    private val exception: Exception
) : () -> String {
    override fun invoke() = "Could not load Updates.csv.version file: $exception"
}
