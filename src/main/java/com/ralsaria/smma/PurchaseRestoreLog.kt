package com.ralsaria.smma

/**
 * Fixed log text once a purchase has switched the subscription on and its date is stored.
 */
internal class PurchaseRestoreLog : () -> String {
    override fun invoke() = "Subscription active, purchase date saved as lastPurchasedOK"
}
