/*
 * Adds a moving overlay on top of the base map buffer: computeOverlays works out the altitude
 * colouring grid and which on-screen tiles of availableLevel exist on disk, and drawMap paints
 * them along with the map's objects and markers. computeOverlays builds its results into temporary
 * collections and copies them into altitudeOverlay and availableCache on the main dispatcher, and
 * drawMap only reads those copies. Both passes derive the visible tile range through
 * availableTiles, so a tile's cache key is its tilePath string. A single Paint is shared by every
 * draw helper, so each step sets the style, colour and effect it needs before drawing.
 */
package com.ralsaria.mapslibrary

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import app.data.GroundOverlay
import app.data.Polygon
import app.data.Track
import app.data.Waypoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.math.floor

/**
 * The map layer that moves, scales and turns with the gestures. Over the tiles it draws the
 * altitude colouring, the offline availability, snow depth polygons, ground overlays, the map
 * objects, tracks, the measuring line, waypoints, route points and the location.
 */
@SuppressLint("ViewConstructor")
class MapMovingBuffer(mapView: MapView) : MapBuffer(mapView) {

    /**
     * Multiplies the 16 px base radius of the highlighted point's icon and ring, so 1.5 gives a 24
     * px radius before pixelScale.
     */
    var selectedMapObject: PointObjectFull? = null
    var selectedMapObjectScale = 1.0f
    private var selectedWaypoint: Waypoint? = null
    /**
     * Radius of the selection ring around selectedWaypoint, multiplied by pixelScale.
     */
    private var selectedWaypointScale = 20f
    // snow depth polygons; null while snow depth is off
    var polygons: List<Polygon>? = null
    var polygonType = ""
    var drawings = mutableListOf<GroundOverlay>()
    // altitude above which the map is coloured, below its absolute value when negative; 100000 is off
    var altitudeColoring = 100000
    /**
     * Cells currently painted red by drawMap; only replaced on the main dispatcher at the end of
     * computeOverlays.
     */
    val altitudeOverlay = mutableListOf<ShadowSegment>()
    /**
     * Built off the main dispatcher during computeOverlays, then copied into altitudeOverlay.
     */
    val temporaryAltitudeOverlay = mutableListOf<ShadowSegment>()
    // level whose tiles in the offline cache are shown, null when not shown
    var availableLevel: ZoomLevelDesc? = null
    /**
     * Keyed by tilePath, true when that tile file exists; drawMap treats a missing key like false.
     */
    val availableCache = mutableMapOf<String, Boolean>()
    /**
     * Time in milliseconds from which the measuring line's dash phase is counted.
     */
    var startdashing = 0L

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val overlayImages = mutableMapOf<String, Bitmap?>()

    fun setSelectedWaypoint(waypoint: Waypoint?) {
        selectedWaypoint = waypoint
    }

    fun setSelectedWaypointScale(scale: Float) {
        selectedWaypointScale = scale
    }

    /**
     * The availability check runs before the altitude test, so it still runs while altitude
     * colouring is off.
     */
    override suspend fun computeOverlays() {
        super.computeOverlays()
        val level = availableLevel
        if (level != null) {
            val available = availableTiles(level).map { p ->
                mapView.tileHandler.tilePath(level.layerName, level.tilematrix, p.first, p.second, level.format)
            }.associateWith { File(it).exists() }
            withContext(Dispatchers.Main) { availableCache.putAll(available) }
        }
        if (altitudeColoring == 100000) return
        temporaryAltitudeOverlay.clear()
        // Samples one altitude per square cell of 12 px times pixelScale, at the cell centre.
        val step = 12 * mapView.pixelScale
        var y = 0f
        while (y < mapView.height) {
            var x = 0f
            while (x < mapView.width) {
                val alt = DhmTileCache.getAltitude(mapView.pixelToLonLat(PointF(x + step / 2, y + step / 2)), true)
                // A threshold of 1500 colours cells above 1500; -1500 colours cells with altitude
                // strictly between 0 and 1500.
                if ((altitudeColoring >= 0 && alt > altitudeColoring) || (altitudeColoring < 0 && alt > 0 && alt < -altitudeColoring)) {
                    temporaryAltitudeOverlay.add(ShadowSegment(y, x, y + step, x + step, 1))
                }
                x += step
            }
            y += step
        }
        withContext(Dispatchers.Main) {
            altitudeOverlay.clear()
            // switched off meanwhile: stopAltitudeColoring has emptied it, and it stays empty
            if (altitudeColoring != 100000) altitudeOverlay.addAll(temporaryAltitudeOverlay)
        }
    }

