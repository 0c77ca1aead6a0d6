/*
 * Log message built on invoke recording a click on the setpoi action.
 */
package com.ralsaria.smma

internal object SetPoiActionLog : () -> String {
    override fun invoke() = "Action clicked: setpoi"
}
