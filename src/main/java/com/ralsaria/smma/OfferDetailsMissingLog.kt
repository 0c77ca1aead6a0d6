/*
 * Log message built on invoke for a purchase attempt made without offer details.
 */
package com.ralsaria.smma

internal object OfferDetailsMissingLog : () -> String {
    override fun invoke() = "**** Can not purchase, we don't have the offer-details"
}