    // columns and rows of level's tiles on the screen
    private fun availableTiles(level: ZoomLevelDesc): List<Pair<Int, Int>> {
        // Tile coordinates of the top-left and bottom-right screen corners; flooring them gives
        // tile indices, and both ranges are inclusive, so x from 3.4 to 5.1 yields columns 3, 4
        // and 5.
        val nw = GeoUtils.lonLatToTile(mapView.pixelToLonLat(PointF(0f, 0f)), mapView.projection, level)
        val se = GeoUtils.lonLatToTile(mapView.pixelToLonLat(PointF(mapView.width.toFloat(), mapView.height.toFloat())), mapView.projection, level)
        return (floor(nw.x).toInt()..floor(se.x).toInt()).flatMap { x -> (floor(nw.y).toInt()..floor(se.y).toInt()).map { x to it } }
    }

    override fun drawMap(canvas: Canvas) {
        super.drawMap(canvas)
        paint.pathEffect = null
        paint.style = Paint.Style.FILL
        paint.color = Color.argb(90, 255, 0, 0)
        for (s in altitudeOverlay) canvas.drawRect(s.left, s.top, s.right, s.bottom, paint)
        availableLevel?.let { level ->
            paint.color = Color.argb(70, 0, 160, 0)
            for ((x, y) in availableTiles(level)) {
                val path = mapView.tileHandler.tilePath(level.layerName, level.tilematrix, x, y, level.format)
                // Tiles not yet checked by computeOverlays stay uncoloured until the next pass
                // fills the cache.
                if (availableCache[path] != true) continue
                val a = project(GeoUtils.tileToLonLat(PointF(x.toFloat(), y.toFloat()), mapView.projection, level))
                val b = project(GeoUtils.tileToLonLat(PointF(x + 1f, y + 1f), mapView.projection, level))
                // minOf and maxOf keep the rectangle valid whichever way the projection orders the
                // corners.
                canvas.drawRect(minOf(a.x, b.x), minOf(a.y, b.y), maxOf(a.x, b.x), maxOf(a.y, b.y), paint)
            }
        }
        // Only the altitude and availability layers remain when the map is to show tiles alone;
        // every later step draws on top of the earlier ones.
        if (mapView.hideAllButMaps) return

        for (polygon in polygons.orEmpty()) drawPolygon(canvas, polygon)
        for (overlay in drawings) drawGroundOverlay(canvas, overlay)
        for (mapObjects in mapView.mapObjectsList.values) mapObjects.draw(canvas)
        for (track in mapView.tracks) drawTrack(canvas, track)
        mapView.trackToEdit?.let { track ->
            if (!mapView.tracks.contains(track)) drawTrack(canvas, track)
            for (tp in track.trackPoints) {
                val p = project(tp.coor)
                paint.style = Paint.Style.FILL
                paint.color = if (tp == mapView.selectedTPColored) Color.RED else track.color
                canvas.drawCircle(p.x, p.y, 4 * mapView.pixelScale, paint)
            }
        }
        mapView.measuringTrack?.let { track ->
            // the measuring line runs dashed from startdashing on
            paint.pathEffect = DashPathEffect(floatArrayOf(12 * mapView.pixelScale, 6 * mapView.pixelScale),
                ((System.currentTimeMillis() - startdashing) / 50 % 18).toFloat() * mapView.pixelScale)
            drawTrack(canvas, track)
            // Cleared so the dash effect does not carry over to later strokes through the shared
            // paint.
            paint.pathEffect = null
            paint.style = Paint.Style.FILL
            paint.textSize = 14 * mapView.pixelScale
            for ((i, name) in mapView.storeNamesDrawing.orEmpty()) {
                // Names whose index lies past the end of the track are skipped.
                val tp = track.trackPoints.getOrNull(i) ?: continue
                val p = project(tp.coor)
                canvas.drawText(name, p.x + 6 * mapView.pixelScale, p.y, paint)
            }
        }
        // Waypoints are drawn unless the host is a MapActivity with isPoiVisible false; any other
        // context shows them.
        if ((mapView.context as? MapActivity)?.isPoiVisible != false)
            for (w in mapView.waypoints) drawMarker(canvas, w.coor, Color.rgb(0, 90, 200), w.name.takeIf { mapView.showLabels })
        selectedWaypoint?.let { w ->
            val p = project(w.coor)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 3 * mapView.pixelScale
            paint.color = Color.rgb(0, 90, 200)
            canvas.drawCircle(p.x, p.y, selectedWaypointScale * mapView.pixelScale, paint)
        }
        selectedMapObject?.let { poi ->
            val p = project(poi.coor)
            val radius = 16 * mapView.pixelScale * selectedMapObjectScale
            poi.pointType.icon?.let { canvas.drawBitmap(it, null, RectF(p.x - radius, p.y - radius, p.x + radius, p.y + radius), null) }
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 3 * mapView.pixelScale
            paint.color = Color.RED
            canvas.drawCircle(p.x, p.y, radius, paint)
        }
        mapView.start?.let { drawMarker(canvas, it, Color.rgb(0, 160, 0), null) }
        for (goal in mapView.goals.orEmpty()) drawMarker(canvas, goal, Color.RED, null)
        mapView.targetPos?.let { drawMarker(canvas, it, Color.rgb(255, 140, 0), null) }
        mapView.lastLocation?.let { location ->
            val p = project(location)
            paint.style = Paint.Style.FILL
            paint.color = Color.rgb(30, 120, 255)
            canvas.drawCircle(p.x, p.y, 7 * mapView.pixelScale, paint)
            mapView.heading?.let { heading ->
                val rad = heading.toDouble()
                paint.strokeWidth = 3 * mapView.pixelScale
                // The heading is used as radians with 0 pointing up; sin gives the x offset and
                // the y offset is subtracted because screen y grows downward, so a heading of π/2
                // points right.
                canvas.drawLine(p.x, p.y, p.x + (Math.sin(rad) * 24 * mapView.pixelScale).toFloat(),
                    p.y - (Math.cos(rad) * 24 * mapView.pixelScale).toFloat(), paint)
            }
        }
    }

