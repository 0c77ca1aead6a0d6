/*
 * Log message built on invoke for a failed subscription launch, including its code.
 */
package com.ralsaria.smma

internal class LaunchFailureLog(
    private val code: Int
) : () -> String {
    override fun invoke() = "*** Could not launch subscription-process: $code"
}
