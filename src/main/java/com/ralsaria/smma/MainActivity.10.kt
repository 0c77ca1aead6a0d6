package com.ralsaria.smma

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.PointF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentContainerView
import app.data.ProfileManager
import app.data.Track
import app.search.InfoWebFragment
import app.search.MapZoomFragment
import app.search.OverlayAlphaFragment
import app.search.TipController
import app.ui.TouchObjectListAdapter
import app.weather.LoadingOverlay
import app.weather.WeatherReport
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.ralsaria.mapslibrary.DhmTileCache
import com.ralsaria.mapslibrary.DownloadManager
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.MapView
import com.ralsaria.mapslibrary.SrtmElevation
import com.ralsaria.mapslibrary.logError
import com.ralsaria.mapslibrary.logWarning
import org.json.JSONObject
import java.util.Date
import java.util.GregorianCalendar

class MainActivity : MapActivity(), DownloadManager.DownloadListener {

    private var tipManager: TipController? = null

    // --- Billing & Subscription ---
    private lateinit var billingClient: BillingClient
    private var subscriptionActive = false

    private var gpsLatText: String = "???"
    private var gpsLonText: String = "???"
    private val purchaseListener: q0.h_2
    private val handler = Handler(Looper.getMainLooper())


    private lateinit var overlaySettingsContainer: FragmentContainerView
    private lateinit var overlaySettingsView: OverlayAlphaFragment

    private lateinit var overlayButton: ImageButton

    private lateinit var activityLauncher: androidx.activity.result.c_2<Intent>


    override fun onLongPressAt(latLng: PointF) {
        val tracks = mutableListOf<Track>()
        val touchDistance = mapView.level.mapScale / 100f / 111000f
        // first check, if track has been touched
        if (mapView.tracks.isNotEmpty()) {
            for (track in mapView.tracks) {
                if (track.isCoordinateOnTrack(latLng, touchDistance)) {
                    if (!tracks.contains(track)) {
                        tracks.add(track)
                    }
                }
            }
        }

        // 1. In "Draw Track" mode only the toolbar buttons are updated
        if (mapView.isMeasuring && mapView.measuringTrack != null) {
            val nPoints = (mapView.storeNamesDrawing!!.size > 0 ||
                        mapView.measuringTrack!!.trackPoints.size > 3)
            if (nPoints)
                setToolbarButtons(arrayOf(0, 1, 2, 3, 4, 5), mapView.measuringTrack!!.color)
            else
                setToolbarButtons(arrayOf(0, 1, 2, 3, 4), mapView.measuringTrack!!.color)
            return
        }

        // 2. the first touched track is used
        val touchedTrack = if (tracks.size > 0) tracks[0] else null

        if (mapView.trackToEdit != null) {
            if (mapView.undoTrack != null &&  mapView.undoTrack!!.size >= 1) {
                showUndoDialog()
            } else
                addWaypointAtCrosshair()
            return
        }

        val lang = getString(R.string.language)
        // Dynamisch die Optionen bauen
        val languageSpecificFunctionLo =  "&lang=" + lang
        val options = mutableListOf(
            getString(R.string.calc_altitude_map_info),
            getString(R.string.measure_profile),
            getString(R.string.new_track_gpx_import),
            getString(R.string.location_info),
            getString(R.string.object_help)
        )
        val icons = mutableListOf(
            R.drawable.track,
            R.drawable.gpx_file,
            R.drawable.new_track,
            R.drawable.question,
            R.drawable.new_marker_at_map
        )

        val extraIcons = mutableListOf<String>("", "", "", "", "")

        // create URL string:
        extraIcons[0] = "https://help-center.example/support/?faq=routes_planhikingroute"+languageSpecificFunctionLo
        extraIcons[1] = "https://help-center.example/support/?faq=routes_planhikingroute"+languageSpecificFunctionLo
        extraIcons[2] = "https://help-center.example/support?faq=tracks_markplace"+languageSpecificFunctionLo
        extraIcons[4] = "https://help-center.example/support/?faq=objects_quickmove"+languageSpecificFunctionLo

        if (touchedTrack!=null) {
            val shorten = 15    // shorten long text
            val trackLang = getString(R.string.language)
            var strDelete = touchedTrack.name.take(shorten) + if (touchedTrack.name.length > shorten) "..." else ""
            if (trackLang=="de") {
                var delString = touchedTrack.name.take(6) + if (touchedTrack.name.length > shorten) "..." else ""
                delString = "'$delString'" + " " + getString(R.string.delete)
                options.add(delString)
            } else {
                options.add(getString(R.string.delete) + " '" + strDelete + "'")
            }
            val strSavegpx = if (trackLang == "en")
                getString(R.string.save_track) + " '" + strDelete + "'"
            else
                "'" + strDelete + "'" + " "+ getString(R.string.save_track)
            options.add(strSavegpx)
            icons.add(R.drawable.question)
            icons.add(R.drawable.save_track)
            extraIcons.add("")
            extraIcons.add("")
        }

        if (WeatherReport.isWeatherEnabled(prefs) && DownloadManager.isConnected()) {
            options.add("...")
            icons.add(R.drawable.mostly_sunny)
            extraIcons.add("")
            WeatherReport.requestWeather(latLng, 0f) { forecast ->
                val html = WeatherReport.buildWeatherHtml(
                    forecast,
                    GeoUtils.isDarkTheme(this),
                    false,
                    false,
                    this,
                    true,
                    hideSunshine = true
                )
                if (!options.isEmpty() && options.last() == "...") {
                    options[options.size - 1] = html
                }
                getAdapter(this@MainActivity)?.notifyDataSetChanged()
            }
        } // build list:
        showMapActionMenu(options, icons, latLng, extraIcons, touchedTrack)
    }

