package com.ralsaria.mapslibrary

import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.view.View
import app.cache.LruHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.math.floor

/**
 * Draws the tiles of the map view's level and the sun shade. Tiles come from the offline tile
 * cache; missing ones are downloaded from the map server and drawn once stored. Everything is
 * drawn in the map view's pixel coordinates (project), scaled back by zoomScale, because the view
 * itself is scaled by zoomScale.
 */
@SuppressLint("ViewConstructor")
open class MapBuffer(val mapView: MapView) : View(mapView.context), DownloadManager.DownloadListener {

    var mapKey = ""
    var doContrast = mapView.sharedPref.getBoolean(mapView.context.getString(AppStrings.pref_contrast), false)
    // start time of the sun shade computation, 0 while no shade is computed
    var computeSunDate = 0L
    val shadowOverlay = mutableListOf<ShadowSegment>()
    val temporaryshadowOverlay = mutableListOf<ShadowSegment>()
    // shows once that the shade needs a closer level
    var shadowZoomInNotification = false

    data class ShadowSegment(val top: Float, val left: Float, val bottom: Float, val right: Float, val level: Short)

    // decoded tiles by path, least recently used first
    private val tiles = LruHashMap(64, 0.75f)
    private val pendingTiles = mutableSetOf<String>()
    private val scope = CoroutineScope(Job() + Dispatchers.IO)
    private val tilePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val shadePaint = Paint()
    private val contrastFilter = ColorMatrixColorFilter(ColorMatrix(floatArrayOf(
        1.5f, 0f, 0f, 0f, -64f, 0f, 1.5f, 0f, 0f, -64f, 0f, 0f, 1.5f, 0f, -64f, 0f, 0f, 0f, 1f, 0f)))
    private var recreateLevel: ZoomLevelDesc? = null
    private var recreateName = ""

    /**
     * Holds the throwable and builds the message only when invoked, so the string is formatted
     * only if a logger asks for it.
     */
    private class CoroutineExceptionLog(private val exception: Throwable): () -> String {
        override fun invoke()= "Exception in Coroutine: ${exception.message}"
    }

    /**
     * Fixed messages are singleton objects, so logging them allocates nothing.
     */
    private object OutOfMemoryLog: () -> String {
        override fun invoke()= "Deleting Cache: OutOfMemory"
    }

    private object RecreateStartedLog: () -> String {
        override fun invoke()= "Recreate started"
    }


    // Finishes a recreate by handing the buffer's key, zoom level and name to the map view
    private class RecreateLambda(mapBuffer: MapBuffer, zoomLevelDesc: ZoomLevelDesc, name: String) {
        private val mapBuffer = mapBuffer
        private val zoomLevelDesc = zoomLevelDesc
        private val name = name

        suspend operator fun invoke(scope: CoroutineScope) {
            // mapKey is read at invocation, not construction, so the view gets the buffer's
            // current key.
            mapBuffer.mapView.recreateComplete(mapBuffer.mapKey, zoomLevelDesc, name)
        }
    }

    fun project(lonLat: PointF): PointF = mapView.lonLatToPixels(lonLat)

    /**
     * The tiles of level that the buffer covers, in tile columns and rows.
     */
    protected fun visibleTiles(level: ZoomLevelDesc): List<Point> {
        val c = GeoUtils.lonLatToTile(mapView.center, mapView.projection, level)
        val dx = width / 2f / mapView.tilePixels(level)
        val dy = height / 2f / mapView.tilePixels(level)
        val max = if (mapView.projection == MapView.Projection.MERCATOR) 1 shl level.tilematrix else Int.MAX_VALUE
        return (floor(c.x - dx).toInt()..floor(c.x + dx).toInt()).filter { it in 0 until max }.flatMap { x ->
            (floor(c.y - dy).toInt()..floor(c.y + dy).toInt()).filter { it in 0 until max }.map { y -> Point(x, y) }
        }
    }

    // the base layer and the overlays of a level, as layer name and format
    private fun layers(level: ZoomLevelDesc) =
        listOf(level.layerName to level.format) + level.overlays.orEmpty().map { it.layerName to (it.format ?: level.format) }

    /**
     * Loads the covered tiles of the current level from the offline tile cache (with reload also
     * those decoded already) and queues the missing ones, computes the overlays, and reports to
     * the map view once all tiles are there.
     */
    fun recreate(name: String, reload: Boolean = false) {
        if (!mapView.hasLevel() || width == 0) return
        logWarning(RecreateStartedLog)
        val level = mapView.level
        mapKey = "${level.layerName}/${level.mapScale}/${mapView.center.x}/${mapView.center.y}"
        recreateLevel = level
        recreateName = name
        mapView.isRecomputing = true
        val wanted = visibleTiles(level).flatMap { p -> layers(level).map { (layer, format) -> Triple(p, layer, format) } }
        scope.launch {
            try {
                val downloads = mutableListOf<DownloadManager.Download>()
                for ((p, layer, format) in wanted) {
                    val path = mapView.tileHandler.tilePath(layer, level.tilematrix, p.x, p.y, format)
                    if (!reload && synchronized(tiles) { tiles.get(path) } != null) continue
                    if (File(path).exists()) {
                        loadTile(path)
                    } else {
                        val url = mapView.tileHandler.tileUrl(p.x, p.y, level.tilematrix, (level.x0 + p.x * level.tileMeters).toInt(),
                            (level.y0 - p.y * level.tileMeters).toInt(), layer, format, level.time)
                        val bev = mapView.projection == MapView.Projection.LGL || mapView.projection == MapView.Projection.BEV
                        downloads.add(DownloadManager.Download(url, path, this@MapBuffer, bev, isTile = true))
                    }
                }
                computeOverlays()
                withContext(Dispatchers.Main) {
                    // enqueue answers false for each download it has queued
                    if (downloads.isNotEmpty() && DownloadManager.isNetworkAllowed(true)) {
                        for (d in downloads) if (!DownloadManager.enqueue(d)) pendingTiles.add(d.path)
                    }
                    invalidate()
                    if (pendingTiles.isEmpty()) RecreateLambda(this@MapBuffer, level, name)(this)
                }
            } catch (e: OutOfMemoryError) {
                logError(OutOfMemoryLog)
                clearTiles()
            } catch (e: Exception) {
                logError(CoroutineExceptionLog(e))
            }
        }
    }

