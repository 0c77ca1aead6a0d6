/*
 * Log message built on invoke for a failed drawing-to-track conversion; its text matches
 * DrawingConversionLog.
 */
package com.ralsaria.smma

internal object DrawingConversionRetryLog : () -> String {
    override fun invoke() = "failed to convert drawing to track"
}
