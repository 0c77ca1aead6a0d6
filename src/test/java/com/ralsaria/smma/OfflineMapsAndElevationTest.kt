package com.ralsaria.smma

import android.app.AlertDialog
import android.content.DialogInterface
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.search.InfoWebFragment
import com.ralsaria.mapslibrary.AppStorage
import com.ralsaria.mapslibrary.DhmTileCache
import com.ralsaria.mapslibrary.DownloadManager
import com.ralsaria.mapslibrary.SrtmElevation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubs.server.Terrain
import java.io.File
import kotlin.math.abs
import kotlin.math.floor

/**
 * The app's download queue and elevation caches are singletons, which outlive one test's app and server in the test
 * JVM: each test starts them as a new process would have them.
 */

/** Offline map and elevation jobs from the start: the started app, its server, and what the user does on it. */
abstract class MapDataRun {
    @get:Rule val app = AppRun()

    protected val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    // starts the app at a centre and scale it kept from the last run, with the given actions as favourite buttons
    protected fun startAt(lon: Float, lat: Float, scale: Int, vararg favourites: String): MainActivity {
        // the user has seen the tips
        prefs.edit().putFloat("lat", lon).putFloat("lon", lat).putInt("mapScale", scale).putBoolean("notips", true)
            .putBoolean("tip_offline", true).putBoolean("tip_shadows", true).apply {
            favourites.forEach { putBoolean("isActionFavorite.$it", true) }
        }.commit()
        val activity = app.start()
        // the user moves the map there
        activity.mapView.setCenterAndScale(android.graphics.PointF(lon, lat), scale)
        assertTrue(app.idleUntil(15000) { activity.mapView.mapBufferIsReady() && !activity.mapView.isRecomputing })
        return activity
    }

    protected fun clickAction(name: String) {
        val entry = app.activity.actionButtons.first { it.name == name }
        app.activity.findViewById<View>(entry.id).findViewById<View>(R.id.menu_button).performClick()
        app.idle(300)
    }

    protected val bar get() = app.activity.mapView.messageBar
    protected fun message(id: String) = bar.statusMessageQueue.firstOrNull { it.id == id }

    // a tap on a button of the message bar while the message is shown
    protected fun tapMessage(id: String, button: Int) {
        assertTrue(bar.statusMessageQueue.map { it.id }.toString(), app.idleUntil(40000) { bar.statusMessageQueue.firstOrNull()?.id == id })
        bar.findViewById<View>(button).performClick()
        app.idle(300)
    }

    protected fun openOfflineList(): RecyclerView {
        app.activity.findViewById<View>(R.id.drawer_row_offline_maps).performClick()
        assertTrue("${app.activity.currentFragment} ${ShadowDialog.getLatestDialog()?.isShowing}",
            app.idleUntil(10000) { app.activity.findViewById<RecyclerView>(R.id.optionList)?.adapter != null })
        return app.activity.findViewById(R.id.optionList)
    }

    protected fun clickRow(list: RecyclerView, position: Int) {
        list.scrollToPosition(position)
        app.idle(200)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        app.idle(300)
    }

    protected fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    // the DHM tiles asked for are on disk whole (400 x 400 heights of 2 bytes)
    protected fun dhmTilesLoaded() = File(AppStorage.getStorageRoot(null), "dhm").listFiles().orEmpty()
        .let { files -> files.isNotEmpty() && files.all { it.length() == 320000L } }

    protected fun tileFile(layer: String, matrix: Int, x: Int, y: Int) =
        File(AppStorage.getMapDir(app.activity), "$layer/$matrix/$x/$y.png")
}

/** Offline tiles, map updates, elevation tiles and snow depth. */
@RunWith(RobolectricTestRunner::class)
class OfflineMapsTest : MapDataRun() {
    // offline tiles around the centre
    @Test
    fun radiusRowLoadsTheSquareAroundTheCentreAndBookmarkModeDeletesIt() {
        val activity = startAt(7.4474f, 46.948f, 100000)
        val level = activity.mapView.level
        val list = openOfflineList()
        clickRow(list, 1)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(app.idleUntil(20000) { message("massDownloadComplete") != null })

        // 5 km at 1:25 000 is 20 km at 1:100 000: 2 tiles of 7168 m, so 6 x 6 tiles about the centre's tile
        val (east, north) = Terrain.toLv03(46.948, 7.4474)
        val cx = Math.rint((east - level.x0) / level.tileMeters.toDouble()).toInt()
        val cy = Math.rint((level.y0 - north) / level.tileMeters.toDouble()).toInt()
        val square = (cx - 3..cx + 2).flatMap { x -> (cy - 3..cy + 2).map { y -> tileFile(level.layerName, level.tilematrix, x, y) } }
        assertTrue(square.filterNot { it.isFile }.toString(), app.idleUntil(10000) { square.all { it.isFile } })
        assertFalse(tileFile(level.layerName, level.tilematrix, cx + 3, cy).exists())

        // bookmark mode: the offline tiles of this level are shown from three levels out; done offers load or delete
        clickRow(openOfflineList(), 0)
        assertEquals(level, activity.mapView.mapBuffer!!.availableLevel)
        assertTrue(activity.mapView.level.mapScale > level.mapScale)
        tapMessage("offlineMap", R.id.msg_done)
        val choice = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        choice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        app.idle(500)
        assertFalse(tileFile(level.layerName, level.tilematrix, cx, cy).exists())
    }

