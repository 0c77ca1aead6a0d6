/*
 * Fixed log line announcing that points are being reloaded.
 */
package com.ralsaria.mapslibrary

internal object ReloadingPointsMessage : () -> String {
    override fun invoke(): String {
        return "Reloading points"
    }
}
