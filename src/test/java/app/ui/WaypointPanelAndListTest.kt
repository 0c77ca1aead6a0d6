/*
 * Checks the waypoint panel, the waypoint list and the position sharing of the info panel in the
 * started MainActivity. Panels are reached through action buttons or drawer rows and then driven
 * by clicks, each followed by idling; saving, hiding and deleting are checked against mapDAO.
 * Shared files are found through the chooser intent the activity started last, and copied text
 * through the clipboard's first item. The set-POI action is made a favourite in the default
 * preferences before start, so its button exists when the panel tests click it.
 */
package app.ui

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.PointF
import android.net.Uri
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.data.Track
import app.data.Waypoint
import com.ralsaria.mapslibrary.AppStorage
import com.ralsaria.mapslibrary.R
import com.ralsaria.smma.AppRun
import com.ralsaria.smma.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** Panels: the waypoint panel, the waypoint list and sharing the position. */
@RunWith(RobolectricTestRunner::class)
class WaypointPanelAndListTest {
    @get:Rule val app = AppRun()

    private fun startWithPoiButton(): MainActivity {
        // commit writes synchronously, so the favourite flag is stored before app.start builds the
        // action buttons.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("isActionFavorite.setpoi", true).commit()
        return app.start()
    }

    private fun clickAction(activity: MainActivity, name: String) {
        // first throws when no action button has that name, so a missing favourite fails the test
        // here.
        val entry = activity.actionButtons.first { it.name == name }
        // Each action entry's id names its view in the activity; the click goes to the menu_button
        // inside that view.
        activity.findViewById<View>(entry.id).findViewById<ImageButton>(R.id.menu_button).performClick()
        app.idle(500)
    }

    private fun click(root: View, id: Int) {
        root.findViewById<View>(id).performClick()
        app.idle(200)
    }

    /** The file handed to the share chooser that was started last. */
    private fun sharedFile(activity: MainActivity): File {
        // nextStartedActivity removes the intent it returns, so each share is read once, and later
        // calls see the next one.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The stream URI must come from the provider with the expected authority; the file is then
        // found in the export directory by the URI's last segment.
        assertEquals("com.ralsaria.smma.provider", uri.authority)
        return File(AppStorage.getExportDir(activity), uri.lastPathSegment!!)
    }

