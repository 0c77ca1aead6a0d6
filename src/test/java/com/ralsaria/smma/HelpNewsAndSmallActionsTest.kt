/*
 * Drives the started app under Robolectric to check help, the server message, news, first-start
 * demo data, drawer pages and small actions from the action list, with the AppRun rule providing
 * the stub server, start-up and idling. Tests start the activity, click a view, idle the main
 * looper, then read results from the shadowed activity's started intents, the latest dialog, the
 * fragment manager, preferences or the WebView's last loaded HTML. The private helpers at the end
 * serve both classes: started and chooser unwrap launched intents, shownPage waits for a page
 * fragment, runAction clicks a row of the action list, and firstOf searches a view tree.
 */
package com.ralsaria.smma

import android.content.Intent
import android.content.IntentFilter
import android.content.ComponentName
import android.net.Uri
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.data.TrackDatabase
import app.search.InfoWebFragment
import app.ui.MapInfoFragment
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
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Help, tips, messages, news and pages from the started app, and the layouts of the drawer's fragments. */
@RunWith(RobolectricTestRunner::class)
class HelpAndNewsTest {
    @get:Rule val app = AppRun()

    @Test
    fun helpListSharesManualOpensFaqAndMailsSupport() {
        val activity = app.start()
        activity.findViewById<View>(R.id.drawer_row_help).performClick()
        app.idle()
        val dialog = ShadowDialog.getLatestDialog()
        // The list is found by searching the dialog window's view tree; four rows are expected,
        // and rows 0, 1 and 3 are exercised below.
        val list = firstOf(dialog.window!!.decorView, ListView::class.java) as ListView
        assertEquals(4, list.adapter.count)

        list.performItemClick(null, 0, 0)
        // Row 0 shares the manual: the started intent is a chooser, and the intent it wraps
        // carries a PDF stream URI under the app's FileProvider authority.
        val share = chooser<Intent>(started(activity))
        assertEquals("application/pdf", share.type)
        @Suppress("DEPRECATION") val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.ralsaria.smma.provider", uri.authority)
        // The shared manual is a copy in the documents folder of the external files dir, and it
        // must begin with the PDF header.
        val copy = File(activity.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS), "Bedienungsanleitung-Android-en.pdf")
        assertTrue(copy.readText().startsWith("%PDF"))

        list.performItemClick(null, 1, 1)
        val faq = started(activity)
        assertEquals(Intent.ACTION_VIEW, faq.action)
        assertTrue(faq.dataString!!.startsWith("https://"))

        // Row 3 opens a mail chooser whose wrapped send intent has a selector with a mailto data
        // URI.
        list.performItemClick(null, 3, 3)
        val mail = chooser<Intent>(started(activity))
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("mailto", mail.selector!!.data!!.scheme)
        assertEquals("map_support@mapapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        // The body carries the app version; the check mark character stands for a subscription and
        // must be absent in this unpaid run.
        val text = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        // unpaid here: no subscription mark before the version
        assertTrue(text, text.contains("Version: 7.9.1"))
        assertFalse(text.contains("\u2713"))
    }

    @Test
    fun serverMessageShownOnceAtStartAndNotAgainFromDrawerNews() {
        val activity = app.start()
        // Start-up has to fetch the stub server's message before it opens as an InfoWebFragment
        // titled "Test server", hence the longer wait.
        assertTrue(app.idleUntil(8000) {
            activity.supportFragmentManager.fragments.any { (it as? InfoWebFragment)?.fixedTitle == "Test server" }
        })
        val message = activity.supportFragmentManager.fragments.first { (it as? InfoWebFragment)?.fixedTitle == "Test server" }
        // With a default of true, this check passes only once the key has been written as false.
        assertFalse(activity.prefs.getBoolean("com.ralsaria.smma.onlineMessageShown.1", true))
        // The count is read before the drawer news tap, so the later comparison proves the tap
        // loaded news.
        val counted = activity.prefs.getInt("numNews", 0)

        activity.findViewById<View>(R.id.drawer_news_text).performClick()
        app.idleUntil { activity.prefs.getInt("numNews", 0) > counted }
        // The extra idle gives a second message time to appear; the same first InfoWebFragment
        // instance afterwards shows the message was not opened again.
        app.idle(1500)
        assertTrue(activity.prefs.getInt("numNews", 0) > counted)
        assertSame(message, activity.supportFragmentManager.fragments.first { it is InfoWebFragment })
    }

