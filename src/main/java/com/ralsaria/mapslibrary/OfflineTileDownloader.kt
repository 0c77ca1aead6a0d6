package com.ralsaria.mapslibrary

import kotlinx.coroutines.Dispatchers
import android.app.Activity
import android.graphics.PointF
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.data.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.io.File
import java.nio.file.Files

/**
 * Downloads map tiles for offline use around a point, along a track or within an area,
 * and shows the progress in the message bar.
 */
class OfflineTileDownloader(private val mapView: MapView) : DownloadManager.DownloadListener {

    private val zoomRange: IntArray = mapView.zoomRange
    private val levels: Map<String, ZoomLevelDesc> = mapView.levels
    private val tileHandler: TileDownloader = mapView.tileHandler
    val projection: MapView.Projection = mapView.projection
    @Volatile private var tilesToDownload = 0
    @Volatile private var tilesDownloaded = 0

    private var pendingCount = 0
    @Volatile private var tilesExisting = 0
    @Volatile private var cancelled = false
    // Set once every tile of the request is queued, and cleared when the completion is scheduled,
    // so it is shown once and only after the last tile was queued.
    @Volatile private var allQueued = false
    private lateinit var centerPos: PointF

    private val scope = CoroutineScope(Job() + Dispatchers.IO)

    private fun cancelDownload() {

        if(null != mapView.mapBuffer!!.availableLevel) {
            val levelString : String? = mapView.mapBuffer!!.availableLevel?.levelString
            val availableInfoString = levelString?.let {
                mapView.context.getString(StringResources.availableLevelInfo).replace("\$", it)
            }
            mapView.delegate.showInfo(availableInfoString!!)
        }



        // Set before the scope is cancelled, because the loops poll this flag between tiles.
        cancelled = true

        mapView.recompute(true)

        scope.cancel()

        mapView.messageBar.removeMessage("massDownload")

// todo optimize:
        DownloadManager.mapView.mapBuffer!!.temporaryAltitudeOverlay.clear()

        // now re-invalidate all
        DownloadManager.mapView.mapBuffer!!.availableCache.clear()

        DownloadManager.mapView.mapFixedBuffer.invalidate()

        DownloadManager.mapView.redrawMapBuffer(reason = "display offline tiles")
    }



    private fun showCompletionMessage() {
        mapView.messageBar.removeMessage("massDownload")
        val completedMsg = mapView.context.getString(StringResources.massDownloadComplete)
        mapView.messageBar.showMessage("massDownloadComplete", 800, completedMsg)
        mapView.messageBar.setMessageExpiry("massDownloadComplete", 4000)

        // refresh the info about the available level
        if (null != mapView.mapBuffer!!.availableLevel) {
            val levelString : String? = mapView.mapBuffer!!.availableLevel?.levelString

            val availableInfoString = levelString?.let {
                mapView.context.getString(StringResources.availableLevelInfo).replace("\$", it)
            }

            mapView.delegate.showInfo(availableInfoString!!)
        }

        val e1: DownloadManager = DownloadManager

        // todo optimize:
        e1.mapView.mapBuffer!!.temporaryAltitudeOverlay.clear()

        // now re-invalidate all
        e1.mapView.mapBuffer!!.availableCache.clear()

        e1.mapView.mapFixedBuffer.invalidate()

        e1.mapView.redrawMapBuffer(reason = "display offline tiles")

    }

    @Synchronized
    private fun scheduleCompletion() {
        if (!allQueued) return
        allQueued = false
        // Posting to the main looper runs the message bar and redraw work on the main thread,
        // whichever thread finishes the last tile.
        Handler(Looper.getMainLooper()).post {
            showCompletionMessage()
        }
    }

    /** Called when the request has queued its last tile: completes unless it was cancelled. */
    @Synchronized
    private fun finishQueueing() {
        allQueued = !cancelled
        if (tilesDownloaded >= tilesToDownload - 2) scheduleCompletion()
    }

