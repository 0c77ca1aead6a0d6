package com.ralsaria.smma

import com.android.billingclient.api.Purchase

internal class PurchaseLog(
    private val purchase: Purchase
) : () -> String {
    /**
     * The products and the state are read when the message is invoked.
     */
    override fun invoke() =
        "Purchased ${purchase.products}, acknowledged: ${purchase.isAcknowledged}"
}
