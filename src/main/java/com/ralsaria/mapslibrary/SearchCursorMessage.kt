/*
 * Builds a log line with a search string and row count, printing null when there is no cursor.
 */
package com.ralsaria.mapslibrary

import android.database.Cursor

internal class SearchCursorMessage(
    private val searchString: Any?,
    private val cursor: Cursor?
) : () -> String {
    override fun invoke(): String {
        return "SearchString = " + searchString + " ; Cursor-Length: " + cursor?.count
    }
}
