package com.ralsaria.mapslibrary

import android.graphics.PointF
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

// Finds a route between the two points, then adds its points to the map on the main dispatcher.
suspend fun findRouteAndAddPoints(
    routeFinder: RouteFinder,
    firstPoint: PointF,
    secondPoint: PointF,
    mapView: MapView,
    counter: Ref.IntRef,
    radius: PointF
) {
    val points = routeFinder.findRoute(
        from = firstPoint,
        to = secondPoint
    )
    // Adding track points touches the map view, so it runs on the main dispatcher; the route
    // search above runs in the caller's context.
    withContext(Dispatchers.Main) {
        AddTrackPointsAction(
            trackPoints = points,
            mapView = mapView,
            counter = counter,
            lastTouchPoint = secondPoint,
            radius = radius
        ).invoke()
    }
}