    /**
     * Hides everything but the maps (three finger gesture).
     */
    override fun onGestureIdle() {
        // only if not everything but the maps is hidden already
        if (!mapView.hideAllButMaps) {
            mapView.hideAllButMaps = true
            showFragment(MapZoomFragment())
            mapView.redrawMapBuffer(
                scriptMode = null,
                preselectedObject = null,
                logMessage = "three finger"
            )
        }
    }

    fun isTrialActive(): Boolean {
        // this is the 14 day trial
        val startKey = getString(R.string.pref_trial_start)
        var startDate = prefs.getLong(startKey, 0L)
        val currentDate = Date().time
        if (startDate == 0L) {
            // 28.2.2022 (months are zero based)
            startDate = GregorianCalendar(2022, 1, 28).time.time
            if (currentDate >= startDate)
                startDate = currentDate + (14*24*60*60*1000L)
            prefs.edit().putLong(startKey, startDate).apply()

            val titleView = findViewById<TextView>(R.id.title_tv)
            if (titleView != null) {
                setTitleView(titleView)
                aboTextView.text = getSubscriptionStatus()
            }
        }
        return currentDate < startDate
    }

    fun isWeatherCalibrated(): Boolean {
        return prefs.getLong("weatherCalibration", 0L) > System.currentTimeMillis()
    }

    fun isPremium(): Boolean {
        if (subscriptionActive) return true
        if (isTrialActive()) return true
        return false
    }


    override lateinit var mapTypes: List<Type>

    override fun onCreate(savedInstanceState: Bundle?) {
        val policy = StrictMode.VmPolicy.Builder()
            .build()
        StrictMode.setVmPolicy(policy)

        super.onCreate(savedInstanceState)

        loadMapTypes()

        updateTitle()

        // count the app starts
        ProfileManager.incrementCounter("appStarts", this)

        gpsLatText = getString(R.string.leerzeichen)
        gpsLonText = getString(R.string.leerzeichen)

        // check, if payment is done:
        val daySinceLastPayment = (System.currentTimeMillis() - prefs.getLong("lastPurchasedOK", 0L)) / (1000L * 60 * 60 * 24)
        if (daySinceLastPayment < 7) {
            subscriptionActive = true
            logError(this, { "last purchase $daySinceLastPayment days ago" })
        }

        // Setup BillingClient
        billingClient = BillingClient.newBuilder(this)
            .setListener(purchaseListener)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().b()
                    .build()
            )
            .build()

        billingClient.startConnection(object : q0.e_2 {
            override fun a(billingResult: BillingResult) {
                if (billingResult.responseCode == 0) {
                    E2.f_2.b(E2.H_2.a(E2.U_2.c()),
                        StartBillingAction(this@MainActivity))
                } else {
                    logError(this, { "billing setup failed: $billingResult" })
                    // paid within the last 30 days:
                    if (((System.currentTimeMillis() - prefs.getLong("lastPurchasedOK", 0L)) / (1000L * 60 * 60 * 24)) < 30) {
                        setSettingsVisible(true)
                        logError(this, { "last purchase $daySinceLastPayment days ago" })
                        return
                    }
                }
            }
            override fun b() {
                logError(this, { "billing service disconnected" })
                // paid within the last 30 days:
                if (((System.currentTimeMillis() - prefs.getLong("lastPurchasedOK", 0L)) / (1000L * 60 * 60 * 24)) < 30) {
                    setSettingsVisible(true)
                    logError(this, { "last purchase $daySinceLastPayment days ago" })
                    return
                }
            }
        })

        mapView.setPassStats(statsCode)
        mapView.getJsonFile(mapTypes)
        prefs.edit().putBoolean("show_zip", false).apply()

        setupMapLayers()

        overlaySettingsContainer = findViewById(R.id.overlay_settings_container)
        overlaySettingsView = OverlayAlphaFragment()

