/*
 * Robolectric tests that drive the running app through AppRun to create waypoints on the map and
 * to check the compass in the waypoint panel. Every test begins with startWithPoiButton, which
 * resets the geocoder shadow's shared counters and makes setpoi a favourite before the app starts,
 * so place and asked never carry over from an earlier test. Waypoints come either from the setpoi
 * button, which stores the map centre, or from a long press followed by a row of the map menu
 * dialog. newest then picks the created waypoint as the one with the highest id. Location fixes
 * for the compass are pushed straight into GooglePlayLocationController.
 */
package com.ralsaria.smma

import android.Manifest
import android.content.ComponentName
import android.graphics.PointF
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.data.Waypoint
import app.ui.WaypointFragment
import com.ralsaria.mapslibrary.DhmTileCache
import com.ralsaria.mapslibrary.GooglePlayLocationController
import com.ralsaria.mapslibrary.LocationUpdatesService
import com.ralsaria.mapslibrary.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.server.Terrain
import java.util.Locale

/** Map side of waypoints: setting one, and the compass to it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NewWaypointAndCompassTest.PlaceGeocoder::class])
class NewWaypointAndCompassTest {
    /**
     * Tests reach the app only through this rule: starting it, and waiting on it with idle and
     * idleUntil.
     */
    @get:Rule val app = AppRun()

    /** The device's geocoder: answers [place] as the locality of every position and counts the questions. */
    @Implements(Geocoder::class)
    class PlaceGeocoder {
        // Robolectric runs this in place of the listener form of Geocoder.getFromLocation. lat,
        // lon and max are ignored, so every query gets one Address whose locality is the current
        // place.
        @Implementation
        protected fun getFromLocation(lat: Double, lon: Double, max: Int, listener: Geocoder.GeocodeListener) {
            // The count goes up before the answer is sent, so a test can wait for asked to reach a
            // number.
            asked++
            listener.onGeocode(mutableListOf(Address(Locale.ROOT).apply { locality = place }))
        }

        // Static, so this state is shared by the whole test JVM; startWithPoiButton resets both
        // fields before each app start.
        companion object {
            var place = "Winterthur"
            var asked = 0
        }
    }

    /**
     * Read anew on each use from the current Robolectric application, so it always reaches the
     * preferences of the app this test starts.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    /** Starts the app with the "setpoi" action among the favourites shown on the map. */
    private fun startWithPoiButton(): MainActivity {
        PlaceGeocoder.place = "Winterthur"
        PlaceGeocoder.asked = 0
        // Committed synchronously before app.start, so the starting activity lists setpoi among
        // the actionButtons that clickAction searches.
        prefs.edit().putBoolean("isActionFavorite.setpoi", true).commit()
        app.newsOff()
        val activity = app.start()
        // the server's message of the day opens in the sheet first
        app.idleUntil { activity.supportFragmentManager.fragments.any { it is app.search.InfoWebFragment } }
        return activity
    }

    private fun clickAction(activity: MainActivity, name: String) {
        // first throws if no favourite has this name, which makes the test fail early.
        val entry = activity.actionButtons.first { it.name == name }
        activity.findViewById<View>(entry.id).findViewById<ImageButton>(R.id.menu_button).performClick()
        // Waits half a second so the click's effects, such as the stored waypoint and the opened
        // panel, are in place before the caller asserts.
        app.idle(500)
    }

    /**
     * maxBy throws on an empty list; every caller runs it only after creating a waypoint.
     */
    private fun newest(activity: MainActivity): Waypoint = activity.mapDAO.getWaypoints().maxBy { it.id }

    /** A map whose projection is not the Swiss one: only there a new waypoint's name is looked up. */
    private fun selectOsmMap(activity: MainActivity) {
        // Chosen by position in mapTypeNames, so this relies on a map type being labelled exactly
        // OSM.
        activity.onMapTypeSelected(activity.mapTypeNames.indexOf("OSM"))
        app.idle(300)
    }

    private fun longPress(activity: MainActivity, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        activity.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // Holding for 1200 ms is longer than the platform's long-press timeout, so the map treats
        // the touch as a long press and opens its menu dialog.
        app.idle(1200)
        // The UP event keeps t as its down time, so both events belong to one gesture at the same
        // point.
        activity.mapView.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
    }

    private fun chooseMapAction(index: Int) {
        // After longPress, the most recent dialog is the map's action menu; index 2 is the row
        // these tests use to create a waypoint.
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        menu.listView.performItemClick(menu.listView, index, index.toLong())
        app.idle(500)
    }

    @Test
    fun setPoiActionStoresCentreWithDhmAltitudeAndOpensPanel() {
        val activity = startWithPoiButton()
        val centre = activity.mapView.center
        // the DHM tile of the centre comes from the stand-in server as the map shows it
        assertTrue(app.idleUntil(8000) { DhmTileCache.getAltitude(centre, false) > 0 })
        // Counted before the click, so the check below proves that exactly one waypoint was added.
        val before = activity.mapDAO.getWaypoints().size

        clickAction(activity, "setpoi")

        assertEquals(before + 1, activity.mapDAO.getWaypoints().size)
        val stored = newest(activity)
        assertEquals(centre, stored.coor)
        // Terrain.height takes latitude, then longitude, while coor holds longitude in x and
        // latitude in y; the stored altitude may differ by up to 5 m.
        assertEquals(Terrain.height(centre.y.toDouble(), centre.x.toDouble()), stored.elevation.toDouble(), 5.0)
        // No OSM map is selected here, so no name is looked up and the default POI name stays. The
        // name is also the failure message.
        assertTrue(stored.name, stored.name.startsWith("POI 20"))
        val panel = activity.currentFragment as WaypointFragment
        assertEquals(stored.name, panel.titleTextEdit.text.toString())
        assertEquals(stored.id, panel.waypoint.id)
    }

    @Test
    fun longPressNewWaypointTakesGeocodedNameButNotATooShortOne() {
        val activity = startWithPoiButton()
        selectOsmMap(activity)
        val mapView = activity.mapView
        // Converted before the press, so the stored coordinate can be compared with the point
        // under the finger to within 1e-5 degrees.
        val pressed = mapView.pixelToLonLat(PointF(mapView.width / 4f, mapView.height / 4f))

        // a locality of two letters is no name: the waypoint keeps its time name
        PlaceGeocoder.place = "CH"
        longPress(activity, mapView.width / 4f, mapView.height / 4f)
        chooseMapAction(2)
        app.idleUntil(3000) { PlaceGeocoder.asked == 1 }
        // The extra idle gives the rejected answer time to be applied, or not, before the name is
        // checked.
        app.idle(500)
        val unnamed = newest(activity)
        assertEquals(pressed.x, unnamed.coor.x, 1e-5f)
        assertEquals(pressed.y, unnamed.coor.y, 1e-5f)
        // Creating the waypoint also recentres the map on the pressed point.
        assertEquals(pressed, mapView.center)
        assertTrue(unnamed.name, unnamed.name.startsWith("POI "))
        assertEquals(1, PlaceGeocoder.asked)

        PlaceGeocoder.place = "Winterthur"
        longPress(activity, mapView.width / 3f, mapView.height / 3f)
        chooseMapAction(2)
        val named = newest(activity)
        // A larger id shows that a second waypoint was created and the first was not renamed.
        assertTrue(named.id > unnamed.id)
        // The name arrives later, so the test reloads the waypoint from mapDAO and does not read
        // the copy it already holds.
        assertTrue(app.idleUntil(5000) { activity.mapDAO.getWaypoint(named.id).name == "Winterthur" })
        app.idle(200)
        assertEquals("Winterthur", (activity.currentFragment as WaypointFragment).titleTextEdit.text.toString())
    }

    @Test
    fun centreNameIsLookedUpOnMobileDataOnlyWhenAllowed() {
        val activity = startWithPoiButton()
        selectOsmMap(activity)
        val context = RuntimeEnvironment.getApplication()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val mobile = ShadowNetworkCapabilities.newInstance()
        shadowOf(mobile).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        // Reports the active network as cellular to the app's connectivity checks.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, mobile)
        val dataKey = context.getString(R.string.settings_data_key)

        // With value 1, nothing is looked up on mobile data: asked stays 0 and the default name
        // remains.
        prefs.edit().putString(dataKey, "1").commit()
        clickAction(activity, "setpoi")
        app.idle(1500)
        assertEquals(0, PlaceGeocoder.asked)
        assertTrue(newest(activity).name.startsWith("POI "))

        // With value 0, the lookup runs once; the second waypoint becomes Winterthur and asked
        // reaches exactly 1.
        prefs.edit().putString(dataKey, "0").commit()
        clickAction(activity, "setpoi")
        val second = newest(activity)
        assertTrue(app.idleUntil(5000) { activity.mapDAO.getWaypoint(second.id).name == "Winterthur" })
        assertEquals(1, PlaceGeocoder.asked)
    }

    @Test
    fun waypointPanelPointsFromPositionToWaypoint() {
        val activity = startWithPoiButton()
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // no Play services here: the location service does not bind, the positions come as its broadcasts hand them on
        shadowOf(context).declareComponentUnbindable(ComponentName(context, LocationUpdatesService::class.java))
        clickAction(activity, "setpoi")
        val panel = activity.currentFragment as WaypointFragment
        val root = panel.requireView()
        val distance = root.findViewById<TextView>(R.id.distanceText)
        val azimuth = root.findViewById<TextView>(R.id.azimuthText)
        val needle = root.findViewById<ImageView>(R.id.needle)
        // Before navigation and before any fix, the distance stays hidden.
        assertEquals(View.INVISIBLE, distance.visibility)

        root.findViewById<Button>(R.id.startNavigationButton).performClick()
        val target = panel.waypoint.coor
        val controller = GooglePlayLocationController.getInstance()
        val time = System.currentTimeMillis()
        // Builds a fix at the waypoint's latitude, 0.02 degrees of longitude west of it; the
        // bearing is set only when one is given, so null leaves the Location without a bearing.
        fun fix(at: Long, bearing: Float?) = Location("gps").apply {
            latitude = target.y.toDouble(); longitude = target.x - 0.02; this.time = at
            bearing?.let { this.bearing = it }
        }
        try {
            // a position without a bearing gives no heading: the needle stays hidden
            controller.dispatchLocation(fix(time, null))
            app.idle(200)
            assertEquals(View.INVISIBLE, distance.visibility)

            // 0.02° west of the waypoint, heading 30°: it lies 1.5 km due east, 60° right of the heading
            controller.dispatchLocation(fix(time + 1000, 30f))
            app.idle(200)
            assertEquals(View.VISIBLE, distance.visibility)
            assertEquals("1.5 km", distance.text.toString())
            // The azimuth is the absolute bearing of the waypoint, 90° for due east. The needle
            // shows it relative to the heading: 90 − 30 = 60°.
            assertEquals("90°", azimuth.text.toString())
            assertEquals(60f, needle.rotation, 0.5f)
        } finally {
            // The controller is a singleton from getInstance, so the activity is removed as both
            // delegate and active delegate even when an assertion fails.
            controller.removeDelegate(activity)
            controller.removeActiveDelegate(activity)
        }
    }
}
