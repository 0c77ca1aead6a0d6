/*
 * Robolectric tests that start MainActivity through the AppRun rule and drive the location info
 * panel and the route companion by clicks, then read their texts, WebView data and preferences.
 * The weather trial opens a gate: takeWeatherTrial must run before the info action or the
 * companion if weather is expected, and it leaves its end time in the "weatherCalibration"
 * preference. storeTrack writes a track into TrackDatabase before the activity starts, so
 * openEditor can open it from the first row of the track list. Each test begins from
 * app.returningUser().
 */
package app.search

import android.graphics.PointF
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import app.data.Track
import app.data.TrackDatabase
import app.data.Trackpoint
import app.ui.TrackEditFragment
import com.ralsaria.mapslibrary.AppIds
import com.ralsaria.mapslibrary.AppStorage
import com.ralsaria.mapslibrary.R
import com.ralsaria.smma.AppRun
import com.ralsaria.smma.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The location info panel and the route companion with weather, from the started MainActivity. */
@RunWith(RobolectricTestRunner::class)
class InfoPanelAndCompanionTest {
    @get:Rule val app = AppRun()

    @Before
    fun freshState() {
        app.returningUser()
    }

    private fun clickAction(activity: MainActivity, name: String) {
        // first throws if no action button has this name. The click goes to the menu_button inside
        // the entry's view, and idle lets the posted work run before the caller checks results.
        val entry = activity.actionButtons.first { it.name == name }
        activity.findViewById<View>(entry.id).findViewById<View>(R.id.menu_button).performClick()
        app.idle()
    }

    /**
     * Null while the WebView has never loaded data; the tests read null as "no weather was asked
     * for".
     */
    private fun weatherHtml(activity: MainActivity, id: Int = R.id.showWeatherInfo): String? =
        shadowOf(activity.findViewById<WebView>(id)).lastLoadDataWithBaseURL?.data

    /**
     * Unlike weatherHtml this expects htmlWebView to have loaded a page already.
     */
    private fun weatherPage(activity: MainActivity) =
        shadowOf(activity.findViewById<WebView>(R.id.htmlWebView)).lastLoadDataWithBaseURL.data

    /** The user takes the free 14-day weather trial that the drawer's weather page offers. */
    private fun takeWeatherTrial(activity: MainActivity) {
        activity.findViewById<View>(R.id.drawer_row_weather).performClick()
        app.idle()
        val page = activity.findViewById<WebView>(R.id.htmlWebView)
        app.tapLink(page, Regex("wstart://[^\"']*").find(weatherPage(activity))!!.value)
        // Closes the weather page so the map and its actions are reachable again.
        activity.handleBackPress()
        app.idle()
    }

    @Test
    fun informationActionShowsPositionAltitudeAndScaleButNoWeatherWhileUnpaid() {
        val activity = app.start()
        activity.mapView.center = PointF(7.4474f, 46.948f)
        clickAction(activity, "information")
        val info = activity.supportFragmentManager.fragments.filterIsInstance<InfoFragment>().single()
        // The place name is awaited first; the coordinates may still lack the altitude at this
        // point.
        assertTrue(app.idleUntil(15000) { info.infoTextViewTitle.text.isNotEmpty() })
        // Swiss grid coordinates with the altitude once its tile has loaded, degrees, the map level and scale, the place name
        app.idleUntil(15000) { info.infoTextView.text.toString() == "600667 199657 (114 m a.s.l.)" }
        // The idleUntil above is not asserted, so on a timeout this line reports the text actually
        // shown.
        assertEquals("600667 199657 (114 m a.s.l.)", info.infoTextView.text.toString())
        val title = info.titleTextView.text.toString()
        // Latitude and longitude with six decimals, then a level line with its percentage and a
        // "km = cm" scale.
        assertTrue(title, Regex("WGS84 46.948002° N 7.447400° E\nLevel 1:[^(]+ \\(\\d+%\\) \\d+ km = [0-9.]+ cm\\s*").matches(title))
        assertEquals("Bern", info.infoTextViewTitle.text.toString())
        // the weather gate is closed: no weather is asked for
        app.idle(1000)
        // Even after a further second of idling the weather WebView has loaded nothing.
        assertNull(weatherHtml(activity))
        // the open panel follows the map to Pilatus, with its altitude once that tile has loaded
        activity.mapView.center = PointF(8.2539f, 46.9787f)
        assertTrue(app.idleUntil(15000) { info.infoTextViewTitle.text.toString() == "Pilatus" })
        app.idleUntil(15000) { info.infoTextView.text.toString() == "662030 203391 (990 m a.s.l.)" }
        assertEquals("662030 203391 (990 m a.s.l.)", info.infoTextView.text.toString())
        // outside Switzerland without an SRTM altitude only the position in degrees is shown
        activity.handleBackPress()
        app.idle()
        activity.mapView.center = PointF(16.37f, 48.21f)
        clickAction(activity, "information")
        val abroad = activity.supportFragmentManager.fragments.filterIsInstance<InfoFragment>().single()
        // Two spaces separate latitude and longitude in this format.
        assertEquals("48.209999° N  16.370001° E", abroad.infoTextView.text.toString())
        assertFalse(abroad.titleTextView.text.contains("WGS84"))
    }

