package com.ralsaria.mapslibrary

import android.view.MotionEvent
import android.view.View

/**
 * Raw touch events of a map view, before the gesture detectors see them.
 */
interface MapTouchListener : View.OnScrollChangeListener {
    fun onMotionEvent(event: MotionEvent)
}
