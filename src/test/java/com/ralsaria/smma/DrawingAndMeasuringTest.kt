package com.ralsaria.smma

import android.content.Intent
import android.graphics.Color
import android.graphics.PointF
import android.net.Uri
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.data.TrackDatabase
import app.search.InfoWebFragment
import app.ui.MeasurementFragment
import app.ui.TrackEditFragment
import com.ralsaria.mapslibrary.AppStorage
import com.ralsaria.mapslibrary.GeoUtils
import com.skydoves.colorpickerview.ColorPickerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Drawing or editing a track by hand, and the measuring and drawing tool. */
@RunWith(RobolectricTestRunner::class)
class DrawingAndMeasuringTest {
    @get:Rule val app = AppRun()
    private lateinit var activity: MainActivity

    @Before
    fun resetDatabase() {
        // a device with free storage: no low-storage warning covers the message bar
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null)!!, 1_000_000, 1_000_000, 1_000_000)
    }

    private fun start(action: String) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("isActionFavorite.$action", true)
            // tips seen and hidden: no bubble covers the map
            .putBoolean("notips", true).putBoolean("tip_overview", true).putBoolean("tip_showmenu", true).apply()
        activity = app.start()
        // the server's message of the day opens in the sheet first
        app.idleUntil { activity.supportFragmentManager.fragments.any { it is InfoWebFragment } }
        tapAction(action)
    }

    private fun tapAction(action: String) {
        val entry = activity.actionButtons.last { it.name == action }
        activity.findViewById<View>(entry.id).findViewById<ImageButton>(com.ralsaria.mapslibrary.R.id.menu_button).performClick()
        app.idle(300)
    }

    /** Touches the map at a share of its width and height, for holdMs (600 ms make a long press). */
    private fun touch(fx: Float, fy: Float, holdMs: Long = 50) {
        val map = activity.mapView
        val (x, y) = fx * map.width to fy * map.height
        val down = SystemClock.uptimeMillis()
        map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        app.idle(holdMs)
        map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        app.idle(400)
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun texts(view: View): String = when (view) {
        is TextView -> view.text.toString()
        is ViewGroup -> (0 until view.childCount).joinToString("") { texts(view.getChildAt(it)) }
        else -> ""
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun AlertDialog.items() = (0 until listView.adapter.count).map { texts(listView.adapter.getView(it, null, listView)) }

    private fun AlertDialog.choose(title: String) {
        val i = items().indexOf(title)
        assertTrue("$title in ${items()}", i >= 0)
        listView.performItemClick(null, i, i.toLong())
        app.idle(300)
    }

    @Test
    fun manualRecordDrawsTrackByLongPressAtCrosshairUndoesAndHandsItToTheEditor() {
        start("manualrecord")
        assertEquals("Draw track", ShadowToast.getTextOfLatestToast())
        val map = activity.mapView
        val track = map.trackToEdit!!
        assertTrue(map.messageBar.hasMessage("manualTrack"))
        // a long press while editing adds a point at the crosshair, the map centre
        val centres = listOf(PointF(7.44f, 46.95f), PointF(7.45f, 46.95f), PointF(7.46f, 46.96f))
        for (c in centres) {
            map.center = c
            app.idle(100)
            touch(0.5f, 0.5f, 700)
        }
        assertEquals(centres, track.trackPoints.map { it.coor })
        assertTrue(track.trackPoints[0].newPart)
        // with changes to undo, the long press offers undo: "undo last" takes back the last point
        touch(0.5f, 0.5f, 700)
        assertEquals(listOf("Undo last", "Undo all"), dialog().items())
        dialog().choose("Undo last")
        assertEquals(centres.take(2), track.trackPoints.map { it.coor })
        // a tap adds a point where it touched
        touch(0.8f, 0.3f)
        assertEquals(3, track.trackPoints.size)
        // done hands the drawn track to the track editor
        activity.findViewById<View>(com.ralsaria.mapslibrary.R.id.msg_done).performClick()
        app.idle(500)
        assertTrue(activity.currentFragment is TrackEditFragment)
        assertTrue(map.tracks[0] === track)
        // the editor has taken the track over: drawing has ended and a tap adds no point
        assertNull(map.trackToEdit)
        touch(0.3f, 0.7f)
        assertEquals(3, track.trackPoints.size)

        // with the way network shown and loaded, a tap while drawing adds the way from the last point to the tap
        val ways = activity.mapObjects.last { it.dbName == "ch_ways.db" }
        ways.showObjects = true
        activity.updateMapObjects()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(app.idleUntil(10000) { ways.isLoaded })
        tapAction("manualrecord")
        val routed = map.trackToEdit!!
        // Bern, then the tenth of the 173 links of the way to Luzern
        val bern = PointF(7.4474f, 46.9480f)
        val tenth = PointF(7.4474f + (8.3093f - 7.4474f) * 10 / 173, 46.9480f + (47.0502f - 46.9480f) * 10 / 173)
        for (c in listOf(bern, tenth)) {
            map.center = c
            app.idle(100)
            touch(0.5f, 0.5f)
        }
        assertTrue(app.idleUntil(10000) { routed.trackPoints.size == 11 })
        assertTrue(GeoUtils.distanceMeters(routed.trackPoints.last().coor, tenth) < 20)
    }

    @Test
    fun measureDrawsExportsTheDrawingAsKmlAndLoadsItAgain() {
        start("measure")
        val map = activity.mapView
        assertTrue(map.isMeasuring)
        assertTrue(activity.currentFragment is MeasurementFragment)
        val stored = TrackDatabase.getTracks().map { it.id } // the demo tracks of the first start
        // the colour is chosen first: green
        touch(0.5f, 0.5f, 700)
        dialog().choose("Colour")
        val picker = views(dialog().window!!.decorView).filterIsInstance<ColorPickerView>().single()
        picker.pureColor = Color.GREEN
        picker.fireColorListener(Color.GREEN, true)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        for ((fx, fy) in listOf(0.2f to 0.2f, 0.7f to 0.25f, 0.75f to 0.7f, 0.3f to 0.75f)) touch(fx, fy)
        val drawing = map.measuringTrack!!
        assertEquals(4, drawing.trackPoints.size)
        assertTrue(activity.findViewById<TextView>(com.ralsaria.mapslibrary.R.id.measurement_text).text.endsWith("m"))

        // a long press opens the drawing options; each title runs its own action
        touch(0.5f, 0.5f, 700)
        assertEquals(listOf("Colour", "Export as KML", "Turn into a route", "Load the last drawing", "Label the last point", "Undo"),
            dialog().items())
        dialog().choose("Export as KML")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val uri = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(uri.toString().endsWith("SPM-Drawing.kml"))
        val kml = File(AppStorage.getExportDir(activity), "SPM-Drawing.kml").readText()
        assertEquals(4, Regex("""\d+\.\d+,\d+\.\d+ """).findAll(kml).count())
        assertTrue(kml.contains("<color>ff00ff00</color>", ignoreCase = true))

        // the last point gets a label, and the drawing is exported again; an ampersand is written escaped
        touch(0.5f, 0.5f, 700)
        dialog().choose("Label the last point")
        dialog().findViewById<TextView>(R.id.tv_validDate)!!.text = "Inn & Viewpoint"
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.idle()
        touch(0.5f, 0.5f, 700)
        dialog().choose("Export as KML")

        // the last drawing comes back as a stored track with its label
        touch(0.5f, 0.5f, 700)
        dialog().choose("Load the last drawing")
        app.idle(500)
        assertFalse(map.isMeasuring)
        val loaded = TrackDatabase.getTracks().single { it.id !in stored }
        assertEquals(drawing.trackPoints.map { it.coor }, TrackDatabase.getTrack(loaded.id).trackPoints.map { it.coor })
        assertTrue(map.tracks.any { it.id == loaded.id })
        assertTrue(TrackDatabase.getWaypoints().any { it.name == "Inn & Viewpoint" && it.coor == drawing.trackPoints.last().coor })
    }

    @Test
    fun drawingLabelUndoRoutePauseAndStop() {
        start("measure")
        val map = activity.mapView
        touch(0.2f, 0.2f)
        touch(0.7f, 0.3f)
        // with few points and no label the options end before undo
        touch(0.5f, 0.5f, 700)
        assertEquals(5, dialog().items().size)
        // harmless mistake: a drawing of fewer than four points is not exported
        dialog().choose("Export as KML")
        assertNull(shadowOf(activity).nextStartedActivity)
        // the last point gets a label; it is written to the KML as a named point
        touch(0.5f, 0.5f, 700)
        dialog().choose("Label the last point")
        dialog().findViewById<TextView>(R.id.tv_validDate)!!.text = "Hut"
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.idle()
        assertEquals(mapOf(1 to "Hut"), map.storeNamesDrawing)
        assertEquals(2, map.measuringTrack!!.trackPoints.last().id)
        // with a label the options offer undo, which takes the last point back
        touch(0.5f, 0.5f, 700)
        dialog().choose("Undo")
        assertEquals(1, map.measuringTrack!!.trackPoints.size)

        // paused, taps draw nothing; resumed they draw again
        activity.findViewById<View>(com.ralsaria.mapslibrary.R.id.pause_resume_button).performClick()
        touch(0.6f, 0.6f)
        assertEquals(1, map.measuringTrack!!.trackPoints.size)
        activity.findViewById<View>(com.ralsaria.mapslibrary.R.id.pause_resume_button).performClick()
        for ((fx, fy) in listOf(0.6f to 0.6f, 0.8f to 0.4f, 0.3f to 0.8f)) touch(fx, fy)
        assertEquals(4, map.measuringTrack!!.trackPoints.size)
        // the drawing turns into a route to edit
        val points = map.measuringTrack!!.trackPoints.map { it.coor }
        touch(0.5f, 0.5f, 700)
        dialog().choose("Turn into a route")
        assertEquals(points[0], map.trackToEdit!!.trackPoints[0].coor)
        assertTrue(map.trackToEdit!!.name != "Track")
        assertFalse(map.isMeasuring)

        // stop ends measuring
        tapAction("measure")
        activity.findViewById<View>(com.ralsaria.mapslibrary.R.id.stop_button).performClick()
        assertFalse(activity.mapView.isMeasuring)
    }
}
