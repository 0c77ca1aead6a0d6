/*
 * Builds a log line with a full FTS5 search string and the row count, printing null when there is
 * no cursor.
 */
package com.ralsaria.mapslibrary

import android.database.Cursor

internal class Fts5FullCursorMessage(
    private val searchString: String,
    private val cursor: Cursor?
) : () -> String {
    override fun invoke(): String {
        return "FTS5 (full) = " + searchString + " ; Cursor-Length: " + cursor?.count
    }
}
