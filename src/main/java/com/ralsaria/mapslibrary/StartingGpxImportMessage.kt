/*
 * Fixed log text marking the start of a GPX import, built lazily.
 */
package com.ralsaria.mapslibrary

object StartingGpxImportMessage : () -> String {
    override fun invoke() = "Starting GPX"
}