    private fun drawTrack(canvas: Canvas, track: Track) {
        val path = Path()
        for ((i, tp) in track.trackPoints.withIndex()) {
            val p = project(tp.coor)
            // A point flagged newPart starts a fresh subpath, so separate track parts are not
            // joined by a line.
            if (i == 0 || tp.newPart) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
        }
        paint.style = Paint.Style.STROKE
        // The line is half as wide as lineWidth times pixelScale.
        paint.strokeWidth = track.lineWidth * mapView.pixelScale / 2
        paint.strokeJoin = Paint.Join.ROUND
        paint.color = track.color
        canvas.drawPath(path, paint)
    }

    private fun drawMarker(canvas: Canvas, coor: PointF, color: Int, name: String?) {
        val p = project(coor)
        paint.style = Paint.Style.FILL
        paint.color = color
        // The dot grows with iconScale, while the label text does not.
        canvas.drawCircle(p.x, p.y, 6 * mapView.pixelScale * mapView.iconScale, paint)
        if (name != null) {
            paint.color = Color.BLACK
            paint.textSize = 12 * mapView.pixelScale
            canvas.drawText(name, p.x + 8 * mapView.pixelScale, p.y + 4 * mapView.pixelScale, paint)
        }
    }

    private fun drawPolygon(canvas: Canvas, polygon: Polygon) {
        val path = Path()
        for ((i, pp) in polygon.polypoints.withIndex()) {
            val p = project(pp.coor)
            if (i == 0 || pp.newpart) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
        }
        // Fill and outline use the same path, so the outline follows exactly the filled shape.
        path.close()
        paint.style = Paint.Style.FILL
        paint.color = polygon.fillcolor
        canvas.drawPath(path, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = polygon.lineWidth
        paint.color = polygon.color
        canvas.drawPath(path, paint)
    }

    private fun drawGroundOverlay(canvas: Canvas, overlay: GroundOverlay) {
        // Kotlin's getOrPut treats a stored null as absent, so an image that fails to decode is
        // tried again on every draw.
        val image = overlayImages.getOrPut(overlay.imagePath) { BitmapFactory.decodeFile(overlay.imagePath) } ?: return
        val nw = project(PointF(overlay.west, overlay.north))
        val se = project(PointF(overlay.east, overlay.south))
        canvas.save()
        // The image is turned by the negated rotation about the centre of its bounding box, and
        // restore undoes the turn for later drawing.
        canvas.rotate(-overlay.rotation, (nw.x + se.x) / 2, (nw.y + se.y) / 2)
        canvas.drawBitmap(image, null, RectF(nw.x, nw.y, se.x, se.y), null)
        canvas.restore()
    }
}
