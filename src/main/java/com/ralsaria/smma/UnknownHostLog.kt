/*
 * Log message built on invoke for an unresolved Updates.csv.version host, including the exception.
 */
package com.ralsaria.smma

import java.net.UnknownHostException

internal class UnknownHostLog(
    private val exception: UnknownHostException
) : () -> String {
    override fun invoke() = "Could not resolve Updates.csv.version url: $exception"
}