    // The elevation rows do what their labels say
    @Test
    fun elevationRowsLoadThenDeleteTheDhmTiles() {
        startAt(7.4474f, 46.948f, 100000)
        val dhm = File(AppStorage.getStorageRoot(null), "dhm")
        val list = openOfflineList()
        clickRow(list, 7)
        assertTrue(app.idleUntil(15000) { (dhm.list()?.size ?: 0) >= 2 })
        // the walk starts at the area's south-west tile, named by its west and north edges
        assertTrue(dhm.list()!!.toList().toString(), File(dhm, "470000_90000").isFile)
        assertTrue(message("loadDHM")!!.text.contains("%"))
        // a tap on done stops the walk
        tapMessage("loadDHM", R.id.msg_done)
        app.idle(1000)
        val loaded = dhm.list()!!.size
        app.idle(1000)
        assertEquals(loaded, dhm.list()!!.size)

        clickRow(list, 8)
        assertEquals(0, dhm.list()!!.size)
    }

    // map updates
    @Test
    fun bannerOffersTheUpdateWhichRefetchesStaleTilesInTheUpdateAreas() {
        // the update of the first start is marked done already; none completed since
        prefs.edit().putBoolean(RuntimeEnvironment.getApplication().getString(R.string.lastmapbootcheck_key), true).commit()
        val activity = startAt(7.4474f, 46.948f, 25000)
        activity.findViewById<View>(R.id.drawer_row_map_type).performClick()
        app.idle(500)
        val maps = activity.findViewById<RecyclerView>(R.id.list_mapTypes)
        maps.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        app.idle(500)
        val banner = activity.findViewById<TextView>(R.id.updateMapsTextView)
        assertTrue(app.idleUntil(5000) { banner.text.isNotEmpty() })
        assertEquals(View.VISIBLE, banner.visibility)

        val level = activity.mapView.level
        val dir = File(AppStorage.getMapDir(activity), "${level.layerName}/${level.tilematrix}")
        val old = System.currentTimeMillis() - 3 * 86400000L
        val stale = dir.walk().filter { it.isFile }.toList()
        assertTrue(stale.isNotEmpty())
        stale.forEach { it.setLastModified(old) }
        // a cached tile far from every update area (the towns' 20 km squares)
        val far = File(dir, "5/5.png").apply { parentFile!!.mkdirs(); writeBytes(stale[0].readBytes()); setLastModified(old) }

        activity.findViewById<View>(R.id.drawer_row_offline_maps).performClick()
        app.idle(300)
        val prompt = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.idle(300)
        assertTrue(app.idleUntil(20000) { prefs.getLong("lastMapUpdateCompleted", 0) > 0 })
        assertEquals("", banner.text.toString())
        // the shown tiles inside an update area are fetched again (which of them are on disk yet depends on timing)
        assertTrue(stale.any { it.lastModified() > old })
        assertEquals(old, far.lastModified())
    }

    // snow depth
    @Test
    fun snowDepthStaysClosedWhileUnpaidAndShowsPolygonsWithTheWeather() {
        val activity = startAt(7.8632f, 46.6863f, 100000, "snowHeight")
        clickAction("snowHeight")
        val info = activity.currentFragment as InfoWebFragment
        assertEquals("aboinfoweather", info.directory)
        assertNull(activity.mapView.mapBuffer!!.polygons)
        assertNull(message("snowHeight"))

        // the weather subscription bought on Google Play
        app.deliver(app.playPurchase("com.ralsaria.swisspromap.yearly_a", "com.ralsaria.swisspromap.weather.y_a"))
        activity.onBackPressed()
        app.idle(300)
        clickAction("snowHeight")
        assertTrue(message("snowHeight") != null)
        assertTrue(app.idleUntil(15000) { activity.mapView.mapBuffer!!.polygons?.isNotEmpty() == true })
        assertTrue(app.idleUntil(3000) { message("snowHeight")!!.subText != "<0.1cm" })
    }
}

