/*
 * Holds one polygon vertex; unlike Trackpoint, newpart defaults to true.
 */
package app.data

import android.graphics.PointF

data class Polygonpoint(var id: Int = 0,
              var newpart: Boolean = true,
              var coor: PointF,
              var elevation: Float = 0f,
              var timestamp: Long = 0)
