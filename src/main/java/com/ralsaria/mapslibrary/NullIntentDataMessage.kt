/*
 * Fixed warning text for an import with no intent data, built lazily.
 */
package com.ralsaria.mapslibrary

object NullIntentDataMessage : () -> String {
    override fun invoke() = "**** intent.data is null in import"
}
