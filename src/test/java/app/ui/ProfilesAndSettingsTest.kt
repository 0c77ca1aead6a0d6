/*
 * Drives the started app through the profile list and the settings panel, and checks what ends up
 * in the activity's shared preferences and on the map. Each test starts the activity through the
 * AppRun rule, opens panels from drawer rows, and waits with idleUntil until the wanted fragment
 * has a view. Lists get an exact measure and layout pass before their rows are looked up. Swipes
 * are played by calling the ItemTouchHelper callback taken from its private field. Map drawing is
 * checked by rendering the map buffer onto a recording canvas and searching the recorded text and
 * circles.
 */
package app.ui

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.data.ProfileManager
import com.ralsaria.mapslibrary.R
import com.ralsaria.mapslibrary.gui.TextArc
import com.ralsaria.smma.AppRun
import com.ralsaria.smma.MainActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.shadows.ShadowDialog
import kotlin.math.abs

/** Profiles and the quick-action favourites they keep, from the started app. */
@RunWith(RobolectricTestRunner::class)
class ProfilesTest {
    @get:Rule val app = AppRun()

    /**
     * Reads the arc's declared field text by reflection and turns it into a string;
     * getDeclaredField throws if that field is absent, so a renamed field fails every title check.
     */
    private fun title(activity: MainActivity) = TextArc::class.java.getDeclaredField("text")
        .apply { isAccessible = true }.get(activity.findViewById<TextArc>(R.id.title)).toString()

    private fun openProfiles(activity: MainActivity): RecyclerView {
        activity.findViewById<View>(R.id.drawer_profile_button).performClick()
        // The profile panel may be opened again after other panels, so the wait covers both the
        // fragment becoming current and its view being created.
        app.idleUntil { activity.currentFragment is ProfileFragment && activity.currentFragment!!.view != null }
        val list = activity.findViewById<RecyclerView>(R.id.profileList)
        // Without an exact measure and layout the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition returns null for every position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return list
    }

    /**
     * The adapter position comes from the order of ProfileManager.profileNames; a name missing
     * from that list gives index -1, no holder, and the cast throws.
     */
    private fun row(list: RecyclerView, name: String) =
        list.findViewHolderForAdapterPosition(ProfileManager.profileNames.indexOf(name))
            as ProfileFragment.ProfileAdapter.ProfileViewHolder

