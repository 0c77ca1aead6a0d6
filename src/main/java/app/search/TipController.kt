/*
 * Shows one-time help bubbles and popups over the map, choosing a tip from the current app state:
 * recording with power saving on, sun-date rendering, measuring, track editing, or whichever
 * fragment is visible at the top of the open bottom sheet. showContextualTip must run first,
 * because it finds and wires the bubble views that showTipAt needs. showTipAt writes a preference
 * named after each tip it shows, and most callers check that flag first, so a tip normally appears
 * once until resetTips clears the flags. Other code can queue tips with enqueueTip;
 * showNextPendingTip shows them in first-in, first-out order, and setSuppressed blocks every
 * automatic tip.
 */
package app.search

import androidx.core.view.ViewCompat
import app.ui.ActionListFragment
import app.ui.ContentFragment
import app.ui.InfoFragment
import app.ui.MapInfoFragment
import app.ui.MapObjectsFragment
import app.ui.SettingsFragment
import app.ui.TrackEditFragment
import app.ui.TrackListFragment
import app.ui.WaypointFragment
import app.ui.WaypointListFragment
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.logDebug
import com.ralsaria.mapslibrary.logWarning
import com.ralsaria.smma.MainActivity
import com.ralsaria.smma.R
import kotlin.math.abs
import app.util.ColorResolver

/**
 * Holds the host activity and caches the bubble views the first time showContextualTip runs; the
 * class state is only in-memory flags and a queue, while which tips were seen lives in
 * activity.prefs.
 */
class TipController(mainActivity: MainActivity) {

    private val activity: MainActivity = mainActivity

    /**
     * Stays null until showContextualTip has looked up the views; while it is null, showTipAt
     * returns without doing anything.
     */
    private var bubbleLayout: ConstraintLayout? = null
    private var iconView: ImageView? = null
    private var messageView: TextView? = null
    private var dismissButton: AppCompatButton? = null
    private var moreButton: AppCompatButton? = null
    /**
     * True from showTipAt until the bubble is hidden again; while it is true, showContextualTip
     * will not replace the visible tip.
     */
    private var showing = false
    /**
     * Limits the power-saving warning to once for the life of this controller, because nothing
     * resets this flag.
     */
    private var powerSaveShown = false
    /**
     * Set through setSuppressed; it blocks both showContextualTip and showNextPendingTip but does
     * not hide a bubble that is already on screen.
     */
    private var suppressed = false

    /**
     * Hides the bubble and clears showing, so the next showContextualTip call can choose a new
     * tip.
     */
    private fun hideBubble(v: View) {
        bubbleLayout?.visibility = View.GONE
        showing = false
    }

    /**
     * Name of the tip now in the bubble, set by showTipAt; onLearnMoreClicked reads it to decide
     * what the second button does.
     */
    private var currentTip = ""

