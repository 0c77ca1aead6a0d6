/*
 * Holds one zoom level of a map layer as a serializable record of origin, step, scale, pixel and
 * tile settings. The PointF corners are @Contextual, so decoding needs a serializer for PointF
 * supplied at runtime.
 */
package com.ralsaria.mapslibrary

import android.graphics.PointF
import androidx.annotation.Keep
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Keep
@Serializable
data class ZoomLevelDesc(
    var layerName: String,
    var x0: Float,
    var y0: Float,
    var dx: Float,
    var dy: Float,
    var scale: Float,
    var pixelsx: Float,
    var pixelsy: Int,
    var time: String,
    var tilematrix: Int,
    var format: String,
    var dpi: Double,
    var updateURL: String? = null,
    var scaleCorr: Float = 0f,
    var tileMeters: Float = 0f,
    var tileXmax: Int = 1,
    var tileYmax: Int = 1,
    var mapScale: Int = 0,
    var mapScaleIn: Int = 0,
    var mapScaleOut: Int = 0,
    var overlays: List<Overlay>? = null,
    @Contextual var layerNW: PointF = PointF(0f, 0f),
    @Contextual var layerSE: PointF = PointF(0f, 0f)

) {
    /**
     * Transient and lateinit, so after decoding it must be assigned before it is read.
     */
    @Transient
    lateinit var mapType: MapType
    val levelString: String
        get() {
            // Integer division drops the remainder, so a mapScale of 25000 or 25500 both give
            // "1:25 000".
            return if (this.mapScale == 1_000_000) "1:1 Mio."
            else "1:${(this.mapScale / 1000).toString()} 000"
        }
}
