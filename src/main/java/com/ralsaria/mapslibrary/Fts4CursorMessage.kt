/*
 * Builds a log line with an FTS4 search string and the cursor's row count.
 */
package com.ralsaria.mapslibrary

import android.database.Cursor

internal class Fts4CursorMessage(
    private val searchString: Any?,
    private val cursor: Cursor
) : () -> String {
    override fun invoke(): String {
        return "FTS4 = " + searchString + " ; Cursor-Length: " + cursor.count
    }
}
