package app.data

import android.graphics.Color
import android.graphics.PointF
import android.location.Location
import com.ralsaria.mapslibrary.GooglePlayLocationController.LocationDelegate

/**
 * Equality and copy cover the private fields too. Copy keeps the same PointF instance for center.
 * The default "failedToGetFile" paths match the name that fetchOverlayImage returns on failure.
 */
data class GroundOverlay(
        // basic overlay data
        private val id: Int = 0,
        var name: String = "GroundOverlay",
        private val description: String = "",
        private val timestamp: Long = 0,
        private val color: Int = Color.argb(255, 255, 255, 255),

        // size or bounds of the overlay that gets imported
        var north: Float = 0.0f,
        var south: Float = 0.0f,
        var east: Float = 0.0f,
        var west: Float = 0.0f,
        var rotation: Float = 0.0f,
        var center: PointF = PointF(0f,0f),
        // How we get the Overlay: URL to server resource or path to local pic data
        var imageUrl: String = "failedToGetFile",
        var imagePath: String = "failedToGetFile",

        private val commercialid: String = "",
        private val lastchange: Long = 0,
        private val serverid: Int = 0
): LocationDelegate{
    override fun onLocationChanged(location: Location?) {
        TODO("Not yet implemented")
    }
}
