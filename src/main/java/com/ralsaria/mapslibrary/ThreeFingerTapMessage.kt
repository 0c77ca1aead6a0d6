/*
 * Fixed log text reporting a three-finger tap, produced on invocation.
 */
package com.ralsaria.mapslibrary

object ThreeFingerTapMessage : () -> String {
    override fun invoke() = "Got three finger tap"
}