    /**
     * For the six tips that have a learn-more action, this opens a fixed web address with
     * ACTION_VIEW and leaves the bubble up. For every other tip the button is labelled as hiding
     * tips, and pressing it turns tips off.
     */
    private fun onLearnMoreClicked(v: View) {

        when (currentTip) {

            "tip_search" -> {
                activity.startActivity(Intent(Intent.ACTION_VIEW, "https://youtu.be/9GDnbrQyClE".toUri()))
                return
            }
            "tip_import" -> {
                activity.startActivity(Intent(Intent.ACTION_VIEW, "https://youtu.be/99CKrR8ntWU".toUri()))
                return
            }
            "tip_waytypes" -> {
                activity.startActivity(Intent(Intent.ACTION_VIEW, "https://youtu.be/zDexUttaBpM".toUri()))
                return
            }
            "tip_guide" -> { // Guide
                activity.startActivity(Intent(Intent.ACTION_VIEW, "https://youtu.be/KVcvhX6UsYk".toUri()))
                return
            }
            "tip_menu" -> { // Menu
                activity.startActivity(Intent(Intent.ACTION_VIEW, "https://youtu.be/2N91cUZSsFs".toUri()))
                return
            }
            "tip_planroute" -> { // Plan Route
                activity.startActivity(Intent(Intent.ACTION_VIEW, "https://youtu.be/zDexUttaBpM".toUri()))
                return
            }
        }

        // This is the hide-tips path: it explains the choice in a dialog, hides the bubble and
        // sets "notips".
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.TITLE_OFFLINEMAPS))
            .setMessage(activity.getString(R.string.HELP_NO_MORE_TIPS))

            .setPositiveButton(android.R.string.ok) { dialog, which  -> dialog.dismiss() }.create().show()

            bubbleLayout?.visibility = View.GONE
            showing = false
            // showContextualTip checks "notips" only after the power-save, shadows, measure,
            // track-edit and offline tips, so those tips can still appear after this.
            activity.prefs.edit().putBoolean("notips", true).apply()

    }


    /**
     * Returns true only when the manufacturer string contains one of two vendor names and that
     * vendor's system setting reads 1. A missing setting, or any other manufacturer, gives false.
     */
    private fun isPowerSaveOn(): Boolean {
        var powerSaveOn = false
        val manufacturer = Build.MANUFACTURER
        if(manufacturer.contains("Xiaomi", ignoreCase = true)) {
            try {
                powerSaveOn = Settings.System.getInt(activity.contentResolver, "POWER_SAVE_MODE_OPEN") == 1
            } catch (e: Settings.SettingNotFoundException) {
                // Setting not present on this device
            }
        } else if(manufacturer.contains("Huawei", ignoreCase = true)) {
            try {
                powerSaveOn = Settings.System.getInt(activity.contentResolver, "SmartModeStatus") == 1
            } catch (e: Settings.SettingNotFoundException) {
                // Setting not present on this device
            }
        }
        return powerSaveOn
    }


    /**
     * Shows a bubble with the learn-more or hide-tips button visible.
     */
    private fun showTip(tip: String, iconName: String, x: Float, y: Float) {

        showTipAt(tip, iconName, x, y, false)

    }

    /**
     * Default sizes in pixels until showContextualTip replaces them with GeoUtils.dpToPx of 300,
     * 200 and 15.
     */
    private var bubbleWidth = 300f
    private var bubbleHeight = 200f
    private var bubbleMargin = 15f

    /**
     * Places the bubble by setting its left and top margins to x and y. The message and icon are
     * resources looked up by name, so tip must be a string resource name and iconName a drawable
     * name.
     */
    private fun showTipAt(tip: String, iconName: String, x: Float, y: Float, bottomAnchored: Boolean) {

        // These checks make the call do nothing until showContextualTip has bound the views.
        if (bubbleLayout == null) return
        if (messageView == null) return
        if (iconView == null) return

        showing = true

        logDebug(this) { "Handle Tips, show: $tip" }
        // onLearnMoreClicked reads this later to choose its action.
        currentTip = tip

        val params = bubbleLayout!!.layoutParams as ViewGroup.MarginLayoutParams

        params.leftMargin = x.toInt()
        params.topMargin = y.toInt()
        bubbleLayout!!.layoutParams = params

        // getIdentifier returns 0 when no resource has that name, and getString then fails, so
        // each tip name needs a matching string resource.
        var resid = activity.resources.getIdentifier(tip,"string", activity.packageName)
        messageView!!.text = activity.getString(resid)

        resid = activity.resources.getIdentifier(iconName,"drawable", activity.packageName)
        iconView!!.setImageResource(resid)
        // For a bottom-anchored tip the second button starts hidden, but the when below makes it
        // visible again for the six learn-more tips, so "tip_planroute" keeps its button.
        moreButton!!.visibility = if (bottomAnchored) View.GONE else View.VISIBLE

        when (tip) {
            "tip_search", "tip_import", "tip_waytypes", "tip_guide", "tip_menu", "tip_planroute" -> {
                moreButton!!.visibility = View.VISIBLE
                moreButton!!.text = activity.getString(R.string.TEXT_LEARN_MORE)
            }

            else -> moreButton!!.text = activity.getString(R.string.TEXT_HIDE_TIPS)

        }

        // bringToFront and the large elevation keep the bubble drawn above the map and sibling
        // views.
        bubbleLayout!!.visibility = View.VISIBLE

        bubbleLayout!!.bringToFront()
        bubbleLayout!!.invalidate()
        ViewCompat.setElevation(bubbleLayout!!, 9999f)

        // Marks this tip as seen; the checks elsewhere test this same key.
        activity.prefs.edit().putBoolean(tip, true).apply()

        // Asks the activity to refresh again 15 seconds from now.
        activity.setNextRefreshTime(System.currentTimeMillis() + 15 * 1000)

    }


    /** Shows the next pending tip if any. Returns true if one was found (regardless of whether it was actually shown). */
    fun showNextPendingTip(): Boolean {

        // The night-mode preference defaults to true when unset, so with no saved value this
        // returns false before reading the queue.
        val nightmode = activity.prefs.getBoolean(ColorResolver.resolveString(activity, R.string.prefKeyNightMode), true)
        if (nightmode || suppressed) return false

        // Removes the head of the queue before deciding what to do with it, so a tip that is
        // skipped because it was already seen is lost, not tried again.
        if (pendingTips.size > 0) {
            val next = pendingTips[0]
            pendingTips.removeAt(0)
            when (next) {

                "tip_planroute" -> {
                    // The planroute, hidepois, import and nomaps cases skip the seen check and
                    // show their bubble every time they are dequeued. Example: with a map 1080 by
                    // 1920 and a bubble 600 by 400 px, x = 240 and y = 760.
                    showTipAt("tip_planroute", "bubble_c",
                        (activity.mapView.width - bubbleWidth) / 2f,
                        (activity.mapView.height - bubbleHeight) / 2f, true)
                    return true
                }

                "tip_overview" -> {
                    if (!activity.prefs.getBoolean("tip_overview", false)) showTip("tip_overview", "bubble_c",
                        (activity.mapView.width - bubbleWidth) / 2f,
                        (activity.mapView.height - bubbleHeight) / 2f)
                    return true
                }

                "tip_route_search" -> {
                    if (!activity.prefs.getBoolean("tip_route_search", false) &&
                        !activity.prefs.getBoolean("notips", false)) {
                        showTipAt("tip_route_search", "bubble_c",
                            (activity.mapView.width - bubbleWidth) / 2f,
                            (activity.mapView.height - bubbleHeight) / 2f, false)
                    }
                    return true
                }

                "tip_hidepois" -> {

                        // Bottom-aligned: y is the map height minus the bubble height, with no
                        // margin.
                        showTipAt("tip_hidepois", "bubble_c",
                            ((activity.mapView.width - bubbleWidth) / 2),
                        activity.mapView.height - bubbleHeight,true)
                    return true
                }

                "tip_import" -> {

                        showTipAt("tip_import", "bubble_c",
                            (activity.mapView.width - bubbleWidth) / 2f,
                            (activity.mapView.height - bubbleHeight) / 2f, true)

                    return true

                }

                "tip_nomaps" -> {

                        showTipAt("tip_nomaps", "bubble_c",
                            (activity.mapView.width - bubbleWidth) / 2f,
                            (activity.mapView.height - bubbleHeight) / 2f, true)

                    return true
                }

                "tip_showmenu" -> {
                    if (!activity.prefs.getBoolean("tip_showmenu", false)) showTip("tip_showmenu", "bubble_c",
                        (activity.mapView.width - bubbleWidth) / 2f,
                        (activity.mapView.height - bubbleHeight) / 2f)
                    return true
                }
            }
            // Unknown names are logged and still count as found, so the caller stops looking for
            // other tips.
            logWarning(this) { "**** Unknown Tip: $next" }
            return true
        }
        return false
    }

    /**
     * FIFO queue of tip names; enqueueTip keeps the entries unique.
     */
    private var pendingTips: MutableList<String> = ArrayList()

    /**
     * Checks run in priority order, and the first one that applies returns, even when its tip was
     * already seen. Example: while recording, with the power-save warning not yet handled, the
     * method returns there, so no other tip can appear.
     */
    fun showContextualTip() {


        val dimVisible = activity.bottomSheetBehavior.state != 5  // dimVisible means the bottom sheet is open

        // Binds the views and converts the bubble sizes to pixels once, on the first call.
        if (bubbleLayout == null) {
            bubbleLayout    = activity.findViewById(R.id.bubbleLayout)
            dismissButton   = activity.findViewById(R.id.dismissButton)
            moreButton      = activity.findViewById(R.id.moreButton)
            iconView        = activity.findViewById(R.id.iconView)
            messageView     = activity.findViewById(R.id.messageView)

            dismissButton?.setOnClickListener { hideBubble(it) }
            moreButton?.setOnClickListener { onLearnMoreClicked(it) }

            bubbleWidth = GeoUtils.dpToPx(300f, activity)
            bubbleHeight = GeoUtils.dpToPx(200f, activity)
            bubbleMargin = GeoUtils.dpToPx(15f, activity)
        }

        // Nothing new is chosen while a bubble is up; hideBubble or hideTipSafely must run first.
        if (showing || suppressed) return // We are already showing a tip. Wait until the user dismissed it.

        //  Never show tips if download is in progress
        for (mv in activity.mapObjects) if (mv.isDownloading) return

        // No tips while the splash-screen preference is set.
        if (activity.prefs.getBoolean(activity.getString(R.string.PREF_SPLASHSCREEN), false)) return

        if (!powerSaveShown && activity.isRecording) {
            val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
            if (pm.isPowerSaveMode || isPowerSaveOn()) {
                powerSaveShown = true
                val bottomAnchored = true
                showTipAt("turn_off_powersave", "bubble_c",
                    ((activity.mapView.width - bubbleWidth) /2),
                    activity.mapView.height - bubbleHeight - 10,
                    bottomAnchored)
            }
            // This return runs whether or not power saving was found, so while recording no
            // contextual tip follows until powerSaveShown is set.
            return

        }

        // Show tips when map is in sunDate mode
        if ((activity.mapView.mapBuffer?.computeSunDate ?: 0L) != 0L && !dimVisible) {
            // Used only while sun-date rendering is on and the sheet is closed. The bubble sits
            // 200 px above the bottom so it stays clear of the controls there.
            if (!activity.prefs.getBoolean("tip_shadows", false)) {
                val bottomAnchored = true
                showTipAt("tip_shadows", "bubble_c",
                    ((activity.mapView.width - bubbleWidth) /2),
                    activity.mapView.height - bubbleHeight - 200,
                    bottomAnchored)
            }
            return

        }

        if (activity.mapView.isMeasuring && dimVisible) {
            if (!activity.prefs.getBoolean("tip_measure", false)) {
                val bottomAnchored = true
                showTipAt("tip_measure", "bubble_c",
                    ((activity.mapView.width - bubbleWidth) /2),
                    activity.mapView.height - bubbleHeight - 10, bottomAnchored)
            }
            return

        }

        // Trackedit
        val editT = activity.mapView.trackToEdit
        if (editT != null && dimVisible) {
            if (!activity.prefs.getBoolean("tip_trackedit", false)) {
                val bottomAnchored = true
                showTipAt("tip_trackedit",
                    "bubble_c",
                    ((activity.mapView.width - bubbleWidth) /2),
                    activity.mapView.height - bubbleHeight - 10,
                    bottomAnchored)
            }
            return

        }


        // With the sheet closed, top is null, and every is-check below fails, so control falls to
        // the final else branch.
        var top: Fragment? = if (dimVisible) activity.supportFragmentManager.fragments.lastOrNull { it.isVisible }   else null  // we don't want to retrieve hidden fragments


        val offlineMapFragment = top is OfflineMapFragment

        if (offlineMapFragment) {
            if (!activity.prefs.getBoolean("tip_offline", false) ) {
                val bottomAnchored = true
                val y = 2
                showTipAt("tip_offline", "bubble_c",
                    ((activity.mapView.width - bubbleWidth) /2),
                    y.toFloat(),
                    bottomAnchored)
            }
            return
        }

        // Tips from here on respect the global opt-out; the ones above do not.
        if (activity.prefs.getBoolean("notips", false) ) return

        // Reused to receive screen coordinates from getLocationOnScreen.
        val pos = intArrayOf(0, 0)

        if (top is TrackListFragment) {

            if (!activity.prefs.getBoolean("tip_dragcontext", false)) {
                val vl = top.requireView()
                vl.getLocationOnScreen(pos)
                // Places the bubble just above the fragment's top edge, with 0 as the lowest
                // value. Example: top at 400, height 550, margin 40 gives -190, which is raised to
                // 0.
                var y = pos[1] - bubbleHeight - bubbleMargin
                if (y < 0) y = 0f
                showTip("tip_dragcontext", "bubble_d", (activity.mapView.width - bubbleWidth) / 2f, y)
            }


        } else if (top is TrackEditFragment) {

            if (!activity.prefs.getBoolean("tip_guide", false)) {
                val vl = top.requireView()
                vl.getLocationOnScreen(pos)
                var y = pos[1] - bubbleHeight
                if (y < 0) y = 0f
                showTip("tip_guide", "bubble_c", (activity.mapView.width - bubbleWidth) / 2f,  y)

            } else if  (activity.routeOverlay?.active == true && ! activity.prefs.getBoolean("tip_guide1", false)) {
                // Both routeOverlay and its layout are dereferenced with !!; the branch is reached
                // only when active is true.
                activity.routeOverlay!!.layout!!.getLocationOnScreen(pos)
                showTip("tip_guide1", "bubble_u", pos[0].toFloat(), activity.routeOverlay!!.layout!!.height.toFloat())
            } else if  (activity.routeOverlay?.active == true && ! activity.prefs.getBoolean("tip_drag", false)) {
                activity.routeOverlay!!.layout!!.getLocationOnScreen(pos)
                showTip("tip_drag", "bubble_u", pos[0].toFloat(), activity.routeOverlay!!.layout!!.height.toFloat())

            } else if (!activity.prefs.getBoolean("tip_pdf", false) && activity.bottomSheetBehavior.state == 3) {

                // Measured from the full display height, not the map height, so the bubble is 250
                // dp above the bottom of the screen.
                val y = Resources.getSystem().displayMetrics.heightPixels - GeoUtils.dpToPx(250f, activity)
                showTip("tip_pdf", "bubble_lr", (activity.mapView.width - bubbleWidth)/2f, y)
            }


        } else if (top is HtmlFragment) {
            if (!activity.prefs.getBoolean("tip_mapobject_settings", false)) {
                val vl = top.requireView()
                vl.getLocationOnScreen(pos)
                var y = pos[1] - bubbleHeight - 80
                if (y < 0) y = 0f
                val x = ((activity.mapView.width - bubbleWidth) / 2).toFloat()
                showTip("tip_mapobject_settings", "bubble_d", x, y)
            }

        } else if (top is MapInfoFragment) {
            if (!activity.prefs.getBoolean("tip_info", false)) {
                val vl = top.requireView()
                vl.getLocationOnScreen(pos)
                var y = pos[1] - bubbleHeight - bubbleMargin
                if (y < 0) y = 0f
                showTip("tip_info", "bubble_d", (activity.mapView.width - bubbleWidth) / 2f, y)
            }

        } else if (top is WaypointListFragment) {
            if (!activity.prefs.getBoolean("tip_dragcontext", false)) {
                val vl = top.requireView()
                vl.getLocationOnScreen(pos)
                var y = pos[1] - bubbleHeight - bubbleMargin
                if (y < 0) y = 0f
                showTip("tip_dragcontext", "bubble_d", (activity.mapView.width - bubbleWidth) / 2f, y)
            }

        } else if (top is WaypointFragment) {
            // no tip for this fragment

        } else if (offlineMapFragment) {

        } else if (top is SwissMapTypeFragment) {

        } else if (top is ContentFragment) {

        } else if (top is SearchFragment) {

            if (!activity.prefs.getBoolean("tip_search", false)) showTip("tip_search", "bubble_c", (activity.mapView.width - bubbleWidth - 10) / 2f,  2f)

        } else if (top is SearchFragment2) {

        } else if (top is RouteFragment) {

        } else if (top is SettingsFragment) {

        } else if (top is MapZoomFragment) {

        } else if (top is InfoWebFragment) {

        } else if (top is MapObjectsFragment) {

            if (!activity.prefs.getBoolean("tip_poi", false)) showTip("tip_poi", "bubble_c", ((activity.mapView.width - bubbleWidth) / 2),  2f)

        } else if (top is InfoFragment) {

        } else if (top is OverlayAlphaFragment) {

        } else if (top is LegendFragment) {

            if (!activity.prefs.getBoolean("tip_poi", false)) showTip("tip_poi", "bubble_c", ((activity.mapView.width - bubbleWidth) / 2),  2f)


        } else if (top is MapListFragment) {

            if (!activity.prefs.getBoolean("tip_show1", false)) {
                showTip("tip_show1", "bubble_c",
                    (activity.mapView.width - bubbleWidth) / 2f,
                    2f
                )
            } else if (!activity.prefs.getBoolean("tip_show2", false)) {
                showTip("tip_show2", "bubble_c",
                    (activity.mapView.width - bubbleWidth) / 2f,
                    2f
                )
            }


        } else if (top is ActionListFragment) {

            if (!activity.prefs.getBoolean("tip_actions", false)) showTip("tip_actions", "bubble_c", ((activity.mapView.width - bubbleWidth) / 2),  2f)

        } else {

            // A queued tip takes priority over the map-level tips below, even when the queued tip
            // is not actually shown.
            if (showNextPendingTip()) return
            if (dimVisible) return

            val coord = activity.mapView.center

            if (activity.drawerLayout.isDrawerOpen(activity.navigationView)) {
                if (!activity.prefs.getBoolean("tip_menu", false) ) {

                    // Marked as seen before the dialog is built, so it is never shown again even
                    // if building or showing it fails.
                    activity.prefs.edit().putBoolean("tip_menu", true).apply()

                    val builder = AlertDialog.Builder(activity, R.style.TipAlertDialogStyle)
                    builder.setMessage(activity.getString(R.string.TEXT_MENU_POPUP_MESSAGE))
                    builder.setPositiveButton( R.string.TEXT_OK) {dialog, _ ->
                        dialog.cancel()
                    }

                    builder.setNeutralButton(R.string.TEXT_LEARN_MORE) {dialog, _ ->
                        activity.startActivity(Intent(Intent.ACTION_VIEW, "https://youtu.be/2N91cUZSsFs".toUri()))
                        dialog.cancel()
                    }

                    val dialog = builder.create()

                    // Gravity is set to top-left and the window y offset to 140 dp, which places
                    // the popup near the open drawer.
                    dialog.window!!.setGravity(Gravity.TOP or Gravity.LEFT)
                    val params: WindowManager.LayoutParams = dialog.window!!.attributes
                    params.y = GeoUtils.dpToPx(140f, activity).toInt()

                    dialog.show()

                    // The message view and buttons exist only after show(), so the colors are
                    // applied afterwards.
                    val textView = dialog.findViewById<TextView>(android.R.id.message)
                    textView?.setTextColor(ColorResolver.resolveColor(activity,
                        R.color.com_ralsaria_maps_textcolor_default))

                    val p = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    val n = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                    val colorAccent = ColorResolver.resolveColor(activity, R.color.colorAccent)
                    p.setTextColor(colorAccent)
                    n.setTextColor(colorAccent)
                }

            } else if (abs(coord.x - 8.720758) < 0.0001 &&
                abs(coord.y - 47.239610) < 0.0001  &&
                // We are in the train at station Forch
                activity.mapView.tracks.isNotEmpty() &&
                activity.mapView.tracks[0].name.endsWith("-Forch") &&
                !activity.prefs.getBoolean("tip_staefa", false)) {

                // Triggered only when the map center is within 0.0001 of a fixed coordinate and
                // the first track's name has the matching suffix.
                showTip("tip_staefa", "bubble_c", (activity.mapView.width - bubbleWidth)/2f, (activity.mapView.height - bubbleHeight)/2f)


            } else if (!activity.prefs.getBoolean("tip_location", false)) {

                activity.locationButton.getLocationOnScreen(pos)
                // Puts the bubble's right edge one margin past the button's left edge and its
                // bottom one margin above the button. Example: button at 1000, 900 with width 600,
                // height 400, margin 40 gives x = 440 and y = 460.
                val x = pos[0] - bubbleWidth + bubbleMargin
                val y = pos[1] - bubbleHeight - bubbleMargin

                showTip("tip_location", "bubble_lr", x, y)

            } else if (!activity.prefs.getBoolean("tip_support", false)) {

                // If this view is not in the layout, findViewById returns null and the next call
                // throws.
                val supportButton = activity.findViewById<ImageButton>(R.id.flipSupportButton)

                supportButton.getLocationOnScreen(pos)
                val x = pos[0] - bubbleWidth + bubbleMargin
                val y = pos[1] - bubbleHeight - bubbleMargin

                showTip("tip_support", "bubble_lr", x, y)

            } else if (activity.isDatabaseOpen("ch_ways.db") && !activity.prefs.getBoolean("tip_waytypes", false)) {
                // Shown only once the database named here is open.
                showTip("tip_waytypes", "bubble_c",
                    (activity.mapView.width - bubbleWidth)/2f, (activity.mapView.height - bubbleHeight)/2f)



            }}

    }

    /**
     * Safe to call from any thread: the hide is posted to the UI thread, and nothing happens
     * unless a bubble is up.
     */
    fun hideTipSafely() {
        if (showing) activity.runOnUiThread { hideBubbleNow() }
    }

    /**
     * Only reached when showing is true, which requires showTipAt to have passed its null checks,
     * so bubbleLayout is set.
     */
    private fun hideBubbleNow() {
        showing = false
        bubbleLayout!!.visibility = View.GONE
    }

    /**
     * Adding a name that is already queued does nothing, so each tip is queued at most once.
     */
    fun enqueueTip(name: String) {
        if (!pendingTips.contains(name)) pendingTips.add(name)
    }

    /**
     * Clears "notips" and every seen flag with the "tip_" prefix. The power-save key does not have
     * that prefix, so it stays, and the in-memory powerSaveShown flag is not reset.
     */
    fun resetTips() {
        activity.prefs.edit().remove("notips").apply()
        for (e in activity.prefs.all) {
            if(e.key.startsWith("tip_")) activity.prefs.edit().remove(e.key).apply()
        }
    }

    /**
     * Does not hide a visible bubble; call hideTipSafely for that.
     */
    fun setSuppressed(value: Boolean) {
        suppressed = value
    }
}
