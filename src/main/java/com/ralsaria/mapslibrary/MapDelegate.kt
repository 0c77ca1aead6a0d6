package com.ralsaria.mapslibrary

import android.graphics.PointF
import app.data.Track

/**
 * What a MapView reports to the activity hosting it, and what it asks of it.
 */
interface MapDelegate {
    var isDragging: Boolean

    /** The map moved to newCenter, or (newCenter null) a pinch scaled it by lastPixelOffsets. */
    fun updateCenter(newCenter: PointF?, lastPixelOffsets: Float?)
    fun showInfo(text: String)
    fun onTrackEdited(track: Track)
    fun addTrack(track: Track)
    fun reset()
    fun onTilesUpdated()
    fun shouldRecalculate(force: Boolean): Boolean
    fun recalculateRoute()
    fun unselectAll(buffer: MapMovingBuffer?)
    fun setRoutePoints(points: List<MapView.RoutePoint>, flag: Boolean)
    fun onLongPressAt(latLng: PointF)
    fun onGestureIdle()
    fun onObjectTouched(touchedObject: Any)
    fun showSelection(list: MutableList<out GeoObject?>, fromLongPress: Boolean)
    fun setZoomControls(afterZoom: Boolean)
    fun onMapLoaded()
}
