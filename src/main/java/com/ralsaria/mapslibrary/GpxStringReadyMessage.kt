/*
 * Supplies the same fixed parsing log text, evaluated lazily as a String function.
 */
package com.ralsaria.mapslibrary

object GpxStringReadyMessage : () -> String {
    override fun invoke() = "GPX String ready - parsing"
}
