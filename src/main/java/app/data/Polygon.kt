/*
 * Holds one polygon's metadata and styling together with its ordered vertex list, and addPolypoint
 * is the way vertices are added. By default the outline is opaque and the fill is fully
 * transparent.
 */
package app.data

import android.graphics.Color
import android.location.Location
import com.ralsaria.mapslibrary.GooglePlayLocationController.LocationDelegate

data class Polygon(var id: Int = 0,
              var name:String = "Polygon",
              var description: String = "",
              var timestamp: Long = 0,
              var color: Int = Color.argb(0xff, 0x9f, 0x54, 0xd6),
              var fillcolor: Int = Color.argb(0x00, 0, 0, 0),
              var lineWidth: Float = 5f,
              var commercialid: String = "",
              var lastchange: Long = 0,
              var serverid: Int = 0,
              val polypoints: MutableList<Polygonpoint> = mutableListOf(),
              ): LocationDelegate {

    /**
     * Forces newpart on the first vertex only; later vertices keep their own flag, which
     * Polygonpoint sets to true by default.
     */
    fun addPolypoint(polygonpoint: Polygonpoint){
        if (polypoints.size == 0) {
            polygonpoint.newpart = true
        }
        polypoints.add(polygonpoint)
    }

    override fun onLocationChanged(location: Location?) {
        TODO("Not yet implemented")
    }
}
