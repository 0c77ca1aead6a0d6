/*
 * Log message built on invoke for a product details query that returned nothing.
 */
package com.ralsaria.smma

internal object NoProductsLog : () -> String {
    override fun invoke() = "No products returned from queryProductDetailsAsync (no Connection?)"
}
