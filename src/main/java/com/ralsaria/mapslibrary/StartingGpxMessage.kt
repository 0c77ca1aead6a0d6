/*
 * Supplies the same fixed GPX start text, evaluated only when called.
 */
package com.ralsaria.mapslibrary

object StartingGpxMessage : () -> String {
    override fun invoke() = "Starting GPX"
}
