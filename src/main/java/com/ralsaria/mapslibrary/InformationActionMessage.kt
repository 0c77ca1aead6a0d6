/*
 * Fixed log text for the information action, built only when the function runs.
 */
package com.ralsaria.mapslibrary

object InformationActionMessage : () -> String {
    override fun invoke() = "Action clicked: information"
}
