/*
 * Log message built on invoke for a drawing that failed to become a track.
 */
package com.ralsaria.smma

internal object DrawingConversionLog : () -> String {
    override fun invoke() = "failed to convert drawing to track"
}