        val transaction = supportFragmentManager.beginTransaction()
        transaction.o(R.id.overlay_settings_container, overlaySettingsView)
        transaction.g()

        val mainActivity = this
        overlayButton = findViewById(R.id.toggle_top_layer_settings)
        overlayButton.setOnClickListener { view -> toggleOverlaySettings(mainActivity, view) }
        outdoorButton = findViewById(R.id.toggle_outdoor_info)
        outdoorButton.setOnClickListener { view -> onInfoButtonClicked(mainActivity, view) }
        outdoorButton.visibility = View.INVISIBLE

        updateMapObjects()

        DhmTileCache.elevationAPIUrl = mapView.mapServer + "ch_dhm/"
        DhmTileCache.apiType = MapView.ElevationApiType.SWISS
        DhmTileCache.minX = 470000f
        DhmTileCache.maxX =  870000f
        DhmTileCache.minY =  80000f
        DhmTileCache.maxY =  310000f

        markMapUpdateCompleted()

        showOnboarding()

        Handler(Looper.getMainLooper()).postDelayed({
            onStartupCheck(mainActivity)
        }, 2000)

        // clean it up at startup:
        expireWeatherCalibration()
    }

    override fun onDownloadFailed(download: com.ralsaria.mapslibrary.DownloadManager.Download) {
        logWarning(this, { "download failed: $download" })
    }

    override fun onDownloadFinished(download: com.ralsaria.mapslibrary.DownloadManager.Download) {
        logWarning(this, { "download finished: $download" })
        val json = JSONObject(download.requestResponse)
        if (json.has("error")) {
            logWarning(this, { "download error: $json" })
            mapView.messageBar.showMessage("redeemCode", 400, getString(R.string.download_failed_auth))
            mapView.messageBar.setMessageExpiry("redeemCode", 3000L)
        } else
        if (json.has("result")) {
            val result = json.getString("result")
            val extendInDays = if (json.has("duration")) json.getInt("duration") else 365
            if (GeoUtils.rot13(result) == download.path) {
                extendSubscription(extendInDays.toLong())
            }
        }
    }

    override fun onPause() {
        handler.removeCallbacksAndMessages(null)
        super.onPause()
    }

    override fun onResume() {
        if (billingClient.isReady) {
            // query the subscription purchases
            val params = q0.i_2.a().b("subs").a()
            billingClient.queryPurchasesAsync(params) { billingResult, purchases ->
                onPurchasesUpdated(this, billingResult, purchases)
            }
        }
        startPeriodicTasks()

        handleIncomingIntent()
        super.onResume()
    }

    // Extends the trial / subscription end date by the given days
    fun extendSubscription(extendInDays: Long) {
        val trialStartKey = getString(R.string.pref_trial_start)
        var startDate = prefs.getLong(trialStartKey, 0L)
        val currentDate = Date().time

        if (startDate < currentDate)
            startDate = currentDate

        val extensionInMs = extendInDays * 24 * 60 * 60 * 1000L
        val newDate = startDate + extensionInMs

        prefs.edit().putLong(trialStartKey, newDate).apply()
        // show the subscription info
        val info = InfoWebFragment()
        info.setDirectory("aboinfo")
        info.setTitleResId(R.string.info_txt)
        showFragment(info)
    }


    // shows a message in an InfoWebFragment
    fun showMessageFragment(fixedTitle: String, message: String) {
        val fragment = InfoWebFragment()
        fragment.setFixedTitle(fixedTitle)
        fragment.setDirectory("data://" + message)

        // Find current top fragment
        val currentTopFragment = supportFragmentManager.fragments
            .lastOrNull { it.isVisible }

        // Replace in the bottom sheet container if the sheet is expanded or an InfoWebFragment is already shown
        if (bottomSheetBehavior.u0() == 3
            || currentTopFragment is InfoWebFragment) {

            val transaction = supportFragmentManager.beginTransaction()
            transaction.o(R.id.bottom_sheet_fragment_container, fragment)
            transaction.r(true)
            transaction.f("message" + fixedTitle)
            transaction.g()
        } else {
            showFragment(fragment)
        }
    }

    override fun showUndoDialog() {
        var undoLast = false
        val dialogList = listOf(
            getString(R.string.undo_last),
            getString(R.string.undo_all),
        )
        val iconResourceIds = listOf(
            R.drawable.undo_last,
            R.drawable.undo_all
        )

        val jobStates = listOf(
            "0",
            "1",
        )

        if ((mapView.trackToEdit?.trackPoints?.size ?: 0) < 3) {
            undoLast = true
            // Wir filtern die Index-0 Elemente heraus
            val filteredDialogList = dialogList.drop(1)
            val filteredIconIds = iconResourceIds.drop(1)
            val filteredJobStates = jobStates.drop(1)

            AlertDialog.Builder(this, R.style.OverlayDialogTheme)
                .setAdapter(TouchObjectListAdapter(applicationContext, filteredDialogList, filteredIconIds, filteredJobStates, Color.BLACK)) { dialog, i ->
                    when (i) {
                            0 ->mapView.undoTrackToEdit(undoLast)
                            1 ->mapView.undoTrackToEdit(undoLast)
                    }
                }.show()
        } else {
            AlertDialog.Builder(this, R.style.OverlayDialogTheme)
                .setAdapter(TouchObjectListAdapter(applicationContext, dialogList, iconResourceIds, jobStates, Color.BLACK)) { dialog, i ->
                    when (i) {
                        0 ->mapView.undoTrackToEdit(undoLast)
                        1 ->mapView.undoTrackToEdit(undoLast)
                    }
                }.show()
        }
    }

    fun isDatabaseOpen(dbName: String): Boolean {
        for (layerName in mapObjects) {
            if (layerName.dbName == dbName)
                return layerName.isLoaded && layerName.database != null && layerName.database?.isOpen == true
        }
        return false
    }

    override var mapLayerName: String = "CH_Landeskarte"

    /**
     * Stops the shadow calculation and restores the UI.
     */
    fun stopShadowCalc() {
        mapView.mapBuffer!!.setComputeSunDate(0L)
        SrtmElevation.configureCache(false, false)
        val mapBuffer = mapView.mapBuffer!!

        mapBuffer.shadowOverlay.clear()
        mapBuffer.temporaryshadowOverlay.clear()
        mapView.redrawMapBuffer(logMessage = "ShadowCalc stopped")

        // reset UI elements to default
        LoadingOverlay.setSpinnerVisible(false)
        mapView.messageBar.removeMessage("shadow")
        if (toggleActionButtons(doShow = true))
            getMode()
    }


    override fun updateMapObjects(): Boolean {
        val activeObjects = mapView.mapObjectsList
        var neededUpdate = false

        for (mapObj in mapObjects) {
            val isActive = mapObj.showObjects
            val isAlreadyEnabled = activeObjects.containsValue(mapObj)

            if (isActive && !isAlreadyEnabled) {
                neededUpdate = true

                if (!mapObj.checkForUpdate()) {
                    activeObjects.put(mapObj.dbName, mapObj) // no need for a DL
                    mapObj.applyVisibility()
                } else if (mapObj.dbName !="ch_ways.db" && mapObj.dbName !="osm_mtb.db") {
                    mapObj.showDownloadDialog()
                    activeObjects.put(mapObj.dbName, mapObj)
                    mapObj.applyVisibility()
                } else {
                    // don't show the tip
                    tipManager?.setSuppressed(true)
                    val activity = this
                    val mDialog = AlertDialog.Builder(this, R.style.OverlayDialogTheme)
                        .g(R.string.download_data)
                        .d(false)
                        .o(resources.getString(R.string.download)) { _, _ ->
                            mapObj.showDownloadDialog()
                            activeObjects.put(mapObj.dbName, mapObj)
                            mapObj.applyVisibility()}
                        .j(resources.getString(R.string.not_now)) { di, i ->
                            onTipsDismissed(activity, di, i)}
                        .create()
                    mDialog.show()
                    val textColor = x.a_2.b(this, R.color.weatherHeaderColor)
                    val btnColor = x.a_2.b(this, R.color.btnOrange)
                    mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(btnColor)
                    mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(textColor)
                }

            } else if (!isActive && isAlreadyEnabled) {
                neededUpdate = true

                val rem = activeObjects.remove(mapObj.dbName)
                rem?.closeDatabase()
            }
        }
        if (neededUpdate) {
            // refresh the layers later
            val activity = this
            Handler(Looper.getMainLooper()).postDelayed({
                refreshLayersOnUi(activity)
            }, 15000)
        }
        return neededUpdate
    }

    override fun handleBackPress() {
        if (isOverlayOpen) return

        if (mapView.hideAllButMaps) {
            mapView.hideAllButMaps = false
            // Back restores map state
            mapView.redrawMapBuffer(
                scriptMode = null,
                preselectedObject = null,
                false,
                logMessage = "back button"
            )
        }

        // 1. Find the actual top fragment in the container
        val currentFragment = supportFragmentManager.fragments.lastOrNull { it.isVisible }

        // 2. If it's an InfoWebFragment, specifically check for its internal WebBackStack first
        if (currentFragment is InfoWebFragment) {
            if (currentFragment.webView.canGoBack()) {
                currentFragment.webView.goBack()
                return
            }
        }

        // 3. otherwise the default back handling
        super.handleBackPress()
    }

    override fun refreshViews() {
        refreshOwnViews()
        super.refreshViews()
    }

}