    /**
     * Text of the primary clip's first item; the !! fails when nothing has been copied.
     */
    private fun clipboard(activity: MainActivity) =
        (activity.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun waypointPanelRenamesDescribesMovesToCrosshairAndSharesGpx() {
        val activity = startWithPoiButton()
        clickAction(activity, "setpoi")
        val panel = activity.currentFragment as WaypointFragment
        val root = panel.requireView()
        val id = panel.waypoint.id
        // The angle brackets test escaping: the GPX must write them as entities, while the file
        // name keeps them as typed.
        root.findViewById<EditText>(R.id.titleEditText).setText("Gipfel <Nord>")
        root.findViewById<EditText>(R.id.descriptionEditText).setText("Aussicht")
        // Moving the map centre by 0.01 on both axes puts the crosshair away from the waypoint;
        // the location button then moves the waypoint there and enables update.
        val crosshair = PointF(activity.mapView.center.x + 0.01f, activity.mapView.center.y + 0.01f)
        activity.mapView.center = crosshair
        click(root, R.id.locationButton)
        assertTrue(root.findViewById<Button>(R.id.updateButton).isEnabled)
        click(root, R.id.updateButton)

        // The changes reach mapDAO only through the update button.
        val stored = activity.mapDAO.getWaypoint(id)
        assertEquals("Gipfel <Nord>", stored.name)
        assertEquals("Aussicht", stored.description)
        assertEquals(crosshair.x, stored.coor.x, 1e-5f)
        assertEquals(crosshair.y, stored.coor.y, 1e-5f)
        assertFalse(root.findViewById<Button>(R.id.updateButton).isEnabled)

        click(root, R.id.exportButton)
        val gpx = sharedFile(activity)
        assertEquals("Gipfel <Nord>.gpx", gpx.name)
        val text = gpx.readText()
        assertTrue(text, text.contains("<name>Gipfel &lt;Nord&gt;</name>"))
        // The description is written inside CDATA, unescaped.
        assertTrue(text, text.contains("<desc><![CDATA[Aussicht]]></desc>"))
        // The wpt element takes lat from coor.y and lon from coor.x, using the stored values as
        // Kotlin prints them.
        assertTrue(text, text.contains("<wpt lat=\"${stored.coor.y}\" lon=\"${stored.coor.x}\">"))
    }

    @Test
    fun waypointPanelHidesAssignsToShownTrackAndDeletesAfterConfirming() {
        val activity = startWithPoiButton()
        val track = Track(name = "Tour")
        activity.mapDAO.insertTrack(track)
        // Index 0 of mapView.tracks is read as the current track.
        activity.mapView.tracks.add(0, track) // the track opened last is the current one
        clickAction(activity, "setpoi")
        val panel = activity.currentFragment as WaypointFragment
        val root = panel.requireView()
        val id = panel.waypoint.id

        val assign = root.findViewById<Button>(R.id.assignButton)
        // The assign button is shown because a track is on the map.
        assertEquals(View.VISIBLE, assign.visibility)
        click(root, R.id.assignButton)
        // Assigning sets the waypoint's trackId to the shown track, and the button then offers
        // removal.
        assertEquals(track.id, activity.mapDAO.getWaypoint(id).trackId)
        assertEquals(activity.getString(com.ralsaria.mapslibrary.AppStrings.removeFromTrack), assign.text)

        click(root, R.id.hideButton)
        // Hiding changes the entry in visibleTracks at once, and the button then offers to show
        // it; the stored waypoint changes only after update.
        assertTrue(activity.visibleTracks.single { it.id == id }.isHidden)
        assertEquals(activity.getString(com.ralsaria.mapslibrary.AppStrings.showWaypoint),
            root.findViewById<Button>(R.id.hideButton).text)
        click(root, R.id.updateButton)
        assertTrue(activity.mapDAO.getWaypoint(id).isHidden)

        // cancelling the question keeps the waypoint
        click(root, R.id.deleteButton)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        app.idle(200)
        // Neutral keeps the waypoint, so getWaypoint still returns one with its id.
        assertEquals(id, activity.mapDAO.getWaypoint(id).id)

        click(root, R.id.deleteButton)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        app.idle(300)
        // After the negative button confirms, getWaypoint returns an object with id -1, and the
        // waypoint is gone from visibleTracks.
        assertEquals(-1, activity.mapDAO.getWaypoint(id).id)
        assertTrue(activity.visibleTracks.none { it.id == id })
    }

    /** Two waypoints "<word> Nord/Süd" beside the stored ones, and the list opened from its drawer row. */
    private fun openListWithTwo(activity: MainActivity, word: String): WaypointListFragment {
        // Both waypoints share one position and one timestamp, so only their names tell them apart
        // in search results.
        for (name in listOf("$word Nord", "$word Süd"))
            activity.mapDAO.insertWaypoint(Waypoint(coor = PointF(8.5f, 47.1f), name = name, timestamp = 1_700_000_000_000))
        activity.findViewById<View>(R.id.drawer_row_waypoints).performClick()
        app.idle(500)
        return activity.currentFragment as WaypointListFragment
    }

    private fun search(list: WaypointListFragment, text: String) {
        list.requireView().findViewById<EditText>(R.id.searchEditText).setText(text)
        app.idle(200)
    }

    /**
     * Lays the recycler out at an exact 480 by 1600 so that its rows are bound; the !! fails when
     * the position has no bound row.
     */
    private fun holder(list: WaypointListFragment, position: Int): RecyclerView.ViewHolder {
        val recycler = list.requireView().findViewById<RecyclerView>(R.id.waypointList)
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 480, 1600)
        return recycler.findViewHolderForAdapterPosition(position)!!
    }

    private fun swipe(list: WaypointListFragment, position: Int, direction: Int) {
        val recycler = list.requireView().findViewById<RecyclerView>(R.id.waypointList)
        // single() fails unless exactly one ItemTouchHelper decoration is attached.
        val helper = (0 until recycler.itemDecorationCount).map { recycler.getItemDecorationAt(it) }
            .filterIsInstance<ItemTouchHelper>().single()
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
            .get(helper) as ItemTouchHelper.Callback
        // Calling onSwiped plays a finished swipe on the bound row without touch events.
        callback.onSwiped(holder(list, position), direction)
        app.idle(200)
    }

