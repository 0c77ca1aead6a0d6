/*
 * Keeps elevation tiles in memory as char arrays and answers height queries for lon/lat or
 * map-unit points by bilinear interpolation over a regular grid. On a cache miss, getAltitude
 * returns 0 and calls ensureTile, which either reads the file on an IO coroutine or enqueues a
 * download, then notifies onLoaded and loadedListeners. start walks the whole bounding box row by
 * row through loadNextTile, and each finished or failed download calls onLoaded to take the next
 * step. pendingDownloads stops one tile name from being requested twice, and start must run first
 * so that mapView is set for the message bar.
 */
package com.ralsaria.mapslibrary

import android.annotation.SuppressLint
import android.graphics.PointF
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt

@SuppressLint("StaticFieldLeak")
object DhmTileCache : DownloadManager.DownloadListener {

    // Cache for loaded tiles
    private var tileCache: MutableMap<String, CharArray> = ConcurrentHashMap()

    private var tileWidth = 10000
    private var tileHeight = 10000
    /**
     * tileWidth / gridSize gives 400 samples per side at two bytes each, so a full tile file holds
     * 400 * 400 * 2 = 320000 bytes.
     */
    private var gridSize = 25              // size of one grid cell in map units
    /**
     * {mx} becomes the tile's left x and {my} its top y, both in map units.
     */
    private var tileNamePattern = "{mx}_{my}"

    var mapType: MapView.Projection = MapView.Projection.BEV
    var baseUrl = "https://dhm-tiles.example/DHM/"

    lateinit var mapView: MapView

    /**
     * Bounds of the tiled area in map units; getAltitude returns -1 or falls back outside them.
     */
    var minX = 0.0f
    var maxX = 700000.0f
    var minY = 5100000.0f
    var maxY = 5500000.0f

    /**
     * While a walk runs it holds loadNextTile; reset and the end of the walk make it a no-op.
     */
    var onLoaded: () -> Unit = {}
    // what shows heights it asked for: each is called, as onLoaded is, whenever a tile has loaded
    val loadedListeners = mutableSetOf<() -> Unit>()
    /**
     * Walk cursor at the centre of the next tile; values past maxX or maxY mean no walk is
     * running.
     */
    private var nextX = 9999999f
    private var nextY = 9999999f
    private val pendingDownloads = ArrayList<String>()

    /**
     * Moves the cursor past the bounds and forgets pending names, so later misses can request
     * tiles again.
     */
    private fun reset() {
        onLoaded = {}
        nextX = maxX + 1f
        nextY = maxY + 1f
        pendingDownloads.clear()
    }

    /**
     * Skips tiles already on disk by recursing and enqueues the first missing one, which gives at
     * most one walk download in flight.
     */
    private fun loadNextTile() {
        if (nextX > maxX) {

            // end of row reached, start new row
            nextX = minX + tileWidth / 2
            // Rows advance upward in y.
            nextY += tileHeight

        }

        if (nextY > maxY) {

            // end of everything reached, stop
            onLoaded = {  }
            val title = mapView.context.getString(AppStrings.elevationDownload) + " " + mapView.context.getString(AppStrings.done)
            mapView.messageBar.showMessage("loadDHM", 80, title)
            mapView.messageBar.setDoneCallback("loadDHM", null)
            mapView.messageBar.setMessageExpiry("loadDHM",4 * 1000)
            return
        }

        // Example: the first cursor is (5000, 5105000), which gives dx 5000, dy 5000, mx 0 and my
        // 5110000.
        val dx = ((nextX - minX).toInt() % tileWidth)
        val dy = (tileHeight - (nextY - minY).toInt() % tileHeight)

        var mx = (nextX - dx).toInt()

        var my = (nextY + (if (dy == tileHeight) 0 else dy)).toInt()

        val tileLink = tileNamePattern
            .replace("{mx}", "$mx")
            .replace("{my}", "$my")

        nextX += tileWidth

        val tileFile = File("${AppStorage.getStorageRoot(null)}/dhm/$tileLink")
        // A zero-length leftover counts as missing and is fetched again.
        if (!tileFile.exists() || (tileFile.length() == 0L)) {
            logWarning { "Downloading DHM: $tileLink" }
            val link = "$baseUrl$tileLink"
            DownloadManager.enqueue(DownloadManager.Download(link, tileFile.absolutePath, DhmTileCache))
        }
        else
            loadNextTile()
    }

