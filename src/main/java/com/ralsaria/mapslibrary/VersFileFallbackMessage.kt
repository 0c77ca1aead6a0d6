/*
 * Fixed log line stating that the version file could not load and the existing database is opened
 * instead.
 */
package com.ralsaria.mapslibrary

internal object VersFileFallbackMessage : () -> String {
    override fun invoke(): String {
        return "Could not load versfile ... no internet? Open existing DB"
    }
}
