package com.ralsaria.mapslibrary

import android.view.GestureDetector

/**
 * The taps, presses, scrolls and flings a map view receives from its GestureDetector.
 */
interface MapGestureListener : GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