    /**
     * Parentless job on the IO dispatcher, used only for reading tile files.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.IO)

    private fun ensureTile(tileName: String) {
        if (!pendingDownloads.contains(tileName)) {
            pendingDownloads.add(tileName)
        }
        else {
            // Already loading or downloading, so nothing is done.
            return
        }
        val tileFile = File("${AppStorage.getStorageRoot(null)}/dhm/$tileName")
        if (tileFile.exists() && (tileFile.length() > 0)) {
            scope.launch {
                logWarning { "Loading DHM: $tileName" }
                tileCache[tileName] = tileFile.readChars()
                // The removal and the callbacks run on the main dispatcher.
                withContext(Dispatchers.Main) {
                    pendingDownloads.remove(tileName)
                    (loadedListeners + onLoaded).forEach { it() }
                }
            }
        }
        else if (DownloadManager.isNetworkAllowed()){
            // The downloaded file is not read here; the next getAltitude miss finds it on disk and
            // loads it.
            logWarning { "Downloading DHM: $tileName" }
            val link = "$baseUrl$tileName"
            DownloadManager.enqueue(DownloadManager.Download(link, tileFile.absolutePath, this))
        }
        else {
            // With no network the name is dropped so that a later call can retry.
            pendingDownloads.remove(tileName)
        }
    }

    /**
     * Reads byte by byte into chars of 0 to 255, sized by length(); if the stream ends early the
     * rest stays zero.
     */
    private fun File.readChars(): CharArray {
        val fis = this.inputStream()
        val fileLength = length()
        val result = CharArray(fileLength.toInt())
        var index = 0
        var b = fis.read()
        while (b > -1 && index < fileLength) {
            result[index++] = b.toChar()
            b = fis.read()
        }
        fis.close()
        return result
    }

    private fun isOutOfBounds(coor: PointF): Boolean {
        return (coor.x < minX) || (coor.x > maxX) ||
                (coor.y < minY) || (coor.y > maxY)
    }

    /**
     * Only memory is cleared; files on disk stay and are reloaded on the next miss.
     */
    fun clearCache() {
        logWarning{ "DHM: Clear cache" }
        tileCache.clear()
    }

    fun start(mapView: MapView) {
        DhmTileCache.mapView = mapView
        if (!DownloadManager.isNetworkAllowed(true))
            return

        // The walk starts at the centre of the bottom-left tile.
        nextX = minX + tileWidth / 2
        nextY = minY + tileHeight / 2
        onLoaded = { loadNextTile() }
        loadNextTile()
    }