    private fun loadTile(path: String) {
        val bitmap = BitmapFactory.decodeFile(path, mapView.bitmapFactoryOptions) ?: return
        synchronized(tiles) {
            tiles.put(path, bitmap)
            while (tiles.entries().size > 120) tiles.remove(tiles.entries().first().key)
        }
    }

    private fun clearTiles() {
        synchronized(tiles) { tiles.entries().map { it.key }.forEach { tiles.remove(it) } }
    }

    /**
     * Runs off the main thread after the tiles are loaded; computes the sun shade.
     */
    protected open suspend fun computeOverlays() {
        if (computeSunDate == 0L) return
        // the shade is computed only down to 1:100 000
        if (mapView.level.mapScale > 100000) {
            if (shadowZoomInNotification) withContext(Dispatchers.Main) {
                shadowZoomInNotification = false
                mapView.messageBar.showMessage("shadowZoomIn", 820, context.getString(R.string.mapview_shadow_zoom_in))
                mapView.messageBar.setMessageExpiry("shadowZoomIn", 4000)
            }
            return
        }
        val computed = synchronized(temporaryshadowOverlay) {
            temporaryshadowOverlay.clear()
            val nw = mapView.pixelToLonLat(PointF(0f, 0f))
            val se = mapView.pixelToLonLat(PointF(mapView.width.toFloat(), mapView.height.toFloat()))
            SunShadow.computeSunPosition(SunShadow.dateFromMillis(computeSunDate), mapView.center)
            SunShadow.drawShadow(this, nw.x, nw.y, se.x - nw.x, nw.y - se.y, 64)
            temporaryshadowOverlay.toList()
        }
        withContext(Dispatchers.Main) {
            shadowOverlay.clear()
            shadowOverlay.addAll(computed)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!mapView.hasLevel()) return
        canvas.save()
        canvas.translate(width / 2f, height / 2f)
        canvas.scale(1f / mapView.zoomScale, 1f / mapView.zoomScale)
        canvas.translate(-mapView.width / 2f, -mapView.height / 2f)
        drawMap(canvas)
        canvas.restore()
    }

    /**
     * Draws the tiles and the shade, in the map view's pixel coordinates.
     */
    internal open fun drawMap(canvas: Canvas) {
        val level = mapView.level
        val c = GeoUtils.lonLatToTile(mapView.center, mapView.projection, level)
        val size = mapView.tilePixels(level) * mapView.zoomScale
        tilePaint.colorFilter = if (doContrast) contrastFilter else null
        for (p in visibleTiles(level)) {
            val left = mapView.width / 2f + (p.x - c.x) * size
            val top = mapView.height / 2f + (p.y - c.y) * size
            val rect = RectF(left, top, left + size, top + size)
            for ((i, layer) in layers(level).withIndex()) {
                val path = mapView.tileHandler.tilePath(layer.first, level.tilematrix, p.x, p.y, layer.second)
                val bitmap = synchronized(tiles) { tiles.get(path) } as android.graphics.Bitmap? ?: continue
                // overlays are drawn with the alpha the user chose, or their own
                tilePaint.alpha = if (i == 0) 255 else
                    (255 * (level.mapType.userOverlayAlphas?.getOrNull(i - 1) ?: level.overlays!![i - 1].alpha)).toInt()
                canvas.drawBitmap(bitmap, null, rect, tilePaint)
            }
        }
        tilePaint.alpha = 255
        for (s in shadowOverlay) {
            shadePaint.color = Color.argb(50 * s.level, 0, 0, 40)
            canvas.drawRect(s.left, s.top, s.right, s.bottom, shadePaint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        recreate("size")
    }

    override fun onDownloadFinished(download: DownloadManager.Download) {
        scope.launch {
            loadTile(download.path)
            withContext(Dispatchers.Main) { tileArrived(download.path) }
        }
    }

    override fun onDownloadFailed(download: DownloadManager.Download) {
        tileArrived(download.path)
    }

    override fun onDownloadProgress(totalFileSize: Long?, downloadedSize: Long, url: String) {
    }

    private fun tileArrived(path: String) {
        invalidate()
        if (pendingTiles.remove(path) && pendingTiles.isEmpty()) {
            val level = recreateLevel ?: return
            scope.launch(Dispatchers.Main) { RecreateLambda(this@MapBuffer, level, recreateName)(this) }
        }
    }
}
