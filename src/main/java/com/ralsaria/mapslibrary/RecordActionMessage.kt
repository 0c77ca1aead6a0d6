/*
 * Fixed log text for the record action, built only when invoked.
 */
package com.ralsaria.mapslibrary

object RecordActionMessage : () -> String {
    override fun invoke() = "Action clicked: record"
}