    @Test
    fun weatherTrialOpensTheGateForTheInfoPanelOnce() {
        val activity = app.start()
        takeWeatherTrial(activity)
        val end = activity.prefs.getLong("weatherCalibration", 0)
        // Milliseconds left divided by 86,400,000 per day and rounded: an end set 14 days ahead
        // and read a few milliseconds later gives 13.99…, which rounds to 14.
        assertEquals(14, ((end - System.currentTimeMillis()) / 86_400_000.0).let { Math.round(it).toInt() })
        clickAction(activity, "information")
        assertTrue(app.idleUntil(20000) { weatherHtml(activity) != null })
        assertTrue(weatherHtml(activity)!!.contains("°C"))
        // a tap on the weather asks for a date: five days ahead gives a forecast at 0, 4 and 8 hours
        val web = activity.findViewById<WebView>(R.id.showWeatherInfo)
        // A lone ACTION_UP at (10, 10) counts as the tap that opens the date picker.
        web.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10f, 10f, 0))
        val picker = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        val day = java.util.Calendar.getInstance().apply { add(java.util.Calendar.DAY_OF_MONTH, 5) }
        picker.findViewById<android.widget.DatePicker>(R.id.date_picker).updateDate(day.get(java.util.Calendar.YEAR),
            day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH))
        picker.findViewById<View>(R.id.btn_confirm).performClick()
        assertTrue(app.idleUntil(20000) { weatherHtml(activity)!!.contains("display: flex") })
        // One to three flex blocks match the forecast hours 0, 4 and 8 of a day five days ahead.
        assertTrue(Regex("display: flex").findAll(weatherHtml(activity)!!).count() in 1..3)
        // the trial is offered once: the weather page no longer links to it
        activity.findViewById<View>(R.id.drawer_row_weather).performClick()
        app.idle()
        assertFalse(weatherPage(activity).contains("wstart://"))
    }

    private fun storeTrack(name: String): Track {
        // Forty points stepping 0.002° east and 0.001° north from near Bern; the elevation climbs
        // 15 m per point, from 540 m to 1125 m.
        val points = (0 until 40).map { i ->
            Trackpoint(coor = PointF(7.44f + i * 0.002f, 46.95f + i * 0.001f), elevation = 540f + 15 * i)
        }
        return Track(name = name, trackPoints = points.toMutableList()).also { TrackDatabase.insertTrack(it) }
    }

    private fun openEditor(activity: MainActivity): TrackEditFragment {
        activity.findViewById<View>(R.id.drawer_row_tracks).performClick()
        app.idle()
        val rows = activity.findViewById<RecyclerView>(AppIds.trackList)
        // The RecyclerView creates its rows only once measured and laid out; 1080 × 1800 leaves
        // room for the first row.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY))
        rows.layout(0, 0, 1080, 1800)
        rows.getChildAt(0).performClick()
        app.idle()
        // single fails unless exactly one TrackEditFragment is attached.
        return activity.supportFragmentManager.fragments.filterIsInstance<TrackEditFragment>().single()
    }

    @Test
    fun companionButtonTogglesTheGuideAlongTheTrack() {
        storeTrack("Gantrisch")
        val activity = app.start()
        openEditor(activity)
        val button = activity.findViewById<View>(R.id.companionButton)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        app.idle()
        val overlay = activity.routeOverlay!!
        assertTrue(overlay.active)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.guideLayout).visibility)
        assertTrue(overlay.entries.isNotEmpty())
        // Without the trial no stop carries weather.
        assertTrue(overlay.entries.all { it.weather == null })
        // The first opening of the companion raises the counter from 0 to 1 and puts the map in
        // mode 2.
        assertEquals(1, activity.prefs.getInt("companioncounter", 0))
        assertEquals(2, activity.mapMode)
        // its own button closes it again
        activity.findViewById<View>(R.id.routeOverlayButton).performClick()
        assertFalse(overlay.active)
    }

    @Test
    fun withTheTrialAChosenStartGivesWeatherPerStop() {
        storeTrack("Gantrisch")
        val activity = app.start()
        takeWeatherTrial(activity)
        openEditor(activity)
        activity.findViewById<View>(R.id.companionButton).performClick()
        app.idle()
        activity.findViewById<View>(R.id.datePicker).performClick()
        app.idle()
        // the start goes to tomorrow through the date and time picker
        activity.findViewById<View>(R.id.dateDisplay).performClick()
        val picker = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        val tomorrow = java.util.Calendar.getInstance().apply { add(java.util.Calendar.DAY_OF_MONTH, 1) }
        picker.findViewById<android.widget.DatePicker>(R.id.date_picker).updateDate(tomorrow.get(java.util.Calendar.YEAR),
            tomorrow.get(java.util.Calendar.MONTH), tomorrow.get(java.util.Calendar.DAY_OF_MONTH))
        picker.findViewById<View>(R.id.btn_confirm).performClick()
        val overlay = activity.routeOverlay!!
        // A stop whose weather equals its own text does not count as a forecast yet.
        assertTrue(app.idleUntil(20000) { overlay.entries.any { it.weather != null && it.weather != it.text } })
        // each stop gets the stand-in's forecast for its place and hour
        val withWeather = overlay.entries.filter { it.weather != null }
        // At least five stops must carry a forecast.
        assertTrue(withWeather.size >= 5)
        assertTrue(withWeather.all { it.weather!!.contains("°C") })
    }
}
