package com.ralsaria.smma

import E2.H_2
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentContainerView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import billing.PurchaseTokenParams
import app.data.Trackpoint
import app.search.ImageListAdapter
import app.search.InfoWebFragment
import app.search.OverlayAlphaFragment
import app.search.TipController
import app.ui.TouchObjectListAdapter
import com.android.billingclient.api.Purchase
import com.ralsaria.mapslibrary.DownloadManager
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.LineObject
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.MapObjectList
import com.ralsaria.mapslibrary.StorageManager
import com.ralsaria.mapslibrary.logDebug
import com.ralsaria.mapslibrary.logError
import com.ralsaria.mapslibrary.logWarning
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL
import java.net.URLConnection
import java.util.Calendar

class MainActivity : MapActivity(), DownloadManager.DownloadListener {
    lateinit var mapTypes: List<Any>
    private var adapter: TouchObjectListAdapter? = null
    private var detailTextView: TextView? = null
    private lateinit var overlaySettingsContainer: FragmentContainerView
    private lateinit var overlaySettingsView: OverlayAlphaFragment
    private lateinit var overlayButton: ImageButton
    var tipManager: TipController? = null
    private var subscriptionActive: Boolean = false
    private var busy: Boolean = false
    private var mapUpdateDone: Boolean = false
    private var lastCheckTime = System.currentTimeMillis()
    val handler = Handler(Looper.getMainLooper())
    private var lastActionTime = 0L

    private fun onTipsDialogCancelled(activity: MainActivity, dialog: DialogInterface, which: Int) {
        activity.tipManager?.suppressed = false
        dialog.cancel()
    }

