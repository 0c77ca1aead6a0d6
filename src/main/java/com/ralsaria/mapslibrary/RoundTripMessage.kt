/*
 * Fixed log text marking a round trip, produced lazily on invocation.
 */
package com.ralsaria.mapslibrary

object RoundTripMessage : () -> String {
    override fun invoke() = "Round trip"
}
