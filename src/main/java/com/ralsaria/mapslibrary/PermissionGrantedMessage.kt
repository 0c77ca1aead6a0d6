/*
 * Fixed log text reporting that a permission was granted, built on invocation.
 */
package com.ralsaria.mapslibrary

object PermissionGrantedMessage : () -> String {
    override fun invoke() = "GOT PERMISSION"
}
