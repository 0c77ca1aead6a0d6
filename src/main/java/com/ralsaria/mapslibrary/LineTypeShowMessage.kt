/*
 * Builds a log line giving a line type's name and its current show flag.
 */
package com.ralsaria.mapslibrary

internal class LineTypeShowMessage(
    private val typeName: String,
    private val lineType: LineType
) : () -> String {
    override fun invoke(): String {
        return "ShowLineType: " + typeName + " to " + lineType.isShow()
    }
}
