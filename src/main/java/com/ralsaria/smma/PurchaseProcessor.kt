/*
 * Suspending function that hands the purchase, unchanged, to activity.handlePurchase.
 */
package com.ralsaria.smma

import com.android.billingclient.api.Purchase

internal suspend fun purchaseProcessor(
    activity: MainActivity,
    purchase: Purchase
) {
    activity.handlePurchase(purchase)
}