    private fun showStartProgress() {
        // progress message whose close button cancels the download
        mapView.delegate.showInfo("")
        mapView.messageBar.showMessage("massDownload", 570, "0%")
        // Closing the progress message runs cancelDownload.
        val callBack = {cancelDownload()}
        mapView.messageBar.setCloseCallback("massDownload", callBack)
    }


    /**
     * Downloads tiles for all zoom levels with a map scale of at least 25000.
     */
    private fun downloadZoomLevels(radiusInMeters: Float) {
        for (z in zoomRange) {
            // Checked before each level, so a cancel stops the next level from being queued.
            if (cancelled) return
            // Every zoom in zoomRange needs an entry keyed by its decimal string, or the !!
            // throws.
            val lev = levels[z.toString()]!!
            // Only levels whose map scale number is 25000 or more are fetched.
            if (lev.mapScale >= 25000)
                downloadTiles(radiusInMeters, lev, false)
        }
    }

    /**
     * Downloads tiles around one point, with given redius in meters, for a single ZoomLevelDesc.
     * A square of tiles is downloaded
     */
    private fun downloadTiles(radiusInMeters: Float, lev: ZoomLevelDesc, mustBeCounted: Boolean) {

        val tileMatrix = lev.tilematrix
        val layerId = lev.layerName
        val fileFormat = lev.format
        val x0 = lev.x0
        val y0 = lev.y0
        val tileMeters = lev.tileMeters


        val lastTilePos = GeoUtils.lonLatToTile(centerPos, projection, lev)
        // Math.rint rounds to the nearest tile index, with halves going to the even one: a
        // fractional x of 12.5 gives 12 and 13.5 gives 14.
        val centerTileX = Math.rint(lastTilePos.x.toDouble()).toFloat().toInt()
        val centerTileY = Math.rint(lastTilePos.y.toDouble()).toFloat().toInt()

        // Example: a 500 m radius with tileMeters 250 gives 2, and 100 m with tileMeters 250 gives
        // 0, which is then raised to 1.
        var nrOfTilesInEachDirection = Math.floor((radiusInMeters / tileMeters).toDouble()).toFloat().toInt()

        // at least 1 tile in the center
        if (nrOfTilesInEachDirection == 0) nrOfTilesInEachDirection = 1

        logWarning(this) {"${lev.mapScale}: NrOfTilesInEachDirection = $nrOfTilesInEachDirection"}

        // Runs from -n-1 to n, which is 2n+2 indices per axis: n = 2 gives i from -3 to 2, so 6 ×
        // 6 = 36 tiles.
        for (i in -nrOfTilesInEachDirection - 1..nrOfTilesInEachDirection) {
            if (cancelled) return
            for (j in -nrOfTilesInEachDirection - 1..nrOfTilesInEachDirection) {
                if (cancelled) return
                val x = centerTileX + i
                val y = centerTileY + j
                // A true result counts the tile as existing and adds nothing to tilesToDownload,
                // so it is left out of the progress total.
                if (tileHandler.queueTileDownload(
                        x,
                        y,
                        tileMatrix,
                        x0.toInt(),
                        y0.toInt(),
                        tileMeters.toInt(),
                        layerId,
                        fileFormat,
                        projection,
                        lev,
                        lev.time,
                        mustBeCounted,
                        this
                    )) {
                    synchronized(this) { tilesExisting++ }
                } else
                    synchronized(this) { tilesToDownload++ }
            }
        }
    }

