/*
 * Builds a lazy log message that embeds the single-tap-up MotionEvent's toString.
 */
package com.ralsaria.mapslibrary

import android.view.MotionEvent

internal class SingleTapLog(
    private val event: MotionEvent
) : () -> String {
    override fun invoke(): String = "onSingleTapUp: $event"
}
