/*
 * Holds a serializable map type: tile URL, projection, zoom levels keyed by numeric strings, a
 * lon/lat bounding box and optional translations, overlays and download lists. getClosestZoomLevel
 * chooses a level from these keys by size ratio.
 */
package com.ralsaria.mapslibrary

import androidx.annotation.Keep
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class MapType (
    var tileURL: String,
    var projection: String,
    val range: IntArray,
    var levels: Map<String, ZoomLevelDesc>,
    var minLon: Float,
    var maxLon: Float,
    var minLat: Float,
    var maxLat: Float,
    var names: Translation? = null,
    var descs: Translation? = null,
    var legend: Translation? = null,
    var delete: List<String>? = null,
    var layericons: Map<String, String>? = null,
    var image: String? = null,
    @Contextual
    var userOverlayAlphas: MutableList<Float>? = null,
    var db_downloads: Map<String, List<DbDownloadEntry>>? = null

) {
    /**
     * Picks the level whose key is nearest requestedRelativeSize by ratio. For a request of 2 with
     * keys "1" and "3", the ratios are 2 and 1.5, so "3" wins. Every key must parse as a float,
     * and an empty levels map throws at first().
     */
    fun getClosestZoomLevel(requestedRelativeSize: Float): ZoomLevelDesc {
        var closestLevelDesc: ZoomLevelDesc = levels.values.first()
        var minDiff = 999f
        for (iLevel in levels.keys) {
            var relativeDiff = iLevel.toFloat() / requestedRelativeSize
            if (relativeDiff < 1) {
                // Invert so that smaller and bigger levels are compared by the same ratio scale
                relativeDiff = 1f / relativeDiff
            }
            // The strict comparison keeps the earlier key when two ratios tie.
            if (relativeDiff < minDiff) {
                closestLevelDesc = levels[iLevel]!!
                minDiff = relativeDiff
            }
        }
        return closestLevelDesc
    }
}