    /**
     * Returns whatever dialog was shown last, framework or AppCompat; callers cast it to the kind
     * they expect.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as android.app.Dialog

    @Test
    fun drawerProfileChosenRenamedSavedAndReset() {
        val activity = app.start()
        val prefs = activity.prefs
        var list = openProfiles(activity)
        assertEquals(12, list.adapter!!.itemCount)
        row(list, "hike").label.performClick()
        app.idle()
        assertEquals("hike", prefs.getString("currentProfile", null))
        // the drawer and the title name the chosen profile at once
        val drawerName = activity.findViewById<TextView>(R.id.drawer_profile_name)
        assertEquals(activity.getString(R.string.profile_hike), drawerName.text.toString())
        assertEquals(activity.getString(R.string.profile_hike), title(activity))

        // rename by swiping the row: a one-letter name is dropped, a longer one is the title
        list = openProfiles(activity)
        // ItemTouchHelper keeps its callback in a private field; calling the callback's onSwiped
        // plays a finished swipe without any touch events.
        val swipe = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.first { it is ItemTouchHelper }
        val callback = swipe.get(helper) as ItemTouchHelper.Callback
        // The first pass enters a one-letter name and the second a 19-character one; only the
        // second must be kept.
        for (name in listOf("A", "Hiking with Anna B.")) {
            callback.onSwiped(row(list, "hike"), ItemTouchHelper.RIGHT)
            val dialog = latestDialog() as AlertDialog
            val input = (dialog.window!!.decorView as View).findFirst<EditText>()
            input.setText(name)
            // In this rename dialog the negative button accepts the entry, as the name stored
            // afterwards shows.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            app.idle()
        }
        assertEquals("Hiking with Anna B.", prefs.getString("hike", null))
        // The title keeps the first 14 characters followed by an ellipsis, so the 19-character
        // name is cut after its fourteenth character, while the drawer shows it whole.
        assertEquals("Hiking with Anna B.".take(14) + "…", title(activity))
        assertEquals("Hiking with Anna B.", drawerName.text.toString())

        // a favourite toggled in the action list is saved into the profile's configuration
        val bar = activity.findViewById<android.view.ViewGroup>(R.id.mapact_action_buttons)
        // The last child of the action bar opens the list of all actions.
        bar.getChildAt(bar.childCount - 1).findViewById<View>(R.id.menu_button).performClick()
        app.idleUntil { activity.currentFragment is ActionListFragment && activity.currentFragment!!.view != null }
        val actions = activity.findViewById<RecyclerView>(R.id.action_list)
        actions.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        actions.layout(0, 0, 1080, 6000)
        // Position 0 of the action list is expected to show the same entry as actionButtons[0].
        val first = activity.actionButtons[0]
        val was = first.selected
        actions.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.toggle_button).performClick()
        assertEquals(!was, first.selected)
        // The default passed is the old value, so this assertion passes only if the toggle wrote
        // the key.
        assertEquals(!was, prefs.getBoolean("isActionFavorite." + first.name, was))
        val saved = prefs.getString("profile_hike", null)!!
        // The profile's saved configuration carries the new favourite flag for this entry: t after
        // turning it on, f after turning it off.
        assertTrue(saved, saved.contains("-b-1-" + (if (was) "f" else "t") + "-"))

        // tapping the active profile again offers a reset, which drops the saved config and name
        list = openProfiles(activity)
        row(list, "hike").label.performClick()
        // Tapping the already active profile shows a framework AlertDialog, not the AppCompat one
        // used for renaming, so the cast differs.
        val reset = latestDialog() as android.app.AlertDialog
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.idle()
        assertFalse(prefs.contains("hike"))
        assertEquals("hike", prefs.getString("currentProfile", null))
        // Either no saved configuration remains, or the one left no longer holds the custom name.
        assertTrue(prefs.getString("profile_hike", null) == null || !prefs.getString("profile_hike", null)!!.contains("Anna"))

        // a panel opened over the profile list and closed again leaves the list its twelve rows
        openProfiles(activity)
        activity.findViewById<View>(R.id.drawer_row_map_type).performClick()
        app.idle()
        activity.handleBackPress()
        // idleUntil returns whether its condition became true, so the assertion fails if the
        // profile panel never comes back after the back press.
        assertTrue(app.idleUntil { activity.currentFragment is ProfileFragment && activity.currentFragment!!.view != null })
        assertEquals(12, activity.findViewById<RecyclerView>(R.id.profileList).adapter!!.itemCount)
    }

    @Test
    fun firstRowShowsTipBeforeChoosingNoProfile() {
        val activity = app.start()
        val list = openProfiles(activity)
        // no profile yet: back keeps the list open
        @Suppress("DEPRECATION") activity.onBackPressed()
        app.idle()
        assertTrue(activity.currentFragment is ProfileFragment)
        // The bottom sheet stays visible as well, not only the fragment.
        assertTrue(BottomSheetBehavior.STATE_HIDDEN != activity.bottomSheetBehavior.state)
        row(list, "none").label.performClick()
        app.idle()
        // Choosing the none row shows a tip dialog instead; the stored current profile stays none,
        // and the default of none also covers a missing key.
        assertTrue(latestDialog().isShowing)
        assertEquals("none", activity.prefs.getString("currentProfile", "none"))
    }
}

/** Settings from the drawer, what they change on the map, and the saved ones at start. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val app = AppRun()

    @Test
    fun settingsFromDrawerStoreChoices() {
        val activity = app.start()
        val prefs = activity.prefs
        activity.findViewById<View>(R.id.drawer_row_settings).performClick()
        // The settings view is only usable once its radio buttons exist, so the wait checks for
        // one of them.
        app.idleUntil { activity.currentFragment is SettingsFragment && activity.findViewById<View>(R.id.radio_label_on) != null }
        app.idle()
        // labels: the map writes its waypoints' names only when they are on
        val mapView = activity.mapView
        val waypoint = mapView.waypoints.first()
        // Each call draws the map buffer onto a fresh 10 by 10 bitmap canvas and returns its
        // shadow, so recorded text and circles never pile up across calls.
        fun drawn() = shadowOf(Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)).also { mapView.mapBuffer!!.drawMap(it) })
        // True when any recorded text event equals the first waypoint's name.
        fun named(canvas: ShadowCanvas) = (0 until canvas.textHistoryCount).any { canvas.getDrawnTextEvent(it).text == waypoint.name }
        assertFalse(named(drawn()))
        activity.findViewById<RadioButton>(R.id.radio_label_on).performClick()
        assertTrue(named(drawn()))
        activity.findViewById<RadioButton>(R.id.radio_here_2).performClick()
        activity.findViewById<RadioButton>(R.id.radio_large_icon_on).performClick()
        // Radio choices are stored as strings: the label choice as "1" and the second here option
        // as "2".
        assertEquals("1", prefs.getString("pref_label", null))
        assertEquals("2", prefs.getString("pref_here", null))
        assertTrue(prefs.getBoolean("pref_large_icon", false))

        // a drag of the sensitivity slider is stored and shown as the cubed percentage
        val bar = activity.findViewById<SeekBar>(R.id.sensitivity_seek_bar)
        // The listener is invoked directly with fromUser true, the way a drag would report
        // progress 0.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 0, true)
        // The default of 262 differs from 0, so the check fails unless the slider wrote the key.
        assertEquals(0, prefs.getInt("pref_sensitivity", 262))
        assertEquals("40%", activity.findViewById<TextView>(R.id.sensitivity_text).text.toString())

        // the icon size slider at its end draws the symbols twice as large
        fun markerRadius() = drawn().let { canvas -> (0 until canvas.circlePaintHistoryCount).map { canvas.getDrawnCircle(it) }
            .first { abs(it.centerX - mapView.lonLatToPixels(waypoint.coor).x) < 0.5f && abs(it.centerY - mapView.lonLatToPixels(waypoint.coor).y) < 0.5f }.radius }
        // markerRadius takes the first recorded circle whose centre lies within half a pixel of
        // the waypoint's pixel position, and returns its radius.
        val normal = markerRadius()
        val iconSize = activity.findViewById<SeekBar>(R.id.icon_size_seek_bar)
        shadowOf(iconSize).onSeekBarChangeListener.onProgressChanged(iconSize, 100, true)
        // Progress 100, the slider's end, must double that radius within 0.01.
        assertEquals(2 * normal, markerRadius(), 0.01f)

        activity.findViewById<RadioButton>(R.id.radio_contrast_on).performClick()
        assertTrue(prefs.getBoolean("pref_contrast", false))
        // The contrast choice reaches the map buffer at once, not only the preferences.
        assertTrue(activity.mapView.mapBuffer!!.doContrast)

        // reset tips clears the seen tips and "notips"
        prefs.edit().putBoolean("tip_import", true).putBoolean("notips", true).apply()
        // Both keys were written just before, so their absence afterwards shows that the reset
        // removed them.
        activity.findViewById<View>(R.id.reset_tips_button).performClick()
        assertFalse(prefs.contains("tip_import") || prefs.contains("notips"))
    }

    @Test
    fun savedLargeTextAndContrastApplyAtStart() {
        // The flags go into the application package's default preferences file with commit, which
        // writes synchronously, so they are stored before the activity starts and reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.ralsaria.smma_preferences", 0).edit()
            .putBoolean("pref_large_icon", true).putBoolean("pref_contrast", true).commit()
        val activity = app.start()
        assertTrue(activity.mapView.mapBuffer!!.doContrast)
        val location = activity.findViewById<View>(R.id.locationButton)
        // The enlarged scale may only be applied after start, so the test idles until the location
        // button reaches 1.4 and then expects the GPS status icon to match.
        assertTrue(app.idleUntil { location.scaleX == 1.4f })
        assertEquals(1.4f, activity.findViewById<View>(R.id.gpsstatusicon).scaleY)
    }
}

/**
 * Searches the view tree depth first and casts the first view of type T; when none is found, the
 * cast of null throws.
 */
private inline fun <reified T : View> View.findFirst(): T = firstOf(this, T::class.java) as T

private fun firstOf(view: View, type: Class<*>): View? {
    // The root itself counts, so a matching root is returned without looking at its children.
    if (type.isInstance(view)) return view
    // Children are searched in index order, and the first non-null result from a subtree ends the
    // search.
    if (view is android.view.ViewGroup) for (i in 0 until view.childCount) firstOf(view.getChildAt(i), type)?.let { return it }
    return null
}
