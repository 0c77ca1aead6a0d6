/*
 * Logs a waypoint name and track id. The IntRef is read only when invoked, so a later id shows.
 */
package com.ralsaria.mapslibrary

import app.data.Waypoint
import kotlin.jvm.internal.Ref

class GpxWaypointInsertMessage(private val waypoint: Waypoint, private val trackId: Ref.IntRef) : () -> String {
    override fun invoke() = "GPX: Inserting Waypoint ${waypoint.name} with track id ${trackId.element}"
}
