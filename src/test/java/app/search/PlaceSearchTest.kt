package app.search

import android.graphics.PointF
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.ralsaria.mapslibrary.MapObjectList
import com.ralsaria.smma.AppRun
import com.ralsaria.smma.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.util.GregorianCalendar

/** The "search" action: places, typed coordinates and the maintenance commands typed into it. */
@RunWith(RobolectricTestRunner::class)
class PlaceSearchTest {
    @get:Rule val app = AppRun()

    /** The news panel, switched off in the settings, does not cover the panels opened here. */
    @org.junit.Before
    fun noNews() = app.newsOff()

    private fun tapRow(list: RecyclerView, position: Int = 0) {
        app.layOut(list)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        app.idle()
    }

    private fun assertAt(expected: PointF, actual: PointF?, tolerance: Float = 1e-3f) {
        assertNotNull(actual)
        assertEquals(expected.x, actual!!.x, tolerance)
        assertEquals(expected.y, actual.y, tolerance)
    }

    @Test
    fun searchActionFindsPlaceNameAndTapCentresMap() {
        val activity = app.start()
        val search = app.openSearch(activity)
        search.searchEditText.setText("luz")
        assertTrue(app.idleUntil { search.resultItems.isNotEmpty() })
        assertEquals("1", search.searchResults.text.toString())
        assertEquals("Luzern", search.resultItems[0].name)
        tapRow(search.listView)
        assertAt(PointF(8.3093f, 47.0502f), activity.mapView.center)
        assertEquals(activity.mapView.center, activity.mapView.targetPos)
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, activity.bottomSheetBehavior.state)
        // hits come by name; ticked, nearest the map centre first, each with its distance
        search.searchEditText.setText("lu")
        assertTrue(app.idleUntil { search.resultItems.size == 2 })
        assertEquals(listOf("Lugano", "Luzern"), search.resultItems.map { it.name })
        search.view!!.findViewById<android.widget.CheckBox>(R.id.search_check).isChecked = true
        assertTrue(app.idleUntil { search.resultItems.firstOrNull()?.name == "Luzern" })
        assertEquals(listOf("Luzern", "Lugano"), search.resultItems.map { it.name })
        assertTrue(search.resultItems[0].parm10.toFloat() < 10f && search.resultItems[1].parm10.toFloat() > 100000f)
    }

    /** The drawer's Search row opens the map library's search: typed coordinates are one row, names list places. */
    @Test
    fun drawerSearchRowReadsCoordinatesAndPlaceNames() {
        val activity = app.start()
        assertTrue(app.idleUntil(10000) { activity.nameObjects.isLoaded })
        activity.findViewById<View>(R.id.drawer_row_search).performClick()
        assertTrue(app.idleUntil { (activity.currentFragment as? app.ui.SearchFragment)?.view != null })
        val view = activity.currentFragment!!.requireView()
        val field = view.findViewById<android.widget.EditText>(R.id.search_edit_text)
        val list = view.findViewById<RecyclerView>(R.id.result_list)
        fun titles(): List<String> {
            app.layOut(list)
            return (0 until list.adapter!!.itemCount).map {
                list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<android.widget.TextView>(R.id.row_title).text.toString() }
        }
        field.setText("46.62 8.05")
        assertEquals(listOf("WGS84:  46.619999 8.050000"), titles())
        tapRow(list)
        assertAt(PointF(8.05f, 46.62f), activity.mapView.center)
        field.setText("Lu")
        assertTrue(app.idleUntil { list.adapter!!.itemCount == 2 })
        assertEquals(listOf("Lugano", "Luzern"), titles())
    }

    @Test
    fun typedCoordinatesAreReadInEveryFormat() {
        val activity = app.start()
        val search = app.openSearch(activity)
        fun parse(text: String): PointF? {
            search.searchEditText.setText(text)
            return search.parsedPoint
        }
        val bern = PointF(7.44f, 46.95f)
        assertAt(bern, parse("46.95 7.44"))                     // WGS84, latitude first
        assertAt(bern, parse("7.44, 46.95"))                    // in the Swiss box longitude first
        assertAt(bern, parse("46°57'0\" 7°26'24\""))            // degrees, minutes, seconds
        assertTrue(search.parsedCoordinateText!!.startsWith("WGS84"))
        val observatory = PointF(7.4386f, 46.9511f)
        assertAt(observatory, parse("600000 200000"), 2e-3f)    // CH1903
        assertEquals("CH1903:  600000 200000", search.parsedCoordinateText)
        assertAt(observatory, parse("200000 600000"), 2e-3f)    // swapped by mistake: still read
        assertEquals("CH1903:  600000 200000", search.parsedCoordinateText)
        assertAt(observatory, parse("2600000 1200000"), 2e-3f)  // LV95
        assertTrue(search.parsedCoordinateText!!.startsWith("LV95"))
        // a plus code relative to a place name is decoded near that place
        val plus = parse("3C+2C Luzern")
        assertEquals(8.3093f, plus!!.x, 0.05f)
        assertEquals(47.0502f, plus.y, 0.05f)
        val full = parse("8FVCFPXQ+2C")!!
        assertTrue(full.x in 8f..9f && full.y in 47f..48f)
        // outside the box on a Swiss map a pair is no coordinate but a name search
        assertNull(parse("12.5 41.9"))
        // a parsed coordinate is the one row, and its tap centres the map on it
        parse("46.95 7.44")
        assertEquals(1, search.listView.adapter!!.itemCount)
        tapRow(search.listView)
        assertAt(bern, activity.mapView.center)
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, activity.bottomSheetBehavior.state)
    }

    @Test
    fun addressSearchDownloadsItsDatabaseOnDemand() {
        val activity = app.start()
        val search = app.openSearch(activity)
        search.view!!.findViewById<View>(R.id.search_type_button).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.radio_search_address).performClick()
        app.idle()
        assertEquals(1, search.searchType)
        assertTrue(search.resultsPending)
        assertEquals(1, search.listView.adapter!!.itemCount)
        tapRow(search.listView)
        assertTrue(app.idleUntil(10000) { activity.addressLayer.isLoaded })
        assertFalse(search.resultsPending)
        search.searchEditText.setText("Bern")
        assertTrue(app.idleUntil { search.resultItems.isNotEmpty() })
        assertEquals("Bern", search.resultItems[0].name)
    }

    @Test
    fun placesAreSearchedOutsideTheSwissMap() {
        val activity = app.start()
        activity.onMapTypeSelected(activity.mapTypeNames.indexOf("OSM"))
        assertFalse(activity.mapView.isMapCh)
        val search = app.openSearch(activity)
        search.searchEditText.setText("Zermatt")
        assertTrue(app.idleUntil { search.coordinateResults.isNotEmpty() })
        assertTrue(search.resultItems.isEmpty())
        tapRow(search.listView)
        assertAt(PointF(7.7491f, 46.0207f), activity.mapView.center)
    }

    @Test
    fun maintenanceCommandsTypedIntoTheSearchField() {
        val activity = app.start()
        val search = app.openSearch(activity)
        // @download <name>.json fetches a map definition and adds it to the map types
        search.searchEditText.setText("@download Topo.json")
        assertTrue(app.idleUntil(10000) { search.searchEditText.text.toString() == "ok" })
        assertTrue(activity.mapTypeNames.contains("Topo"))
        assertTrue(activity.mapTypes.any { it.names?.de == "Topo" })
        assertEquals("Topo", activity.prefs.getString("additionalMapJSONs", null))
        // a name that is part of a stored one is stored as its own entry
        search.searchEditText.setText("@download Top.json")
        assertTrue(app.idleUntil(10000) { search.searchEditText.text.toString() == "ok" })
        assertEquals("Topo Top", activity.prefs.getString("additionalMapJSONs", null))
        // @download <name>.db! adds an unknown database as a new layer, fetches it and shows it on the map
        search.searchEditText.setText("@download extra.db!")
        assertEquals("DB was added", search.searchEditText.text.toString())
        assertTrue(activity.mapObjects.any { it.dbName == "extra.db" })
        val extra = MapObjectList.instances["extra.db"]!!
        assertTrue(app.idleUntil(10000) { extra.isLoaded && activity.mapView.mapObjectsList.containsValue(extra) })
        // a known database is downloaded again
        val oev = MapObjectList.instances["ch_oev.db"]!!
        search.searchEditText.setText("@download ch_oev.db!")
        assertEquals("", search.searchEditText.text.toString())
        assertTrue(app.idleUntil(10000) { oev.hasLocalFile() && !oev.isDownloading })
        // @dhmpurge and @srtmpurge empty the elevation tile caches
        val root = com.ralsaria.mapslibrary.AppStorage.getStorageRoot(activity)
        for ((command, dir) in listOf("@dhmpurge" to "dhm", "@srtmpurge" to "srtm")) {
            val tile = java.io.File("$root/$dir/tile").apply { parentFile!!.mkdirs(); writeText("x") }
            search.searchEditText.setText(command)
            assertFalse(tile.exists())
            assertTrue(tile.parentFile!!.isDirectory)
        }
        // @movingmap toggles its preference
        val moving = activity.prefs.getBoolean("nomovingmap", false)
        search.searchEditText.setText("@movingmap")
        assertEquals(!moving, activity.prefs.getBoolean("nomovingmap", false))
        assertEquals("", search.searchEditText.text.toString())
        // @expire only sets the expiry preference to a past date; no subscription becomes active
        search.searchEditText.setText("@expire")
        val expiry = GregorianCalendar(2022, 0, 1).time.time
        assertEquals(expiry, activity.prefs.getLong(activity.getString(R.string.pref_subscription_expiry), 0))
        assertEquals(activity.subscriptionStatusText(), activity.aboTextView.text.toString())

        // a downloaded map deleted by a swipe in the map type list leaves the one whose name holds its name
        activity.findViewById<View>(R.id.drawer_row_map_type).performClick()
        assertTrue(app.idleUntil { activity.supportFragmentManager.fragments.filterIsInstance<SwissMapTypeFragment>().singleOrNull()?.view != null })
        val maps = activity.findViewById<RecyclerView>(R.id.list_mapTypes)
        maps.scrollToPosition(activity.mapTypeNames.indexOf("Top"))
        app.layOut(maps)
        app.swipe(maps, maps.findViewHolderForAdapterPosition(activity.mapTypeNames.indexOf("Top"))!!, ItemTouchHelper.LEFT)
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick()
        app.idle()
        assertEquals("Topo", activity.prefs.getString("additionalMapJSONs", null))
    }
}
