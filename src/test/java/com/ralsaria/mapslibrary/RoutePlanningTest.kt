package com.ralsaria.mapslibrary

import android.content.DialogInterface
import android.graphics.PointF
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import app.ui.TrackEditFragment
import com.ralsaria.smma.AppRun
import com.ralsaria.smma.MainActivity
import com.ralsaria.smma.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.Terrain
import kotlin.math.abs

/** A route planned on the way network (ch_ways.db) from the search panel and the long-press menu. */
@RunWith(RobolectricTestRunner::class)
class RoutePlanningTest {
    @get:Rule val app = AppRun()

    /** The news panel, switched off in the settings, does not cover the panels opened here. */
    @org.junit.Before
    fun noNews() = app.newsOff()

    private val bern = PointF(7.4474f, 46.9480f)
    private val zurich = PointF(8.5417f, 47.3769f)
    private val lugano = PointF(8.9511f, 46.0037f)
    private val santis = PointF(9.3432f, 47.2493f)

    /** A long press on the map at the place, then the item of the menu it opens. */
    private fun longPressMenu(activity: MainActivity, at: PointF, item: Int) {
        val pixel = activity.mapView.lonLatToPixels(at)
        val time = SystemClock.uptimeMillis()
        activity.mapView.onLongPress(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, pixel.x, pixel.y, 0))
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        menu.listView.performItemClick(null, item, 0)
        menu.dismiss()
        app.idle()
    }

    @Test
    fun routeBetweenPlacesJoinedByWaysOpensInTrackEditor() {
        // not the first start, so no demo track is shown and the route becomes a new track
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("appStarts", 1).commit()
        val activity = app.start()
        val ways = activity.mapObjects.last { it.dbName == "ch_ways.db" }
        // a search result's "route end" asks for the way network, which is downloaded on consent
        val search = app.openSearch(activity)
        search.searchEditText.setText("Bern")
        assertTrue(app.idleUntil { search.resultItems.isNotEmpty() })
        search.listView.measure(0, 0)
        search.listView.layout(0, 0, 1080, 2000)
        val result = search.listView.findViewHolderForAdapterPosition(0)!!.itemView
        result.performClick()
        search.view!!.findViewById<View>(R.id.route_end).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(app.idleUntil(10000) { ways.isLoaded })

        // the result's "route from here" starts the route at the way next to Bern
        result.performClick()
        search.view!!.findViewById<View>(R.id.route_start).performClick()
        assertEquals(bern, activity.mapView.start)
        assertNull(activity.mapView.goals)
        // a long press where no way is near sets nothing
        longPressMenu(activity, santis, 0)
        longPressMenu(activity, santis, 1)
        assertEquals(bern, activity.mapView.start)
        assertNull(activity.mapView.goals)
        // the goal at Zürich from the long-press menu: the ways join both
        longPressMenu(activity, zurich, 1)
        assertTrue(app.idleUntil(30000) { activity.currentFragment is TrackEditFragment })
        val track = activity.mapView.tracks[0]
        assertEquals(bern, track.trackPoints.first().coor)
        assertTrue(GeoUtils.distanceMeters(track.trackPoints.last().coor, zurich) < 1000f)
        assertTrue(track.trackPoints.size > 200)
        assertEquals("Bern - Zürich", track.name)
        // once the elevation tiles have loaded its points have the terrain's heights, and the editor shows its distance,
        // its climb, less the descent the rise from start to end, and its time
        fun terrain(p: PointF) = maxOf(0.0, Terrain.height(p.y.toDouble(), p.x.toDouble())).toFloat()
        assertTrue(app.idleUntil(30000) { track.trackPoints.all { abs(it.elevation - terrain(it.coor)) < 10 } })
        val info = shadowOf(activity.findViewById<WebView>(R.id.trackInfoWebView)).lastEvaluatedJavascript.orEmpty()
        val (km, climb, descent, hours) = Regex("""([0-9.]+)km \S+?(\d+)m \S+?(\d+)m .* (\d+)h \d+""").find(info)!!.destructured
        assertEquals(track.trackPoints.last().elevation - track.trackPoints.first().elevation, climb.toFloat() - descent.toFloat(), 2f)
        assertTrue(info, km.toFloat() > 100 && hours.toInt() > 0)

        // a further goal at Lugano: no way joins it, so no route is found and the track stays
        val points = track.trackPoints.size
        longPressMenu(activity, lugano, 1)
        assertTrue(app.idleUntil(30000) { activity.mapView.messageBar.hasMessage("noRoute") })
        assertEquals(points, activity.mapView.tracks[0].trackPoints.size)
    }
}