    fun cleanupSuspiciousTiles(mainActivity: Activity){
        // java.nio.file.Files is only available from API 26 (O), so on older devices nothing is
        // cleaned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            scope.launch {
                // check, for those tiles files: Size == 334 or _ = 668
                val pItvRoot = AppStorage.getMapDir(mainActivity)

                val vectorMatrixLabel = "ch.swisstopo.landeskarte-farbe-10"
                val vectorRoot =
                    File(pItvRoot.getPath() + "/" + vectorMatrixLabel)
                var i = 0
                // walkTopDown also visits the root and its subdirectories, and every entry found
                // is tested by size.
                for (file in vectorRoot.walkTopDown()) {
                    val size = Files.size(file.toPath())
                    // Only files of exactly 334 or 668 bytes are deleted, and i counts them over
                    // both trees.
                    if (size == 334L || size == 668L) {
                        i++
                        file.delete()
                    }
                }

                val rasterMatrixLabel = "ch.swisstopo.pixelkarte-farbe"
                val rasterRoot =
                    File(pItvRoot.getPath() + "/" + rasterMatrixLabel)
                for (file in rasterRoot.walkTopDown()) {
                    val size = Files.size(file.toPath())
                    if (size == 334L || size == 668L) {
                        i++
                        file.delete()
                    }
                }
                logError(this) { "Deleted $i files with suspecious size"}
            }
        }




    }

    /**
     * Implementation of DownloadManager.DownloadListener, called after download failed
     */
    @Synchronized
    override fun onDownloadFailed(download: DownloadManager.Download) {
        // A failed tile leaves the total, so the percentage is taken over the tiles still
        // expected.
        tilesToDownload--

        // one download of the last few downloads did fail.
        if (tilesDownloaded >= tilesToDownload - 2)
            scheduleCompletion()
        else {
            // Example: 30 downloaded of 120 gives rint(25.0), shown as "30 / 120 (25%)".
            val percent = Math.rint(tilesDownloaded.toDouble() / tilesToDownload * 100.0)
            val percentTxt = "$tilesDownloaded / $tilesToDownload (${percent.toInt()}%)"
            mapView.messageBar.setMessageText("massDownload",  percentTxt)
        }
    }

    /**
     * Implementation of DownloadManager.DownloadListener, called after download succeeded
     */
    @Synchronized
    override fun onDownloadFinished(download: DownloadManager.Download) {

        tilesDownloaded++

        logDebug(this) {"Download finished: NrOfTilesDownloaded = $tilesDownloaded NrOfTilesToDownload = $tilesToDownload NrOfTilesExisting = $tilesExisting"}

        if (download.mustBeCounted)
            mapView.delegate.onTilesUpdated()

        // Completion fires once downloads reach the total minus two: with 100 queued it fires at
        // 98, once all tiles are queued, and later callbacks find it already scheduled.
        if (tilesDownloaded >= tilesToDownload -2)
        {
            // done

            scheduleCompletion()

        } else {
            val percent = Math.rint(tilesDownloaded.toDouble() / tilesToDownload * 100.0)
            val percentTxt = "$tilesDownloaded / $tilesToDownload (${percent.toInt()}%)"
            mapView.messageBar.setMessageText("massDownload",  percentTxt)
        }
    }

    /**
     * Implementation of DownloadManager.DownloadListener, called during download is in progress.
     */
    override fun onDownloadProgress(contentLength: Long?, progress: Long, url: String) {
    }

    /**
     * Downloads a square of tiles around one point, for one zoom level or for all zoom levels.
     * @param center center point
     * @param pRadiusInMeters distance in Meters in each direction
     */
    fun downloadAroundCenter(
        center: PointF,
        pRadiusInMeters: Int,
        pAllZoomLevels: Boolean = false,
        pMustBeCounted: Boolean = false,
        pCurrentMap: ZoomLevelDesc? = null
    ) {
        if (!DownloadManager.isNetworkAllowed(true))
            return

        // initialize some counters used to show a percentage.
        showStartProgress()


        // The counters are reset before any coroutine starts, so the progress shown covers only
        // this request.
        tilesToDownload = 0
        tilesDownloaded = 0
        pendingCount = 0
        tilesExisting = 0
        cancelled = false

// todo check here if tile is already there, and if so to not download it...
        centerPos = center
        // Uses the given level, and falls back to the map's current level when none is passed.
        val l: ZoomLevelDesc = pCurrentMap ?: mapView.level


        // soll alle Massstäbe, die es bei swisstopo gibt, unabhängig von der Zoomstufe der Hauptkarte heruntergeladen werden?
        if (pAllZoomLevels) {
            scope.launch {
                if (cancelled) return@launch
                downloadZoomLevels(pRadiusInMeters.toFloat())
                finishQueueing()
            }
        } else {
            scope.launch {
                if (cancelled) return@launch
                downloadTiles(
                    pRadiusInMeters.toFloat(),
                    l,
                    pMustBeCounted
                )
                finishQueueing()
            }
        }
    }

    fun downloadTrack(track: Track) {

        // initialize some counters used to show a percentage.
        showStartProgress()

        tilesToDownload = 0
        tilesDownloaded = 0
        pendingCount = 0
        tilesExisting = 0
        cancelled = false


        scope.launch {
            // Counters add up over all track points, so progress covers the whole track; each
            // point fetches a 500 m square at every qualifying level.
            for (tp in track.trackPoints) {
                if (cancelled) return@launch
                centerPos = tp.coor
                downloadZoomLevels(500f)
            }
            finishQueueing()
        }


    }

    /**
     * Downloads all tiles within some area defined by nw and se for one zoom level only.
     */
    fun downloadArea(
        lev: ZoomLevelDesc,
        nw: PointF,
        se: PointF,
        pPolygon: List<PointF>?,
        pNoDownloadIfAlreadyExists: Boolean = false,
        pMustBeCounted: Boolean = false
    ) {
        if (!DownloadManager.isNetworkAllowed(true))
            return


        // initialize some counters used to show a percentage.
        showStartProgress()

        tilesToDownload = 0
        tilesDownloaded = 0
        pendingCount = 0
        tilesExisting = 0
        cancelled = false

        val l: ZoomLevelDesc = lev

        val xy1a = GeoUtils.lonLatToTile(nw, projection, l)
        val xy2a = GeoUtils.lonLatToTile(se, projection, l)


        scope.launch {
            // Tile ranges are inclusive from the nw tile to the se tile; if the nw index is
            // larger, the range is empty and nothing is queued.
            for (xdbl in xy1a.x.toInt()..xy2a.x.toInt()) {
                if (cancelled) return@launch
                for (ydbl in xy1a.y.toInt()..xy2a.y.toInt()) {
                    if (cancelled) return@launch
                    // if polygon has been drawn check if this tile is in polygon
                    var check = true
                    if (pPolygon != null) {
                        // The polygon test uses the tile's center, converted back to lon/lat, so a
                        // tile whose center lies inside the polygon is taken whole.
                        val centerOfTile = PointF(xdbl + 0.5f, ydbl + 0.5f)
                        val centerOfTileAsLonLat = GeoUtils.tileToLonLat(centerOfTile, projection, l)
                        check = GeoUtils.pointInPolygon(pPolygon, centerOfTileAsLonLat)
                    }
                    if (check) {
                        // queueTileDownload queues no tile that is already there, and only those
                        // count as existing.
                        if (tileHandler.queueTileDownload(
                                xdbl, ydbl,
                                l.tilematrix,
                                l.x0.toInt(), l.y0.toInt(), l.tileMeters.toInt(),
                                l.layerName, l.format,
                                projection,
                                l, l.time,
                                pMustBeCounted, this@OfflineTileDownloader
                            )
                        ) {
                            synchronized(this@OfflineTileDownloader) { tilesExisting++ }
                        } else {
                            synchronized(this@OfflineTileDownloader) { tilesToDownload++ }
                        }
                    }
                }
            }

            // all tiles queued: completes now when nothing is left to download
            finishQueueing()
        }

    }

}