    /**
     * Returns metres from the stored decimetres, -1 outside the bounds and 0 while the tile is not
     * yet in memory.
     */
    fun getAltitude(coor: PointF, fallbackToSrtm: Boolean = false): Float {
        var result = 0.0f

        try {
            var point = coor
            var isProjection = false

            // Both values below 180 are read as lon/lat, since map units that small lie outside
            // the bounds.
            if ((point.x < 180.0f) && (point.y < 180.0f)) {
                isProjection = true
                point = GeoUtils.projectLonLat(point, mapType)
            }

            if (isOutOfBounds(point)) {
                // SRTM only gets lon/lat input, because it receives the original coor.
                if (fallbackToSrtm && isProjection)
                    return SrtmElevation.getElevation(coor)
                else
                    return -1f
            }

            // Example: (123456, 5123456) gives dx 3456, dy 6544, mx 120000, my 5130000, subx 138
            // and suby 261.
            val dx = ((point.x - minX).toInt() % tileWidth)
            val dy = tileHeight - (point.y - minY).toInt() % tileHeight

            val subWidth = tileWidth / gridSize
            val subHeight = tileHeight / gridSize

            val txFix = dx.toFloat()
            var tyFix = dy.toFloat()

            var mx = point.x.toInt() - txFix.toInt()
            var my = point.y.toInt() + tyFix.toInt()

            var subx = dx / gridSize
            var suby = dy / gridSize

            // A y exactly on a tile boundary gives dy == tileHeight; it is mapped to row 0 of the
            // tile whose top edge is that y.
            if (suby == subHeight) {
                suby = 0
                my -= tileHeight
                tyFix = 0f
            }

            val fixX = (point.x - (txFix + mx)) / gridSize
            val fixY = 1.0 - (point.y - (my - tyFix)) / gridSize

            val tileLink = tileNamePattern
                .replace("{mx}", "$mx")
                .replace("{my}", "$my")

            if (tileCache.containsKey(tileLink)) {
                val subCharArray = tileCache[tileLink]!!

                // Rows run downward from the top edge, with subWidth samples per row and two chars
                // per sample.
                val offset = suby * 2 * subWidth + subx * 2

                // Only the first sample is checked, so a short file returns 0.
                if (offset + 2 > subCharArray.size) {
                    logError  { "**** Tile overrun for: ${point.x} ${point.y}" }
                    return 0.0f
                }

                // heights are stored as 16-bit big-endian values in decimeters
                val val1 = subCharArray[offset + 0].code
                val val2 = subCharArray[offset + 1].code

                // Example: chars 0x01 and 0x2C give 256 + 44 = 300, which becomes 30.0 after
                // division.
                val int1 = (val1 shl 8) + val2

                // On the last column or row the missing neighbours take this sample's value, so
                // reads never cross a row end or the tile end.
                val val3 = if (subx < subWidth - 1) subCharArray[offset + 2].code else val1
                val val4 = if (subx < subWidth - 1) subCharArray[offset + 3].code else val1
                val int2 = if (subx < subWidth - 1) (val3 shl 8) + val4 else int1

                val val5 = if (suby < subHeight - 1) subCharArray[offset + subWidth * 2 + 0].code else val1
                val val6 = if (suby < subHeight - 1) subCharArray[offset + subWidth * 2 + 1].code else val1
                val int3 = if (suby < subHeight - 1) (val5 shl 8) + val6 else int1

                val val7 = if (subx < subWidth - 1 && suby < subHeight - 1) subCharArray[offset + subWidth * 2 + 2].code else val1
                val val8 = if (subx < subWidth - 1 && suby < subHeight - 1) subCharArray[offset + subWidth * 2 + 3].code else val1
                val int4 = if (subx < subWidth - 1 && suby < subHeight - 1) (val7 shl 8) + val8 else int1

                // bilinear interpolation between the four surrounding grid points
                val interpolated = (((1.0 - fixX) * (1.0 - fixY) * int1 + (1.0 - fixY) * fixX * int2 +
                        (1.0 - fixX) * fixY * int3 + fixX * fixY * int4) / 10.0).toFloat()

                // With fallback on, any result below 1 is replaced by SRTM for the original coor.
                result = if (interpolated < 1 && fallbackToSrtm)
                    SrtmElevation.getElevation(coor)
                else
                    interpolated

            } else {

                ensureTile(tileLink)
                // Callers get 0 until the tile is in memory. onLoaded and the loadedListeners fire
                // once it is.
                return 0f
            }
        } catch (e: Exception) {
            // On an exception the result stays 0.
            logError { "Exception while retrieving altitude: ${e.message}" }
        }
        return result
    }

    override fun onDownloadFinished(download: DownloadManager.Download) {
        logDebug { "Downloaded: ${download.url}" }
        // The tile name is the URL with baseUrl stripped.
        pendingDownloads.remove(download.url.replace(baseUrl, ""))
        (loadedListeners + onLoaded).forEach { it() }

        // Progress is shown only while a walk runs; with 70 by 40 tiles and the cursor at x 285000
        // in the first row, 28 / 2800 gives 1.0%.
        if ((nextY <= maxY)) {
            val wide = (maxX - minX) / tileWidth
            val high = (maxY - minY) / tileHeight
            val nowWide = (nextX - minX - tileWidth * 0.5) / tileWidth
            val nowHigh = (nextY - minY - tileHeight * 0.5) / tileHeight
            val progress = (1000 * (nowWide + nowHigh * wide) / (wide * high)).roundToInt() / 10f
            val title = (mapView.context.getString(AppStrings.elevationDownload)) + " $progress%"
            mapView.messageBar.showMessage("loadDHM", 80, title)
            mapView.messageBar.setMessageText("loadDHM", title)
            // The done callback removes the message, recomputes the map and calls reset, which
            // ends the walk.
            mapView.messageBar.setDoneCallback("loadDHM") {
                mapView.messageBar.removeMessage("loadDHM")
                mapView.recompute(true)
                reset()
            }
        }
    }

    /**
     * Only onLoaded is called here, so the walk continues but loadedListeners are not told.
     */
    override fun onDownloadFailed(download: DownloadManager.Download) {
        pendingDownloads.remove(download.url.replace(baseUrl, ""))
        onLoaded()
    }

    override fun onDownloadProgress(sizeOrNull: Long?, downloadedBytes: Long, url: String) {

    }

    /**
     * The memory cache is left as it is.
     */
    fun clearDiskCache() {
        val dir = File("${AppStorage.getStorageRoot(null)}/dhm/")
        dir.deleteRecursively()
        dir.mkdir()
    }
}
