/*
 * Log message built on invoke that puts the given day count into a fixed purchase-status sentence.
 */
package com.ralsaria.smma

internal class PurchasedWithinDaysLog(
    private val days: Long
) : () -> String {
    override fun invoke() =
        "Purchased since we got positive Google Play response during last 30 days ($days days)"
}
