/*
 * Builds a log line naming the item that is currently being checked.
 */
package com.ralsaria.mapslibrary

internal class CheckingMessage(
    private val name: String
) : () -> String {
    override fun invoke(): String {
        return "Checking: " + name
    }
}
