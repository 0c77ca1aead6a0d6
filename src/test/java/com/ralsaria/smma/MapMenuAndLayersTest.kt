package com.ralsaria.smma

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.PointF
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.data.Track
import app.data.TrackDatabase
import app.data.Trackpoint
import app.search.HtmlFragment
import app.search.InfoWebFragment
import app.search.MapListFragment
import app.search.MapZoomFragment
import app.search.SwissMapTypeFragment
import app.ui.MapObjectsFragment
import app.ui.TrackListFragment
import app.ui.WaypointListFragment
import com.ralsaria.mapslibrary.MapObjectList
import com.ralsaria.mapslibrary.Overlay
import com.ralsaria.mapslibrary.Translation
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Layers, map objects, map types and the map's menus, from the started app. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DarkeningWebSettings::class])
class MapMenuAndLayersTest {
    @get:Rule val app = AppRun()

    // idles until done holds, at most for the wall-clock seconds (downloads run on other threads)
    private fun waitFor(seconds: Int, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done() && System.currentTimeMillis() < end) app.idle(50)
        return done()
    }

    private fun event(action: Int, p: PointF) = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, p.x, p.y, 0)

    private fun pixel(activity: MainActivity, lon: Float, lat: Float) = activity.mapView.lonLatToPixels(PointF(lon, lat))

    private inline fun <reified T : Fragment> shown(activity: MainActivity): T? =
        activity.supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull { it.isAdded }

    private fun longPressMenu(activity: MainActivity, at: PointF): AlertDialog {
        activity.mapView.onLongPress(event(MotionEvent.ACTION_DOWN, at))
        app.idle(100)
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun labels(dialog: AlertDialog) = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }

    private fun click(dialog: AlertDialog, label: String) {
        val list = dialog.listView
        list.performItemClick(null, labels(dialog).indexOf(label), 0)
        app.idle(200)
    }

    // Each label of the long-press menu runs its own action; "overview map" opens the overview.
    @Test
    fun longPressMenuLabelsRunTheirOwnActions() {
        val activity = app.start()
        val menu = longPressMenu(activity, pixel(activity, 8.5f, 47.2f))
        val names = listOf(R.string.map_menu_route_start, R.string.map_menu_route_goal, R.string.map_menu_new_waypoint,
            R.string.map_menu_tracks_in_view, R.string.map_menu_overview_map).map { activity.getString(it) }
        // unpaid: no weather line behind the weather gate
        assertEquals(names, labels(menu))
        click(menu, activity.getString(R.string.map_menu_overview_map))
        assertTrue(activity.mapView.hideAllButMaps)
        assertTrue(app.idleUntil { shown<MapZoomFragment>(activity)?.view != null })
        // a tap on the overview moves the map's centre there
        val overview = shown<MapZoomFragment>(activity)!!.requireView().findViewById<View>(R.id.zoomImageView)
        val before = PointF(activity.mapView.center.x, activity.mapView.center.y)
        val at = PointF(overview.width / 4f, overview.height / 4f)
        overview.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, at))
        overview.dispatchTouchEvent(event(MotionEvent.ACTION_UP, at))
        app.idle(200)
        assertTrue(activity.mapView.center != before)
        // the crosshair follows the map's centre
        val crosshair = shown<MapZoomFragment>(activity)!!.requireView().findViewById<View>(R.id.crosshairImageView)
        val mark = PointF(crosshair.x, crosshair.y)
        activity.mapView.center = PointF(before.x + 0.5f, before.y - 0.3f)
        app.idle(100)
        assertTrue(PointF(crosshair.x, crosshair.y) != mark)
    }

    // The drawer's map item lists the map types; a tap on another switches the map and keeps the choice.
    @Test
    fun mapTypeListSwitchesTheBaseMap() {
        val activity = app.start()
        val current = activity.mapLayerName
        activity.findViewById<View>(R.id.drawer_row_map_type).performClick()
        assertTrue(app.idleUntil { shown<SwissMapTypeFragment>(activity)?.view != null })
        val list = shown<SwissMapTypeFragment>(activity)!!.requireView().findViewById<RecyclerView>(R.id.list_mapTypes)
        app.idleUntil { list.childCount > 1 }
        // a row's info button shows its legend; back returns to the list
        list.getChildAt(0).findViewById<View>(R.id.info_button).performClick()
        assertTrue(app.idleUntil { shown<InfoWebFragment>(activity)?.view != null })
        activity.handleBackPress()
        assertTrue(app.idleUntil { shown<SwissMapTypeFragment>(activity)?.view != null })
        val other = (0 until list.childCount).first { activity.mapTypeNames[list.getChildAdapterPosition(list.getChildAt(it))] != current }
        list.getChildAt(other).performClick()
        app.idle(300)
        val chosen = activity.mapTypeNames[list.getChildAdapterPosition(list.getChildAt(other))]
        assertEquals(chosen, activity.mapLayerName)
        assertEquals(chosen, activity.prefs.getString(activity.getString(R.string.prefs_mapLayerName), null))
        assertTrue(activity.mapView.level in activity.mapTypes[activity.mapTypeNames.indexOf(chosen)].levels.values)
    }

    // The public-transport layer switched on in the layer list downloads its database from
    // the map server; its stops appear on the map, a tap on one opens its detail view with the offline departures.
    @Test
    fun layerFromTheLayerListShowsStopsAndATapOpensTheirDepartures() {
        val activity = app.start()
        // the layer list's tips seen (their texts are another job's)
        activity.prefs.edit().putBoolean("tip_show1", true).putBoolean("tip_show2", true).commit()
        // the map at Luzern, a stop of the stand-in's timetable where its route line passes too
        activity.mapView.center = PointF(8.3093f, 47.0502f)
        activity.findViewById<View>(R.id.drawer_row_layers).performClick()
        assertTrue(app.idleUntil { shown<MapListFragment>(activity)?.view != null })
        val list = shown<MapListFragment>(activity)!!.listView
        app.idleUntil { list.childCount > 2 }
        fun row(title: String) = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.map_item_title).text == title }
        // the Tracks and Waypoints rows open their lists, a hidden layer's row its legend; back returns to the layers
        for ((title, opened) in listOf(activity.getString(R.string.tracks) to TrackListFragment::class.java,
                activity.getString(R.string.pois) to WaypointListFragment::class.java,
                activity.getString(R.string.menu_pois) to InfoWebFragment::class.java)) {
            row(title).performClick()
            assertTrue(title, app.idleUntil { opened.isInstance(activity.currentFragment) && activity.currentFragment!!.view != null })
            activity.handleBackPress()
            assertTrue(app.idleUntil { shown<MapListFragment>(activity)?.view != null && list.childCount > 2 })
        }
        val row = row(activity.getString(R.string.menu_public_transport))
        waitFor(10) { !activity.mapView.isRecomputing }
        row.findViewById<ImageButton>(R.id.setInvisible).performClick()
        val layer = MapObjectList.instances["ch_oev.db"]!!
        val ok = waitFor(30) { layer.isLoaded && layer.labels.isNotEmpty() }
        assertTrue(ok)
        assertTrue(activity.mapView.mapObjectsList.containsValue(layer))
        // the shown layer's row opens its settings (MapObjectsFragment)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.map_item_title).text == layer.displayName }.performClick()
        assertTrue(app.idleUntil { shown<MapObjectsFragment>(activity)?.view != null })

        // a tap on Luzern touches the stop and the line: they are listed
        val stop = layer.labels.first { it.id == 2 }
        activity.mapView.onSingleTapConfirmed(event(MotionEvent.ACTION_UP, pixel(activity, stop.coor.x, stop.coor.y)))
        app.idle(200)
        val touched = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerViewList)
        val rows = (0 until touched.childCount).map { touched.getChildAt(it) }
        assertEquals(listOf("Luzern", "Route"), rows.map { it.findViewById<TextView>(R.id.titleView).text.toString() })
        // a swipe on the stop filters the map to its type
        app.swipe(touched, touched.getChildViewHolder(rows[0]), ItemTouchHelper.RIGHT)
        assertEquals(stop.pointType, activity.mapView.mapObjectListFiltered)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // the SBB app is installed: the detail links into its timetable
        val timetable = Intent(Intent.ACTION_VIEW, Uri.parse("sbbmobile://timetable?from=Zürich&appid=YOUR_APP_ID"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(timetable, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "ch.sbb.mobile" } })
        rows[0].performClick()
        assertTrue(app.idleUntil { shown<HtmlFragment>(activity)?.poi != null })
        val detail = shown<HtmlFragment>(activity)!!
        assertEquals("Luzern", detail.poi!!.name)
        assertTrue(waitFor(30) { detail.getHtml().contains("Bern") })
        for (link in listOf(R.string.SBBTimeTableFrom, R.string.SBBTimeTableTo)) assertTrue(detail.getHtml().contains(">" + activity.getString(link) + "<"))

        // a POI search by name finds the stop
        val search = app.openSearch(activity)
        search.requireView().findViewById<View>(R.id.search_type_button).performClick()
        app.idle(100)
        ShadowDialog.getLatestDialog().findViewById<RadioButton>(R.id.radio_search_pois).performClick()
        search.requireView().findViewById<EditText>(R.id.search_edit_text).setText("Luz")
        assertTrue(waitFor(10) { search.resultItems.any { it.name == "Luzern" } })
    }

    // With an overlay on the map, its button opens one slider per overlay; a slider's value is kept under
    // overlayAlpha.<map>.<i> and drawn, the reset button brings back the overlay's own transparency.
    @Test
    fun overlayButtonSetsAndResetsTheOverlayTransparency() {
        val activity = app.start()
        val level = activity.mapView.level
        val names = Translation("Relief", "Relief", "Relief", "Relief")
        level.overlays = listOf(Overlay("relief", "current", 0.5f, names, ""))
        level.mapType.userOverlayAlphas = mutableListOf(0.5f)
        activity.refreshViews()
        val button = activity.findViewById<View>(R.id.toggle_top_layer_settings)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        app.idle(200)
        val settings = activity.findViewById<View>(R.id.overlay_settings_container)
        assertEquals(View.VISIBLE, settings.visibility)
        val slider = settings.findViewById<RecyclerView>(R.id.overlayRecyclerView).getChildAt(0).findViewById<SeekBar>(R.id.seekBar)
        assertEquals(50, slider.progress)
        slider.progress = 20
        shadowOf(slider).onSeekBarChangeListener.onStopTrackingTouch(slider)
        val key = "overlayAlpha." + level.mapType.names!!.en + ".0"
        assertEquals(0.2f, activity.prefs.getFloat(key, -1f), 0.001f)
        assertEquals(0.2f, level.mapType.userOverlayAlphas!![0], 0.001f)
        settings.findViewById<View>(R.id.buttonSaveAlphas).performClick()
        assertEquals(0.5f, activity.prefs.getFloat(key, -1f), 0.001f)
    }

    // In the "world" profile the check offers the regional POI databases that the map server's definition of its map
    // lists and that cover the map: "No thanks" is kept and the next is offered; accepting adds the layer, keeps the
    // choice and downloads the database from the map server.
    @Test
    fun periodicCheckOffersARegionalPoiDatabase() {
        val activity = app.start()
        // the world profile's map definition, fetched from the map server with the search field's command
        val search = app.openSearch(activity)
        search.searchEditText.setText("@download OSM.json")
        assertTrue(app.idleUntil(10000) { search.searchEditText.text.toString() == "ok" })
        activity.prefs.edit().putString("currentProfile", "world").commit()
        fun offer(): AlertDialog {
            // what the periodic check of the "world" profile calls
            activity.setPoisPrompt(false)
            app.idle(200)
            return ShadowDialog.getLatestDialog() as AlertDialog
        }
        val declined = offer()
        assertEquals("POIs Alps", declined.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        declined.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        app.idle(100)
        assertFalse(activity.prefs.getBoolean(activity.getString(R.string.pref_OSMAdditionalAskDB) + "osm_pois_alps.db", true))
        val accepted = offer()
        assertEquals("POIs Switzerland", accepted.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        accepted.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.idle(100)
        val layer = activity.mapObjects.single { it.dbName == "osm_pois_ch.db" }
        assertTrue(layer.showObjects)
        assertEquals(setOf(layer.dbName), activity.prefs.getStringSet("com.ralsaria.smma.pref_OSMAdditional", null))
        assertTrue(waitFor(30) { layer.isLoaded })

        // asked again in a later session, the declined one is added too
        activity.prefs.edit().putBoolean(activity.getString(R.string.pref_OSMAdditionalAskDB) + "osm_pois_alps.db", true).commit()
        activity.mapView.additionalPoisDialogSession.clear()
        offer().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.idle(100)
        val alps = activity.mapObjects.single { it.dbName == "osm_pois_alps.db" }
        assertTrue(waitFor(30) { alps.isLoaded })

        // a swipe on the first one's row in the layer list deletes it: that row goes, the others stay (the list's tips seen)
        activity.prefs.edit().putBoolean("tip_show1", true).putBoolean("tip_show2", true).commit()
        activity.findViewById<View>(R.id.drawer_row_layers).performClick()
        assertTrue(app.idleUntil { shown<MapListFragment>(activity)?.view != null })
        val list = shown<MapListFragment>(activity)!!.listView
        fun rows(): List<View> {
            app.layOut(list)
            return (0 until list.childCount).map { list.getChildAt(it) }.filter { list.getChildAdapterPosition(it) != RecyclerView.NO_POSITION }
        }
        fun titles() = rows().map { it.findViewById<TextView>(R.id.map_item_title).text.toString() }
        val before = titles()
        app.swipe(list, list.getChildViewHolder(rows()[before.indexOf(layer.displayName)]), ItemTouchHelper.LEFT)
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        app.idle()
        assertEquals(before - layer.displayName, titles())
    }

    // A long press on a shown track adds "edit" and "copy" for it; "copy" stores a copy under a new name.
    @Test
    fun longPressOnATrackCopiesIt() {
        val activity = app.start()
        val c = activity.mapView.center
        val track = Track(name = "Rigi", trackPoints = mutableListOf(Trackpoint(coor = PointF(c.x - 0.01f, c.y)), Trackpoint(coor = PointF(c.x + 0.01f, c.y))))
        track.id = TrackDatabase.insertTrack(track).toInt()
        activity.mapView.tracks.add(track)
        val before = TrackDatabase.getTracks().size
        val menu = longPressMenu(activity, pixel(activity, c.x, c.y))
        val names = labels(menu)
        assertEquals(7, names.size)
        assertEquals(activity.getString(R.string.map_menu_copy_track) + " 'Rigi'", names[6])
        click(menu, names[6])
        val stored = TrackDatabase.getTracks()
        assertEquals(before + 1, stored.size)
        assertEquals(2, stored.filter { it.name.startsWith("Rigi") }.map { it.id }.distinct().size)
    }
}
