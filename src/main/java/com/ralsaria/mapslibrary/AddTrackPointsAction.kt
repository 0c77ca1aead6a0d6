package com.ralsaria.mapslibrary

import android.graphics.PointF
import kotlinx.coroutines.coroutineScope
import kotlin.jvm.internal.Ref

/**
 * Inserts the routed points into the track being edited, at the index held by counter, through
 * MapView.insertTrackPoints.
 */
internal class AddTrackPointsAction(
    private val trackPoints: List<PointF>?,
    private val mapView: MapView,
    private val counter: Ref.IntRef,
    private val lastTouchPoint: PointF,
    private val radius: PointF
) : suspend () -> Unit {
    override suspend fun invoke() = coroutineScope {
        with(mapView) { insertTrackPoints(trackPoints, mapView, counter.element, lastTouchPoint, radius) }
    }
}
