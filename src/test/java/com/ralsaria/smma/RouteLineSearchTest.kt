package com.ralsaria.smma

import android.graphics.PointF
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The "searchSM" action's route line search, a route's details and its track link. */
@RunWith(RobolectricTestRunner::class)
class RouteLineSearchTest {
    @get:Rule val app = AppRun()

    /** The news panel, switched off in the settings, does not cover the panels opened here. */
    @org.junit.Before
    fun noNews() = app.newsOff()

    @Test
    fun routeLineSearchOpensRouteAndItsTrackLinkSavesTrack() {
        val activity = app.start()
        // the route lines layer, once shown, is downloaded; then "searchSM" is offered
        val routes = activity.mapObjects.last { it.dbName == "chm_" + activity.getString(R.string.smName) + ".db" }
        routes.showObjects = true
        activity.updateMapObjects()
        assertTrue(app.idleUntil(10000) { routes.database != null && activity.mapView.mapObjectsList.containsValue(routes) })
        val searchSM = activity.actionButtons.first { it.name == "searchSM" }
        assertTrue(searchSM.showInSettings())
        // the action list's row of "searchSM" opens the route search over the map
        val bar = activity.findViewById<android.view.ViewGroup>(R.id.mapact_action_buttons)
        bar.getChildAt(bar.childCount - 1).findViewById<View>(R.id.menu_button).performClick()
        app.idleUntil { activity.currentFragment?.view?.findViewById<RecyclerView>(R.id.action_list) != null }
        val actions = activity.currentFragment!!.view!!.findViewById<RecyclerView>(R.id.action_list)
        app.layOut(actions)
        actions.findViewHolderForAdapterPosition(activity.actionButtons.indexOf(searchSM))!!.itemView.performClick()
        app.idleUntil { activity.supportFragmentManager.fragments.any { it is app.search.SearchFragment2 && it.view != null } }
        val search = activity.supportFragmentManager.fragments.first { it is app.search.SearchFragment2 } as app.search.SearchFragment2
        val list = search.view!!.findViewById<RecyclerView>(R.id.routeListView)
        search.view!!.findViewById<android.widget.EditText>(R.id.editText).setText("Luz")
        assertTrue(app.idleUntil { list.adapter!!.itemCount == 1 })
        app.layOut(list)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Bern – Luzern – Zürich", row.findViewById<android.widget.TextView>(R.id.t1TextView).text.toString())
        row.performClick()
        assertTrue(app.idleUntil { (activity.currentFragment as? app.search.RouteFragment)?.view != null })
        val detail = activity.currentFragment as app.search.RouteFragment
        assertEquals("Bern – Luzern – Zürich", detail.view!!.findViewById<android.widget.TextView>(R.id.title).text.toString())
        assertEquals(PointF(7.4474f, 46.9480f), activity.mapView.center)
        // its "→ Track" link saves the route's line as a track and opens it in the editor
        val web = org.robolectric.Shadows.shadowOf(detail.webView)
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("track://"))
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(detail.webView, "track://xxx"))
        app.idle()
        assertTrue(activity.currentFragment is app.ui.TrackEditFragment)
        val track = activity.mapView.tracks[0]
        assertEquals("Track \"Bern – Luzern – Zürich\"", track.name)
        assertEquals(3, track.trackPoints.size)
        assertTrue(activity.mapDAO.getTracks().any { it.name == track.name && it.id > 0 })
    }
}
