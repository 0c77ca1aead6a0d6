/*
 * Fixed log text for the search action, produced only when invoked.
 */
package com.ralsaria.mapslibrary

object SearchActionMessage : () -> String {
    override fun invoke() = "Action clicked: search"
}
