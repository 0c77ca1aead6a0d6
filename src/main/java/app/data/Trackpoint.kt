/*
 * Holds one recorded track position and computes the bearing between two of them.
 */
package app.data

import android.graphics.PointF
import kotlin.math.abs
import kotlin.math.atan

data class Trackpoint(var id: Int = 0,
                      var newPart: Boolean = false,
                      var coor: PointF,
                      var elevation: Float = 0f,
                      var smoothedElevation: Float = -999f,
                      var timestamp: Long = 0,
                      var bits: Int = 0) {
    var bearing = 0.0
    var pointIndex = 0
    // Written by Track.findNearestTrackPoint for the point it returns.
    var distanceToTrackLine = 0.0


    /**
     * Returns degrees in [0, 360) from trackPoint toward this point, with the x difference used as
     * yDist and the y difference used as xDist; each quadrant adds 0, 90, 180 or 270 to an
     * arctangent.
     */
    fun bearingTo(trackPoint: Trackpoint): Double {
        val yDist = (coor.x - trackPoint.coor.x).toDouble()
        val xDist = (coor.y - trackPoint.coor.y).toDouble()
        // This stays -1.0 only when both points coincide, because neither axis branch assigns a
        // value then.
        var bearing = -1.0

        // Example: yDist 1 and xDist -1 take the second diagonal branch, where atan(1) is 45° and
        // adding 90 gives 135.
        when {
            (yDist == 0.0) -> {
                if (xDist > 0) { bearing = 0.0 }
                if (xDist < 0) { bearing = 180.0 }
            }
            (xDist == 0.0) -> {
                if (yDist > 0) { bearing = 90.0 }
                if (yDist < 0) { bearing = 270.0 }
            }
            (yDist > 0 && xDist > 0) -> { bearing = atan(yDist / xDist) / Math.PI * 180 }
            (yDist > 0 && xDist < 0) -> { bearing = atan(abs(xDist) / yDist) / Math.PI * 180 + 90 }
            (yDist < 0 && xDist < 0) -> { bearing = atan(yDist / xDist) / Math.PI * 180 + 180 }
            (yDist < 0 && xDist > 0) -> { bearing = atan(xDist / abs(yDist)) / Math.PI * 180 + 270 }
        }

        return bearing
    }
}
