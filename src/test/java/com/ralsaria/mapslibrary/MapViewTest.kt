package com.ralsaria.mapslibrary

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.preference.PreferenceManager
import app.data.Track
import app.data.Trackpoint
import com.ralsaria.smma.AppRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPath
import stubs.server.Terrain
import java.io.File
import kotlin.math.abs
import kotlin.math.floor

/** The started map shows the stand-in server's tiles of its centre and level, and draws its tracks. */
@RunWith(RobolectricTestRunner::class)
class MapViewTest {
    @get:Rule val app = AppRun()

    @org.junit.Before
    fun fresh() = com.ralsaria.smma.freshProcessState()

    // the map's centre (Bern) and scale, as the app keeps them between runs
    private fun startAt(lon: Float, lat: Float, scale: Int) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putFloat("lat", lon).putFloat("lon", lat).putInt("mapScale", scale).putBoolean("notips", true).commit()
        val mapView = app.start().mapView
        assertTrue(app.idleUntil(15000) { mapView.mapBufferIsReady() && !mapView.isRecomputing })
        // only the requests from here on count
        File(app.server.data, "tiles").deleteRecursively()
        mapView.setCenterAndScale(PointF(lon, lat), scale)
        assertTrue(app.idleUntil(15000) { mapView.mapBufferIsReady() && !mapView.isRecomputing })
    }

    @Test
    fun tileRequestsAreThoseAroundTheCentreAtTheLevel() {
        startAt(7.4474f, 46.9480f, 100000)
        val mapView = app.activity.mapView
        val level = mapView.level
        assertEquals(100000, level.mapScale)
        val dir = File(app.server.data, "tiles/${level.layerName}/${level.time}/${level.tilematrix}")

        // the centre's tile in the Swiss grid of the level, worked out here from the stand-in's own formula
        val (east, north) = Terrain.toLv03(46.9480, 7.4474)
        val col = floor((east - level.x0) / level.tileMeters).toInt()
        val row = floor((level.y0 - north) / level.tileMeters).toInt()
        val requested = dir.listFiles().orEmpty().flatMap { x -> x.list()!!.map { x.name.toInt() to it.substringBefore(".").toInt() } }
        assertTrue("${app.server.data.walk().toList()} holds $col/$row", (col to row) in requested)
        // every tile asked for lies on the screen around the centre
        val half = mapView.mapBuffer!!.width / 2f / mapView.tilePixels(level) + 1
        val halfY = mapView.mapBuffer!!.height / 2f / mapView.tilePixels(level) + 1
        for ((x, y) in requested) assertTrue("$x/$y", abs(x - col) <= half && abs(y - row) <= halfY)
        // the tiles are cached, drawn from the cache
        assertTrue(File(mapView.tileHandler.tilePath(level.layerName, level.tilematrix, col, row, level.format)).isFile)
    }

    @Test
    fun trackAddedToTracksIsDrawnThroughItsPoints() {
        startAt(7.4474f, 46.9480f, 25000)
        val mapView = app.activity.mapView
        val track = Track(color = Color.GREEN, trackPoints = mutableListOf(
            Trackpoint(coor = PointF(7.44f, 46.94f), newPart = true), Trackpoint(coor = PointF(7.45f, 46.95f)),
            Trackpoint(coor = PointF(7.46f, 46.945f))))
        mapView.tracks.add(track)
        mapView.recompute(reason = "test")
        app.idle(200)

        val canvas = Canvas(Bitmap.createBitmap(mapView.width, mapView.height, Bitmap.Config.ARGB_8888))
        mapView.mapBuffer!!.drawMap(canvas)
        val shadow = shadowOf(canvas)
        val drawn = (0 until shadow.pathPaintHistoryCount).filter { shadow.getDrawnPathPaint(it).color == Color.GREEN }
        assertEquals(1, drawn.size)
        val points = (shadowOf(shadow.getDrawnPath(drawn[0])) as ShadowPath).points
        assertEquals(3, points.size)
        for ((p, tp) in points.zip(track.trackPoints)) {
            val expected = mapView.lonLatToPixels(tp.coor)
            assertEquals(expected.x, p.x, 0.5f)
            assertEquals(expected.y, p.y, 0.5f)
        }
        // the points lie apart on the screen: about 1 km at 1:25 000
        assertTrue(abs(points[1].x - points[0].x) > 20)
    }
}
