package com.ralsaria.smma

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.ralsaria.mapslibrary.AppStorage
import com.ralsaria.mapslibrary.DbDownloadEntry
import com.ralsaria.mapslibrary.DownloadManager
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.MapObjectList
import com.ralsaria.mapslibrary.MapView
import com.ralsaria.mapslibrary.SrtmElevation
import com.google.android.material.navigation.NavigationView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import panels.AboInfoDialog
import panels.PoiLayer
import panels.QueryPanel
import panels.SearchPanel
import panels.WeatherPanel
import purchases.Subscription
import tracks.Stats
import ui.DrawerFragment
import ui.OverlayView

class MainActivity : MapActivity(), DownloadManager.DownloadListener {
    private var overlayView: OverlayView? = null
    private var currentTab: Int = 0
    lateinit var addressLayer: MapObjectList
    private var poiLayer: PoiLayer? = null
    private var statusText: TextView? = null
    lateinit var titleText: TextView
    private var searchPanel: SearchPanel? = null
    private var menuButton: ImageButton? = null
    private var queryPanel: QueryPanel? = null
    private var weatherPanel: WeatherPanel? = null
    private var purchaseActive: Boolean = false
    private val requestCode: Int

    private fun checkNewsOnStartup() {
        val sharedPreferences = getSharedPreferences(getString(2131820978), 0)
        var undeterminedNewsEnabled = false
        val currentProfile = prefs.getString("currentProfile", "none")
        val newsEnabled = sharedPreferences.getBoolean(getString(2131820978), true)
        val appStarts = prefs.getInt("appStarts", 0)
        val online = DownloadManager.getNetworkType(this) != DownloadManager.NetworkType.NONE
        val wifi = DownloadManager.getNetworkType(this) == DownloadManager.NetworkType.WIFI
        // Once a real profile is chosen, the undetermined-profile news flag is stored as false for
        // good.
        if (currentProfile != "none" && currentProfile != "Undeterminded") {
            val editor = sharedPreferences.edit()
            editor.putBoolean(getString(2131820979), false)
            editor.apply()
        } else {
            undeterminedNewsEnabled = sharedPreferences.getBoolean(getString(2131820979), true)
        }
        // On mobile data the news are only shown after a few app starts
        if ((newsEnabled || undeterminedNewsEnabled) && (wifi || online && appStarts > 3)) {
            Stats.logNewsShown(this)
            showNews()
        }
        // Posting to the view queue runs finishStartup after the current UI work, including any
        // news shown.
        findViewById<NavigationView>(2131231212).post { finishStartup() }
    }

    private fun refreshLayersOnUiThread() {
        runOnUiThread { refreshLayers() }
    }

    private fun toggleSnowDepth() {
        if (!DownloadManager.isOnline()) {
            val messageBar = DownloadManager.mapView.messageBar
            val text = getString(2131820925)
            messageBar.show("noInternet", 990, text)
            DownloadManager.mapView.messageBar.hideDelayed("noInternet", 3000L)
            return
        }
        // The online check comes before the subscription check, so offline users see the
        // no-internet bar rather than the subscription dialog.
        if (!Subscription.isSubscribed(prefs)) {
            val dialog = AboInfoDialog()
            dialog.setInfoKey("aboinfoweather")
            dialog.setMessageRes(2131820850)
            showFragment(dialog)
            return
        }
        // Null polygons mean snow depth is off. The polygon type is set before updateSnowData so
        // the fetch knows what to load.
        if (mapView.mapBuffer?.polygons == null) {
            mapView.mapBuffer?.polygonType = "snowdepth"
            val messageBar = mapView.messageBar
            val text = mapView.context.getString(2131821075)
            messageBar.show("snowHeight", 850, text)
            mapView.messageBar.setOnClose("snowHeight") { mapView.disableSnowDepth() }
            val title = mapView.context.getString(2131821075)
            mapView.messageBar.setDetails("snowHeight", title, "<0.1cm")
            mapView.updateSnowData()
        } else {
            mapView.disableSnowDepth()
        }
    }

    private fun refreshLayers() {
        for (layer in mapObjects) {
            layer.refresh()
        }
        // poiLayer is not part of mapObjects, so it is refreshed separately.
        val poiLayer = poiLayer
        if (poiLayer != null) {
            poiLayer.refresh()
        }
    }

    private fun onPurchasesQueried(billingResult: BillingResult, purchaseList: List<Purchase>) {
        for (purchase in purchaseList) {
            // Each purchase is handled on its own IO coroutine. The reset below does not wait for
            // them.
            CoroutineScope(Dispatchers.IO).launch { handlePurchase(purchase) }
        }
        // When no purchase lists the yearly product id, the active flag and "lastPurchasedOK" are
        // cleared.
        if (purchaseList.none { it.c().contains("com.example.swisspromap.yearly_a") }) {
            purchaseActive = false
            prefs.edit().remove("lastPurchasedOK").apply()
        }
    }