/** SRTM elevation, sun shade and altitude colouring. */
@RunWith(RobolectricTestRunner::class)
class ElevationOverlaysTest : MapDataRun() {
    // Outside the DHM's area the altitude comes from SRTM
    @Test
    fun waypointOutsideTheDhmAreaGetsTheSrtmAltitude() {
        val activity = startAt(8.3f, 48.3f, 25000, "setpoi")
        val srtm = File(AppStorage.getStorageRoot(null), "srtm/N48E008.hgt")
        clickAction("setpoi")
        // the tile is fetched first: no altitude yet, stored as 0
        assertEquals(0f, activity.mapDAO.getWaypoints().last().elevation)
        assertTrue(app.idleUntil(20000) { srtm.length() == 3601L * 3601 * 2 })
        app.idle(500)
        clickAction("setpoi")
        assertEquals(Terrain.height(48.3, 8.3), activity.mapDAO.getWaypoints().last().elevation.toDouble(), 1.0)
    }

    // sun shade
    @Test
    fun shadowActionShadesOnceElevationsAreThereAndATapStopsIt() {
        val activity = startAt(7.4474f, 46.948f, 25000, "shadowColoring")
        val buffer = activity.mapView.mapBuffer!!
        clickAction("shadowColoring")
        // no elevation at the centre yet: nothing starts
        assertTrue(message("noDHM") != null)
        assertEquals(0L, buffer.computeSunDate)
        assertTrue(app.idleUntil(20000) { File(AppStorage.getStorageRoot(null), "srtm/N46E007.hgt").length() == 3601L * 3601 * 2 })
        app.idle(500)

        clickAction("shadowColoring")
        assertTrue(buffer.computeSunDate != 0L)
        assertEquals(1, prefs.getInt("numShadows", 0))
        assertTrue(app.idleUntil(20000) { buffer.shadowOverlay.isNotEmpty() || !activity.mapView.isRecomputing })
        tapMessage("shadow", R.id.msg_menu)
        assertEquals(0L, buffer.computeSunDate)
        assertNull(message("shadow"))
        assertTrue(buffer.shadowOverlay.isEmpty())
    }

    // altitude colouring
    @Test
    fun altitudeColouringMarksTerrainAboveOrBelowTheChosenHeight() {
        val activity = startAt(8.5417f, 47.3769f, 25000, "altitudeColoring")
        val mapView = activity.mapView
        val buffer = mapView.mapBuffer!!
        clickAction("altitudeColoring")
        assertEquals(500, buffer.altitudeColoring)
        assertTrue(message("altitude")!!.text.startsWith("> 500 "))
        assertTrue(app.idleUntil(20000) { dhmTilesLoaded() })
        // the colouring appears once the heights have loaded, without the map being moved or redrawn
        assertTrue(app.idleUntil(20000) { buffer.altitudeOverlay.isNotEmpty() })

        // the menu of the message asks for the height: an empty entry changes nothing
        fun enter(height: String, button: Int) {
            tapMessage("altitude", R.id.msg_menu)
            val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
            dialog.findViewById<EditText>(R.id.altitude_input)!!.setText(height)
            dialog.getButton(button).performClick()
            app.idle(1000)
        }
        enter("", DialogInterface.BUTTON_POSITIVE)
        assertFalse(prefs.contains("altitudeColoring"))
        enter("1200", DialogInterface.BUTTON_POSITIVE)
        assertEquals(1200, prefs.getInt("altitudeColoring", 0))
        assertEquals(1200, buffer.altitudeColoring)
        // below: stored negative
        enter("1200", DialogInterface.BUTTON_NEGATIVE)
        assertEquals(-1200, prefs.getInt("altitudeColoring", 0))
        assertTrue(message("altitude")!!.text.startsWith("< 1200 "))
        assertTrue(app.idleUntil(10000) { buffer.altitudeOverlay.isNotEmpty() })
        // every coloured cell lies below 1200 m, give or take the slope across a cell
        for (s in buffer.altitudeOverlay) {
            val p = mapView.pixelToLonLat(android.graphics.PointF((s.left + s.right) / 2, (s.top + s.bottom) / 2))
            assertTrue("${p.x},${p.y}", Terrain.height(p.y.toDouble(), p.x.toDouble()) < 1250)
        }

        clickAction("altitudeColoring")
        assertEquals(100000, buffer.altitudeColoring)
        assertNull(message("altitude"))
    }
}