    @Test
    fun firstStartLoadsDemoTrackAndWaypoints() {
        val activity = app.start()
        // First-start demo data is stored in the background, so the test waits for a track whose
        // name starts with "Staefa" before checking the map and the waypoints.
        assertTrue(app.idleUntil { TrackDatabase.getTracks().any { it.name.startsWith("Staefa") } })
        assertTrue(activity.mapView.tracks.any { it.name.startsWith("Staefa") })
        val names = TrackDatabase.getWaypoints().map { it.name }
        assertTrue(names.toString(), names.containsAll(listOf("Bundeshaus", "Mittelpunkt der Schweiz")))
    }

    @Test
    fun newsSwitchedOffWithAProfileChosenLoadsNoMessages() {
        // Preferences are written before start so that start-up reads them: news off, and a
        // profile chosen.
        val app0 = RuntimeEnvironment.getApplication()
        app0.getSharedPreferences("pref_news", 0).edit().putBoolean("pref_news", false).commit()
        app0.getSharedPreferences("com.ralsaria.smma_preferences", 0).edit().putString("currentProfile", "hike").commit()
        val activity = app.start()
        // A fixed idle gives start-up time to fetch news; a zero count and no titled
        // InfoWebFragment show that none was loaded.
        app.idle(3000)
        assertEquals(0, activity.prefs.getInt("numNews", 0))
        assertTrue(activity.supportFragmentManager.fragments.none { (it as? InfoWebFragment)?.fixedTitle != null })
        // choosing a profile stops the news meant for users without one
        assertFalse(app0.getSharedPreferences("pref_news", 0).getBoolean("pref_news_undetermined", true))
    }

    @Test
    fun drawerPagesShowAboutAndUnpaidSubscriptionTexts() {
        val activity = app.start()
        activity.findViewById<View>(R.id.drawer_row_subscription).performClick()
        var page = app.shownPage(activity)
        assertEquals("aboinfo", page.directory)
        // first start: the trial runs, so the trial text heads the page, its placeholders filled in
        val free = asset(activity, "html/aboinfo/free_en.html")
        assertTrue(pageHtml(page).startsWith(free.substringBefore("$")))
        assertFalse(pageHtml(page).contains("\$expiration\$"))

        for ((row, dir) in listOf(R.id.drawer_row_weather to "aboinfoweather", R.id.drawer_row_about to "about")) {
            activity.findViewById<View>(row).performClick()
            // Applying pending transactions at once lets shownPage see the newly opened page
            // rather than the previous one.
            activity.supportFragmentManager.executePendingTransactions()
            page = app.shownPage(activity)
            assertEquals(dir, page.directory)
            // Here the trimmed head of the asset only has to occur in the page, not start it.
            assertTrue(dir, pageHtml(page).contains(asset(activity, "html/$dir/en.html").substringBefore("$").trim()))
        }
    }

