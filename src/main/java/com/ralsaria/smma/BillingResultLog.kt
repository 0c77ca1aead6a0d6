package com.ralsaria.smma

import com.android.billingclient.api.d_2

internal class BillingResultLog(
    private val result: d_2
) : () -> String {
    /**
     * Reads both result values at invoke time, not when constructed.
     */
    override fun invoke() = "Billing result:  ${result.b()}  ${result.a()}"
}
