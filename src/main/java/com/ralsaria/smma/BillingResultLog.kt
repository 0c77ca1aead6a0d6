/*
 * Log message built on invoke from a BillingResult's response code and debug message.
 */
package com.ralsaria.smma

import com.android.billingclient.api.BillingResult

internal class BillingResultLog(
    private val result: BillingResult
) : () -> String {
    override fun invoke() = "Billing result:  ${result.responseCode}  ${result.debugMessage}"
}
