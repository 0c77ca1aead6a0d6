/*
 * Suspending function forwarding the purchase, unchanged, to activity.handlePurchase.
 */
package com.ralsaria.smma

import com.android.billingclient.api.Purchase

internal suspend fun purchaseProcessorAlt(
    activity: MainActivity,
    purchase: Purchase
) {
    activity.handlePurchase(purchase)
}
