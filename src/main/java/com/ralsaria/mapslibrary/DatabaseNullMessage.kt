/*
 * Fixed log line stating that drawing is skipped because the database is null.
 */
package com.ralsaria.mapslibrary

internal object DatabaseNullMessage : () -> String {
    override fun invoke(): String {
        return "Database is null, not drawing"
    }
}
