/*
 * Log message built on invoke, with its price text read from activity.gpsLatText at that moment.
 */
package com.ralsaria.smma

internal class PriceLog(
    private val productId: String,
    private val activity: MainActivity
) : () -> String {
    override fun invoke() =
        "Price for $productId is: ${activity.gpsLatText}"
}