    /** Each drawer row's fragment inflates its layout in the app and its lists bind their row layouts. */
    @Test
    fun drawerFragmentsInflateTheirLayoutsAndRows() {
        val activity = app.start()
        for (row in listOf(R.id.drawer_row_map_type, R.id.drawer_row_offline_maps, R.id.drawer_row_tracks,
                R.id.drawer_row_waypoints, R.id.drawer_row_search, R.id.drawer_row_share, R.id.drawer_row_settings)) {
            val before = activity.currentFragment
            activity.findViewById<View>(row).performClick()
            val name = activity.resources.getResourceEntryName(row)
            // Identity against the previous fragment catches a click that replaced nothing; a view
            // is required so its layout can be measured.
            assertTrue(name, app.idleUntil { activity.currentFragment !== before && activity.currentFragment?.view != null })
            val root = activity.currentFragment!!.requireView()
            // Measuring and laying out the root makes its RecyclerViews create and bind their
            // visible rows, so childCount counts bound rows.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
            root.layout(0, 0, 1080, root.measuredHeight)
            // Finds the first RecyclerView with items, then searches its first row for a nested
            // list with items, so lists inside rows are checked too; the loop ends when none is
            // found.
            var list = firstOf(root, RecyclerView::class.java) { (it as RecyclerView).adapter?.itemCount ?: 0 > 0 } as RecyclerView?
            while (list != null) {
                assertTrue(name, list.childCount > 0)
                list = firstOf(list.getChildAt(0), RecyclerView::class.java) { (it as RecyclerView).adapter?.itemCount ?: 0 > 0 } as RecyclerView?
            }
        }
    }
}

/** The small actions from the action list that the menu button opens. */
@RunWith(RobolectricTestRunner::class)
class SmallActionsTest {
    @get:Rule val app = AppRun()

    @Test
    fun outdoorModeTogglesPinAndPositionInfo() {
        val activity = app.start()
        val pin = activity.findViewById<View>(R.id.mapCenterPin)
        val outdoorButton = activity.findViewById<View>(R.id.toggle_outdoor_info)
        // Before the action the outdoor button is invisible; running it shows the button and the
        // centre pin and opens MapInfoFragment.
        assertEquals(View.INVISIBLE, outdoorButton.visibility)
        app.runAction(activity, "outdoor")
        assertEquals(View.VISIBLE, pin.visibility)
        assertEquals(View.VISIBLE, outdoorButton.visibility)
        assertTrue(activity.currentFragment is MapInfoFragment)
        // the outdoor button on the map leaves the mode again
        outdoorButton.performClick()
        app.idle()
        // Leaving the mode hides the pin as GONE but the button as INVISIBLE.
        assertEquals(View.GONE, pin.visibility)
        assertEquals(View.INVISIBLE, outdoorButton.visibility)
    }

    @Test
    fun peakFinderOpensAtMapCentreOrExplainsMissingApp() {
        val activity = app.start()
        // With no activity that handles the scheme, the action shows a dialog with the
        // not-installed text and starts nothing.
        app.runAction(activity, "peakFinder")
        val missing = ShadowDialog.getLatestDialog()
        val message = firstOf(missing.window!!.decorView, TextView::class.java) { (it as TextView).text.toString() == activity.getString(R.string.peakfinderApp404) }
        assertNotNull(message)
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        // Registering an activity with a VIEW filter for the scheme lets the package manager
        // resolve the intent, so the second run starts it.
        val pm = shadowOf(activity.packageManager)
        val peakFinder = ComponentName("org.peakfinder.area.alps", "org.peakfinder.Main")
        pm.addActivityIfNotPresent(peakFinder)
        pm.addIntentFilterForActivity(peakFinder, IntentFilter(Intent.ACTION_VIEW).apply {
            addDataScheme("peakfinder"); addCategory(Intent.CATEGORY_DEFAULT) })
        app.runAction(activity, "peakFinder")
        val open = started(activity)
        val centre = activity.mapView.center
        assertEquals("peakfinder", open.data!!.scheme)
        // The map centre keeps longitude in x and latitude in y, so y must appear as lat and x as
        // lng, each compared as the Float's text.
        assertEquals(centre.y.toString(), open.data!!.getQueryParameter("lat"))
        assertEquals(centre.x.toString(), open.data!!.getQueryParameter("lng"))
    }

