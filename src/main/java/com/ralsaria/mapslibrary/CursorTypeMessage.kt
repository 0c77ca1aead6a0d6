/*
 * Builds a log line showing a cursor type, which prints as "null" when it is absent.
 */
package com.ralsaria.mapslibrary

internal class CursorTypeMessage(
    private val cursorType: Any?
) : () -> String {
    override fun invoke(): String {
        return "Cursor Withtype: " + cursorType
    }
}