    private fun chooseOption(list: WaypointListFragment, option: Int) {
        // Options open a list dialog, and the item is clicked by index through the shadow.
        click(list.requireView(), R.id.optionsButton)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option)
        app.idle(300)
    }

    @Test
    fun waypointListFromDrawerSearchesSharesExportsDeletesAndOpensOne() {
        val activity = app.start()
        val list = openListWithTwo(activity, "Kulm")
        val all = activity.mapDAO.getWaypoints().size
        // Before any search the list shows every stored waypoint, the two added ones among them.
        assertEquals(all, list.waypoints.size)

        // The upper-case search still finds both, so matching ignores case; the order is Nord,
        // then Süd.
        search(list, "KULM")
        assertEquals(listOf("Kulm Nord", "Kulm Süd"), list.waypoints.map { it.name })

        // A right swipe on row 0 shares that single waypoint as a GPX file named after it.
        swipe(list, 0, ItemTouchHelper.RIGHT)
        val one = sharedFile(activity)
        assertEquals("Kulm Nord.gpx", one.name)
        assertTrue(one.readText().contains("<name>Kulm Nord</name>"))

        // Option 0 exports only the waypoints the search found, into one Waypoints.gpx in list
        // order.
        chooseOption(list, 0)
        val export = sharedFile(activity)
        assertEquals("Waypoints.gpx", export.name)
        val exported = Regex("<name>(.*)</name>").findAll(export.readText()).map { it.groupValues[1] }.toList()
        assertEquals(listOf("Kulm Nord", "Kulm Süd"), exported)

        // A left swipe asks first; the negative button confirms, removing one waypoint from mapDAO
        // and from the filtered list.
        swipe(list, 0, ItemTouchHelper.LEFT)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        app.idle(300)
        assertEquals(all - 1, activity.mapDAO.getWaypoints().size)
        assertEquals(listOf("Kulm Süd"), list.waypoints.map { it.name })

        // Tapping the remaining row opens its panel and centres the map on the waypoint's stored
        // coordinates.
        holder(list, 0).itemView.performClick()
        app.idle(500)
        val panel = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as WaypointFragment
        assertEquals("Kulm Süd", panel.waypoint.name)
        assertEquals(PointF(8.5f, 47.1f), activity.mapView.center)
    }

    @Test
    fun waypointListOptionsHideShowAndDeleteOnlyTheFoundOnes() {
        val activity = app.start()
        val list = openListWithTwo(activity, "Horn")
        fun peaks() = activity.mapDAO.getWaypoints().filter { it.name.startsWith("Horn") }
        val others = activity.mapDAO.getWaypoints().filterNot { it.name.startsWith("Horn") }
        assertTrue(others.isNotEmpty())

        // a search that finds nothing offers no options
        search(list, "zzz")
        // "zzz" finds nothing, and the unchanged latest dialog shows that the options button
        // opened none.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        click(list.requireView(), R.id.optionsButton)
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog())

        search(list, "horn")
        // Options 1 and 2 hide and then show every found waypoint; option 3 deletes them once the
        // negative button confirms.
        chooseOption(list, 1)
        assertTrue(peaks().all { it.isHidden })
        chooseOption(list, 2)
        assertTrue(peaks().none { it.isHidden })

        chooseOption(list, 3)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        app.idle(300)
        assertTrue(peaks().isEmpty())
        // Waypoints outside the search are untouched: the store equals the list taken before, and
        // the panel's list holds as many entries.
        assertEquals(others, activity.mapDAO.getWaypoints())
        assertEquals(others.size, list.waypoints.size)
    }

    @Test
    fun infoPanelQrIconSharesPositionAsGeoConfigAndPlusCode() {
        val activity = app.start()
        clickAction(activity, "information")
        val info = activity.currentFragment as MapInfoFragment
        val centre = activity.mapView.center
        // The map starts at this fixed centre, which every shared text below is built from.
        assertEquals(PointF(8.720757f, 47.239635f), centre)

        // Clicks the QR icon, picks a share option, and checks that the shared file is a PNG by
        // the signature letters at bytes 1 to 3.
        fun share(option: Int): File {
            click(info.requireView(), R.id.getCoordsQR)
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option)
            app.idle(300)
            val png = sharedFile(activity)
            assertTrue(png.readBytes().copyOfRange(1, 4).contentEquals("PNG".toByteArray()))
            return png
        }

        // Tapping the icon alone already copies "lat, lon", with the centre's y first; the dialog
        // is dismissed before each share.
        click(info.requireView(), R.id.getCoordsQR)
        assertEquals("${centre.y}, ${centre.x}", clipboard(activity))
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        // Option 0 shares SPM-QR.png and copies a geo URI, latitude first.
        assertEquals("SPM-QR.png", share(0).name)
        assertEquals("geo:${centre.y},${centre.x}", clipboard(activity))
        share(1)
        val config = clipboard(activity)
        // Option 1 copies a config link that holds the map level's scale near its start and the
        // centre's latitude and longitude at its end.
        assertTrue(config, config.startsWith("spmconfig://CH_Landeskarte.json-scale-${activity.mapView.level.mapScale}-"))
        assertTrue(config, config.endsWith("-lat-${centre.y}-lon-${centre.x}"))
        assertEquals("PLUS-QR.png", share(2).name)
        // Option 2 shares PLUS-QR.png and copies the plus code text expected for this centre.
        assertEquals("8FVC6PQC+V8", clipboard(activity))
    }
}
