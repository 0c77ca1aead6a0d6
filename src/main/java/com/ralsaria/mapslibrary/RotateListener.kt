package com.ralsaria.mapslibrary

/**
 * Rotates the map view's moving buffer by the angle the RotationGestureDetector reports.
 */
class RotateListener(private val mapView: MapView) {

    fun onRotation(angleDegrees: Float) {
        mapView.currentRotationDegrees = angleDegrees.toInt()
        mapView.mapBuffer?.rotation = angleDegrees
    }
}