    private fun onUndoDialogClick(undoDropped: Boolean, dialog: DialogInterface, which: Int) {
        var choice = which
        // When the undo history was dropped, the user's choice is ignored and the edits are
        // discarded.
        if (undoDropped) {
            choice = 1
        }
        if (choice != 0) {
            if (choice == 1) {
                discardTrackChanges()
            }
        } else {
            if (mapView.undoTrack!!.size < 1) {
                return
            }
            val undoTrack = mapView.undoTrack!!
            val lastPoints = undoTrack.removeAt(mapView.undoTrack!!.lastIndex)
            val trackToEdit = mapView.trackToEdit!!
            // Each point gets a new PointF, so later edits to the track do not move points held in
            // the undo history.
            trackToEdit.trackPoints = lastPoints.map { it.copy(point = PointF(it.point.x, it.point.y)) }.toMutableList()
            // The selections may refer to points that were just replaced, so they are cleared.
            mapView.selectedTPColored = null
            mapView.selectedTPClicked = null
            // The first point always has to start a segment, and a restored list may lack that
            // flag.
            if (!mapView.trackToEdit!!.trackPoints[0].newSegment) {
                mapView.trackToEdit!!.trackPoints[0].newSegment = true
            }
            mapView.mapBuffer?.invalidate()
            mapView.showEditTrackLength(trackType = "manualTrack")
        }
    }

