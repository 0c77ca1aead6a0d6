package com.ralsaria.mapslibrary

import java.io.File

/**
 * Builds tile URLs and cache paths of the current map type, and queues tiles that are not cached
 * yet with the DownloadManager.
 *
 * The map type's tileURL is a template relative to the map server, e.g.
 * "tiles/{layer}/{time}/{z}/{x}/{y}.{format}": {x}/{y} are the tile column and row, {X}/{Y} the
 * tile's corner in map units and {z} the tile matrix.
 */
class TileDownloader(private val mapView: MapView) {

    fun tileUrl(x: Int, y: Int, tileMatrix: Int, mapX: Int, mapY: Int, layerName: String, format: String, time: String): String {
        return mapView.mapServer + mapView.level.mapType.tileURL
            .replace("{layer}", layerName).replace("{time}", time).replace("{z}", tileMatrix.toString())
            .replace("{x}", x.toString()).replace("{y}", y.toString())
            .replace("{X}", mapX.toString()).replace("{Y}", mapY.toString()).replace("{format}", format)
    }

    /**
     * Tiles are cached as map/<layer>/<tile matrix>/<column>/<row>.<format> under the storage root.
     */
    fun tilePath(layerName: String, tileMatrix: Int, x: Int, y: Int, format: String): String {
        return "${AppStorage.getMapDir(mapView.activity).absolutePath}/$layerName/$tileMatrix/$x/$y.$format"
    }

    /**
     * Returns true when the tile is cached already; otherwise queues its download and returns
     * false. LGL and BEV tiles come scrambled and are decoded by the DownloadManager.
     */
    fun queueTileDownload(
        x: Int, y: Int, tileMatrix: Int, x0: Int, y0: Int, tileMeters: Int,
        layerName: String, format: String, projection: MapView.Projection, level: ZoomLevelDesc,
        time: String, mustBeCounted: Boolean, listener: DownloadManager.DownloadListener
    ): Boolean {
        val path = tilePath(layerName, tileMatrix, x, y, format)
        if (File(path).exists()) return true
        val url = tileUrl(x, y, tileMatrix, x0 + x * tileMeters, y0 - y * tileMeters, layerName, format, time)
        val encrypted = projection == MapView.Projection.LGL || projection == MapView.Projection.BEV
        DownloadManager.enqueue(DownloadManager.Download(url, path, listener, encrypted, mustBeCounted, isTile = true))
        return false
    }
}