    @Test
    fun skiTourPageAndImportTip() {
        val activity = app.start()
        // first = true picks the first entry of this name, which opens the page; the last entry of
        // the name is the import tip.
        app.runAction(activity, "skiTourPlanning", first = true)
        val page = app.shownPage(activity)
        assertEquals("skitourenguru", page.directory)
        assertTrue(pageHtml(page).contains(asset(activity, "html/skitourenguru/en.html").substringBefore("$").trim()))

        // tips show only with night mode switched off; the import tip is the second "skiTourPlanning" entry
        activity.prefs.edit().putBoolean(activity.getString(R.string.prefKeyNightMode), false).apply()
        // Waits for the tip manager and then idles, so that it exists before the tip's action
        // runs.
        app.idleUntil { activity.tipManager != null }
        app.idle(1500)
        app.runAction(activity, "skiTourPlanning")
        app.idle(800)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bubbleLayout).visibility)
        assertEquals(activity.getString(R.string.tip_import), activity.findViewById<TextView>(R.id.messageView).text.toString())
        // Showing the tip records its key as true in the preferences.
        assertTrue(activity.prefs.getBoolean("tip_import", false))
    }
}

/**
 * Each call takes the next intent from the shadow's queue of started activities.
 */
private fun started(activity: MainActivity): Intent = shadowOf(activity).nextStartedActivity

private fun <T> chooser(intent: Intent): Intent {
    // Asserts the intent is a chooser and returns the intent it wraps.
    assertEquals(Intent.ACTION_CHOOSER, intent.action)
    @Suppress("DEPRECATION") return intent.getParcelableExtra(Intent.EXTRA_INTENT)!!
}

private fun AppRun.shownPage(activity: MainActivity): InfoWebFragment {
    // Waits up to the default five seconds; if no InfoWebFragment with a view appears, the cast
    // below throws.
    idleUntil { (activity.currentFragment as? InfoWebFragment)?.view != null }
    return activity.currentFragment as InfoWebFragment
}

/**
 * The HTML last handed to loadDataWithBaseURL on the page's WebView shadow.
 */
private fun pageHtml(page: InfoWebFragment) = shadowOf(page.webView).lastLoadDataWithBaseURL.data

/**
 * Reads an app asset as text, against which the shown page HTML is compared.
 */
private fun asset(activity: MainActivity, path: String) = activity.assets.open(path).bufferedReader().readText()

/** Runs the action named [name] from the action list that the menu button opens (the last one of that name). */
private fun AppRun.runAction(activity: MainActivity, name: String, first: Boolean = false) {
    val bar = activity.findViewById<android.view.ViewGroup>(R.id.mapact_action_buttons)
    // The last child of the action button bar holds the menu button that opens the action list.
    bar.getChildAt(bar.childCount - 1).findViewById<View>(R.id.menu_button).performClick()
    activity.supportFragmentManager.executePendingTransactions()
    assertTrue(idleUntil { activity.currentFragment is app.ui.ActionListFragment && activity.currentFragment!!.view != null })
    val list = activity.currentFragment!!.requireView().findViewById<RecyclerView>(R.id.action_list)
    // A tall exact layout binds rows far down the list, so the view holder for the wanted position
    // can be found.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 8000)
    // Adapter positions are taken as indices of activity.actionButtons; by default the last entry
    // with the name is used.
    val position = if (first) activity.actionButtons.indexOfFirst { it.name == name } else activity.actionButtons.indexOfLast { it.name == name }
    list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    idle()
}

/**
 * Pre-order depth-first search: the view itself if it has the type and passes the test, else the
 * first match among its children in order, else null.
 */
private fun firstOf(view: View, type: Class<*>, test: (View) -> Boolean = { true }): View? {
    if (type.isInstance(view) && test(view)) return view
    if (view is android.view.ViewGroup) for (i in 0 until view.childCount) firstOf(view.getChildAt(i), type, test)?.let { return it }
    return null
}