    private fun toggleAltitudeColoring() {
        val altitudeColoring = mapView.mapBuffer?.altitudeColoring
        // A value below 10000 counts as coloring being on, so this call turns it off. A value of
        // 10000 or more starts coloring with the stored altitude.
        if (altitudeColoring!! < 10000) {
            mapView.stopAltitudeColoring()
        } else {
            // A nonzero computeSunDate means sun computation is running, and it is stopped before
            // altitude coloring starts.
            if (mapView.mapBuffer!!.computeSunDate != 0L) {
                disableSunCompute()
            }
            val altitude = prefs.getInt("altitudeColoring", 500)
            // Negative values colour everything below the altitude
            val prefix = if (altitude < 0) "< " else "> "
            SrtmElevation.prepare(true)
            mapView.mapBuffer?.altitudeColoring = altitude
            mapView.redrawMapBuffer()
            // Negative altitudes colour everything below the absolute value, so -500 shows as "<
            // 500" and 500 shows as "> 500".
            mapView.messageBar.show("altitude", 700, prefix + Math.abs(altitude) + " " + getString(2131820917))
            mapView.messageBar.setOnClose("altitude") { mapView.stopAltitudeColoring() }
            mapView.messageBar.setOnTap("altitude") {
                val view = View.inflate(this, 2131427399, null)
                val text = view.findViewById<EditText>(2131231485)
                val unit = ContextCompat.getString(this, 2131820917)
                val current = prefs.getInt("altitudeColoring", 500)
                text.inputType = 2
                // Four digits cap the entry at 9999, which stays below the 10000 value that marks
                // coloring as off.
                text.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(4))
                text.requestFocus()
                // The field always holds the absolute value. Whether it is above or below is
                // chosen by the button pressed.
                text.setText(current.toString().removePrefix("-"))
                text.setSelection(text.text.length)
                val dialog = androidx.appcompat.app.AlertDialog.Builder(this, 2131886369)
                    .setTitle(2131820591)
                    .setView(view)
                    .setMessage(2131820671)
                    .setPositiveButton(2131820672) { _, _ ->
                        val input = text.text.toString()
                        // An empty entry leaves the stored altitude and the overlay unchanged.
                        if (input.length == 0) {
                            return@setPositiveButton
                        }
                        val parsed = Integer.parseInt(input)
                        val editor = prefs.edit()
                        editor.putInt("altitudeColoring", parsed)
                        editor.apply()
                        mapView.messageBar.setText("altitude", "> " + Math.abs(Integer.parseInt(input)) + " " + unit)
                        mapView.mapBuffer!!.altitudeColoring = Integer.parseInt(input)
                        // Both overlays are cleared so tiles coloured for the old altitude are not
                        // reused.
                        mapView.mapBuffer!!.altitudeOverlay.clear()
                        mapView.mapBuffer!!.temporaryAltitudeOverlay.clear()
                        mapView.redrawMapBuffer()
                    }
                    .setNegativeButton(2131820673) { _, _ ->
                        val input = text.text.toString()
                        if (input.length == 0) {
                            return@setNegativeButton
                        }
                        // Prefixing "-" stores a below-threshold altitude, so "1200" is stored as
                        // -1200.
                        val negative = "-" + input
                        val parsed = Integer.parseInt(negative)
                        val editor = prefs.edit()
                        editor.putInt("altitudeColoring", parsed)
                        editor.apply()
                        mapView.messageBar.setText("altitude", "< " + Math.abs(Integer.parseInt(negative)) + " " + unit)
                        mapView.mapBuffer!!.altitudeColoring = Integer.parseInt(negative)
                        mapView.mapBuffer!!.altitudeOverlay.clear()
                        mapView.mapBuffer!!.temporaryAltitudeOverlay.clear()
                        mapView.redrawMapBuffer()
                    }
                    .setNeutralButton(2131820657) { _, _ -> }
                    .show()
                val color = ContextCompat.getColor(this, 2131034141)
                // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE.
                dialog.getButton(-1).setTextColor(color)
                dialog.getButton(-2).setTextColor(color)
            }
            Stats.increment("numAltitudeColoring", this)
        }
    }

    private fun showDbDownloadDialog(entry: DbDownloadEntry) {
        // A message supplied by the entry replaces the default size text.
        var message = getString(2131820736) + " " + entry.size
        val msg = entry.msg
        if (msg != null) {
            message = msg
        }
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        builder.setTitle(entry.title)
        builder.setPositiveButton(2131820733) { dialog, which -> addDatabase(entry) }
        builder.setNeutralButton(2131820657) { dialog, which -> dialog.cancel() }
        builder.setNegativeButton(2131820729) { dialog, which -> declineDatabase(entry) }
        // The dialog is not cancelable, so it closes only through one of its three buttons.
        builder.setCancelable(false)
        val dialog = builder.create()
        val positiveColor = ContextCompat.getColor(this, 2131034141)
        val otherColor = ContextCompat.getColor(this, 2131034144)
        dialog.show()
        dialog.getButton(-1).setTextColor(positiveColor)
        dialog.getButton(-3).setTextColor(otherColor)
        dialog.getButton(-2).setTextColor(otherColor)
        mapView.additionalPoisDialogSession.add(entry.db)
    }

    private fun onDrawerNewsClick(view: View) {
        drawerLayout.d(8388611)
        Stats.logNewsShown(this)
        showNews()
    }

    private fun addDatabase(entry: DbDownloadEntry) {
        mapView.additionalPoisMutableSet("add", entry.db)
        val layer = MapObjectList(this, entry.db, entry.title, "")
        layer.setIcon(2131165455)
        layer.setVisible(true)
        mapObjects.add(layer)
        reloadMapObjects()
        Log.d("OSM", "refresh DB")
    }

    private fun onDrawerNewsIconClick(view: View) {
        drawerLayout.d(8388611)
        Stats.logNewsShown(this)
        showNews()
    }

    private fun onDrawerNewsTextClick(view: View) {
        drawerLayout.d(8388611)
        Stats.logNewsShown(this)
        showNews()
    }

    private fun declineDatabase(entry: DbDownloadEntry) {
        val editor = prefs.edit()
        // The decline is stored per database, with the key built from the prefix plus entry.db.
        editor.putBoolean(getString(2131820964) + entry.db, false)
        editor.apply()
    }

    private fun onDrawerInfoClick(view: View) {
        drawerLayout.d(8388611)
        showFragment(DrawerFragment())
    }

    override fun onMapLoaded() {
        // Follow-up work starts 500 ms after the map reports it has loaded.
        Handler(Looper.getMainLooper()).postDelayed({ afterMapLoaded() }, 500L)
    }

    /**
     * Returns true only when the layer is opened by this call. It returns false when the layer is
     * already loaded or fails to open.
     */
    fun loadAddressLayer(): Boolean {
        // The isInitialized check avoids reading the lateinit field before its first assignment.
        if (::addressLayer.isInitialized && addressLayer.isLoaded()) {
            return false
        }
        addressLayer = MapObjectList(this, "ch_alladdresses.db", getString(2131820544), "")
        val layer = addressLayer
        val path = AppStorage.getDataPath(this)
        if (layer.open(mapView, MapView.Projection.MERCATOR, path!!)) {
            return true
        }
        return false
    }

    override fun hideQueryPanel() {
        val queryPanel = queryPanel
        if (queryPanel != null) {
            queryPanel.setActive(false)
            val view = this.queryPanel?.getView()
            if (view != null) {
                // 8 is View.GONE, so the hidden panel takes no layout space.
                view.visibility = 8
            }
        }
    }

    /**
     * Creates the panel on first use. Returns 2 when it is expanded and 1 otherwise.
     */
    override fun getQueryPanelMode(): Int {
        if (queryPanel == null) {
            queryPanel = QueryPanel(this)
        }
        return if (queryPanel?.isExpanded() == true) 2 else 1
    }

    override fun refreshWeatherPanel() {
        weatherPanel?.refresh()
    }

    override fun showObjectList(
        stringList: List<String>,
        objectList: List<Any>,
        imageList: List<Any>,
        index: Int,
        urlLinks: List<String>,
    ) {
        showTouchObjectList(stringList, objectList, imageList, index, urlLinks)
    }
}