    private suspend fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            for (productId in purchase.products) {
                if (productId == "com.mapvendor.swisspromap.yearly_a") {
                    logError(this, PurchaseLog(purchase))
                    subscriptionActive = true
                    prefs.edit().putLong("lastPurchasedOK", System.currentTimeMillis()).apply()
                    logError(this, PurchaseRestoreLog())
                    val aboView = findViewById<TextView>(R.id.textAbo)
                    if (aboView != null) {
                        aboTextView = aboView
                        aboTextView.text = getSubscriptionStatus()
                    }
                    if (!purchase.isAcknowledged) {
                        val acknowledgePurchaseParams =
                            PurchaseTokenParams.builder()
                                .setPurchaseToken(purchase.purchaseToken)
                        val billingResult = withContext(Dispatchers.IO) {
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams.build())
                        }
                        logWarning(this, PurchaseResponseLog(billingResult))
                    }
                }
                if (productId == "com.mapvendor.swisspromap.weather.y_a") {
                    prefs.edit().putLong("weatherCalibration", System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 14)).apply()
                    prefs.edit().putBoolean("hasOrHadWeatherSubscription", true).apply()
                    val weatherView = findViewById<TextView>(R.id.textAboWeather)
                    if (weatherView != null) {
                        aboTextViewWeather = weatherView
                        aboTextViewWeather.text = getWeatherStatusText(aboTextViewWeather)
                    }
                    if (!purchase.isAcknowledged) {
                        val acknowledgePurchaseParams =
                            PurchaseTokenParams.builder()
                                .setPurchaseToken(purchase.purchaseToken)
                        val billingResult = withContext(Dispatchers.IO) {
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams.build())
                        }
                        logWarning(this, AcknowledgeResponseLog(billingResult))
                    }
                }
            }
        } else {
            for (productId in purchase.products) {

                if (productId == "com.mapvendor.swisspromap.yearly_a") {
                    prefs.edit().remove("lastPurchasedOK").apply()
                    subscriptionActive = false
                }
                if (productId == "com.mapvendor.swisspromap.weather.y_a") {
                    val hasOrHadWeather = prefs.getBoolean("hasOrHadWeatherSubscription", false)
                    val ecmwfActivated = prefs.getBoolean("ECMWFactivated", false)
                    if (hasOrHadWeather && !ecmwfActivated) {
                        prefs.edit().putLong("weatherCalibration", System.currentTimeMillis() - 1000).apply() // expires immediately
                    }
                }
            }
        }
    }

    private fun clearInfoDialog(activity: MainActivity, di: DialogInterface) {
        activity.adapter = null
    }

    private fun fetchUrl(urlString: String, activity: MainActivity, text: String) {
        try {
            val url = URL(urlString)
            val connection = url.openConnection()
            connection.connect()
            val fipStream = connection.getInputStream()
            logDebug(activity, RedirectedUrlLog(connection))
            fipStream.close()
            activity.runOnUiThread {
                onFetchFinished(activity, connection)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            activity.showOpenLinkDialog(text)
        }

    }

    private fun onFetchFinished(activity: MainActivity, connection: URLConnection) {
        val redirectedUrl = connection.getURL().toString()
        activity.handleMapUri(redirectedUrl)
    }

    private fun scheduleTipRefresh(activity: MainActivity) {
        activity.runOnUiThread {  refreshTips(activity) }
    }

    private fun refreshTips(activity: MainActivity) {
        activity.tipManager?.showContextualTip()
    }

    private fun clearPreferenceFlag() {
        val prefs = getSharedPreferences(getString(R.string.my_preferences), Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putBoolean(getString(R.string.my_preferences), false) // second value always false
        editor.apply()
    }

    private fun showListDialog(
        labels: List<String>,
        objectList: List<Any>,
        images: List<String>,
        type: Int,
        urlList: List<String>
    ) {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_list)

        val recyclerView: RecyclerView = dialog.findViewById(R.id.recyclerViewList)
        recyclerView.layoutManager = LinearLayoutManager(this)


        val adapter = ImageListAdapter(this, labels, images, objectList, type, urlList)
        recyclerView.adapter = adapter

        adapter.setOnItemClickListener { pos ->
            // Handle item click for the popup
            showSelection(listOf(objectList[pos]),true)
            dialog.dismiss()
        }

        // Attach swipe callback to handle item swipes
        val itemTouchHelper = ItemTouchHelper(PoiTypeSwipeCallback(objectList, this, dialog))
        itemTouchHelper.attachToRecyclerView(recyclerView)

        // Show the dialog
        dialog.show()
    }

    private fun addWaypointAtCrosshair() {
        if (mapView.getTrackToEdit()!!.trackPoints.size > 1) {
            mapView.addTrackToUndoList("setWaypointAtCrosshair")
            // remove selected TP
            mapView.getTrackToEdit()!!.trackPoints.remove(mapView.getSelectedTPClicked())
            if (! mapView.getTrackToEdit()!!.trackPoints[0].isNewPart) {
                mapView.getTrackToEdit()!!.trackPoints[0].isNewPart = true
            }
            // cleanup
            mapView.setSelectedTPClicked(null);
            mapView.setSelectedTPColored(null)
        }


        // convert the crosshair TP to a waypoint
        val xh = mapView.getCenter()
        // determine new insert point
        val trackToEdit = mapView.getTrackToEdit()!!
        val nearestSegment = trackToEdit.findClosestSegment(xh, 0.2f)
        var segmentStart = nearestSegment.first.toInt()
        val segmentDist = nearestSegment.third.toInt()

        var newSegmentToInsertAt = segmentStart + 1
        if (segmentStart < 0) newSegmentToInsertAt = 1 //(start)
        if (segmentStart == 0 && segmentDist == 0) newSegmentToInsertAt = 0 // before start
        if (trackToEdit.trackPoints.size == 0) newSegmentToInsertAt = 0
        trackToEdit.trackPoints.add(newSegmentToInsertAt, Trackpoint(point = xh, time = 0L))
        if (newSegmentToInsertAt == 0) {
            trackToEdit.trackPoints[0].isNewPart = true
            if (trackToEdit.trackPoints.size > 1) {
                trackToEdit.trackPoints[1].isNewPart = false
            }
        }
        // done
        mapView.redrawMapBuffer(null, null, false, "track edit")
        mapView.showEditTrackLength()
    }

    private fun markMapUpdateCompleted() {
        val key = this.getString(R.string.lastmapbootcheck_key)
        val alreadyDone = prefs.getBoolean(key, false)
        if (alreadyDone || isFinishing)  {
            return
        }
        mapUpdateDone = true
        val lastMapUpdateTiming = System.currentTimeMillis()
        prefs.edit().putLong("lastMapUpdateCompleted",lastMapUpdateTiming).apply()
        val ed: SharedPreferences.Editor = prefs.edit()
        ed.putBoolean(key, true)
        ed.apply()
    }

    private fun findTapTarget(mapObjects: MapObjectList, screenPos: PointF) : LineObject? {
        var mapObject: LineObject? = null
        if (!mapObjects.showObjects) {
            if (mapObjects.hasLocalFile()) {
                mapObjects.showObjects = true
                refreshMapObjects()
                tipManager?.enqueueTip("tip_planroute")
                tipManager?.showNextPendingTip()
            }
        } else {
            val filter = if (mapObjects.isCyclingNetwork()) mapObjects.getTypeFilter() else mapObjects.buildTypeFilter()
            if (filter != null) {
                mapObject = mapObjects.findCloseLink(screenPos, filter, 0.02f)
            }
        }
        return mapObject
    }

    private fun updateOverlayButtonVisibility() {
        val overlays = mapView.getLevel().getOverlays()
        if (overlays == null) {
            overlayButton.visibility = View.GONE
            overlaySettingsContainer.visibility = View.GONE
        } else {
            overlayButton.visibility = View.VISIBLE
        }
    }

    private fun toggleOverlaySettings(activity: MainActivity, anchor: View) {
        val container = activity.overlaySettingsContainer
        container.visibility = if (activity.overlaySettingsContainer.visibility == View.VISIBLE) {
            View.GONE
        } else {
            activity.overlaySettingsView.level = activity.mapView.getLevel()
            View.VISIBLE
        }
    }

    private fun confirmMapObjectSave(mapObjects: MapObjectList, mapObjectsList: MutableMap<String, MapObjectList>, activity: MainActivity, dialog: DialogInterface, which: Int) {
        mapObjects.showDownloadDialog()
        mapObjectsList[mapObjects.getDbName()] = mapObjects

        mapObjects.applyVisibility()
        activity.tipManager?.suppressed = false
        dialog.cancel()

    }

    private fun onInfoButtonClicked(activity: MainActivity, view: View) {
        activity.toggleOutdoorMode()
    }

    private fun startPeriodicTasks() {
        if (tipManager == null) {
            tipManager = TipController(this)

            if (!prefs.getBoolean("reactivatedTips", false)) {
                prefs.edit().putBoolean("reactivatedTips", true).apply()
                tipManager?.resetTips()
            }

        }
        handler.postDelayed(object : Runnable {
            override fun run() {
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed(this, 1000L) // check every second
                val now = System.currentTimeMillis()
                if (now - lastActionTime > 60000 && mapView.mapBufferIsReady()) {
                    lastActionTime = now
                    if (! isPremium()) {
                        val infoWebFragment = InfoWebFragment()
                        infoWebFragment.directory = "aboinfo"
                        infoWebFragment.titleResId = R.string.dialog_info_title
                        showFragment(infoWebFragment)
                        if (!busy) {
                            busy = true
                            val numStarts = prefs.getInt("numStarts",0)
                            prefs.edit().putInt("numStarts",numStarts+1).apply()
                            if (numStarts > 10) {
                                AlertDialog.Builder(
                                    this@MainActivity, R.style.AppAlertDialog
                                )
                                    .g(R.string.full_screen_dialog_title)
                                    .o(resources.getString(R.string.start_transaction)) { _, _ ->
                                        H_2.c(this@MainActivity, null, 1, null)
                                    }
                                    .t()
                            }
                        }
                    } else {
                        prefs.edit().putInt("numStarts",0).apply()
                    }
                    if (StorageManager.getFreeStorageMb() < 2048) {
                        mapView.getMessageBar().showMessage("lowStorage",940,getString(R.string.low_storage_warning))
                        mapView.getMessageBar().setMessageExpiry("lowStorage",10000) // 10 seconds
                    }
                    if (mapView.getLastLocation() != null) {
                        val elapsedSinceLastFix = System.currentTimeMillis() - mapView.getLastFix()
                        if (elapsedSinceLastFix > 5 * 60 * 1000) {
                            mapView.setLastLocation(null)
                        }
                    }
                    if (prefs.getBoolean("show.bazl_" + getString(R.string.bazl_suffix) + ".db", false)) {
                        val versionString = prefs.getString(mapView.getMapServer() + "bazl_" + getString(R.string.bazl_suffix) + ".db.version","") ?: ""
                        val fileDate = GeoUtils.parseIsoDate(versionString)
                        val twoDaysAgo = Calendar.getInstance()
                        twoDaysAgo.add(Calendar.DAY_OF_YEAR, -2)
                        if (fileDate < twoDaysAgo.time) {
                            mapView.getMessageBar().showMessage("BAZL",1000,"!BAZL: " + GeoUtils.formatDate(fileDate)) // older than 2 days
                            mapView.getMessageBar().setMessageExpiry("BAZL",5000) // 5 seconds
                        }
                    }
                } // periodic actions

                // recurring tips
                if (System.currentTimeMillis() > nextRefreshTime) {
                    nextRefreshTime = now + 10000L
                    tipManager!!.showContextualTip() }

                if (now - lastCheckTime >= 30000) {
                    if (prefs.getString("currentProfile", "none").equals("world") && mode.equals("SPM")) {
                        lastCheckTime = System.currentTimeMillis()
                        showAdditionalPoisPrompt(false) }
                    if (prefs.getString("currentProfile", "none").equals("world_velo") && mode.equals("SPM")) {
                        lastCheckTime = System.currentTimeMillis()
                        showAdditionalPoisPrompt(true)
                    }
                }
            }
        }, 5000)

    }
}
