package com.ralsaria.mapslibrary

import android.graphics.Point
import android.view.MotionEvent
import kotlin.math.atan2

/**
 * Turns two-finger moves into a rotation angle in degrees, measured from the first two-finger
 * touch and added to the angle set with setRtcAngleDegree.
 */
class RotationGestureDetector(private val listener: RotateListener) {

    var mIsFirstTouch = true
    private var rtcAngleDegree = 0
    private var startAngle = 0f

    fun setRtcAngleDegree(angle: Int) {
        rtcAngleDegree = angle
    }

    /**
     * offset is the position of the rotated view; the angle between the two pointers does not
     * depend on it.
     */
    fun onTouchEvent(event: MotionEvent, offset: Point): Boolean {
        if (event.pointerCount < 2) return false
        val dx = event.getX(1) - event.getX(0)
        val dy = event.getY(1) - event.getY(0)
        val angle = Math.toDegrees(atan2(dy, dx).toDouble()).toFloat()
        if (mIsFirstTouch) {
            mIsFirstTouch = false
            startAngle = angle
            return true
        }
        listener.onRotation(rtcAngleDegree + angle - startAngle)
        return true
    }
}
