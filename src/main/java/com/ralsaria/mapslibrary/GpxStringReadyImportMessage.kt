/*
 * Supplies a fixed log text about parsing, produced only when the function is invoked.
 */
package com.ralsaria.mapslibrary

object GpxStringReadyImportMessage : () -> String {
    override fun invoke() = "GPX String ready - parsing"
}
