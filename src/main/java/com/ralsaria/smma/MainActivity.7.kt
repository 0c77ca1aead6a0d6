package com.ralsaria.smma

import E2.H_2
import E2.U_2
import E2.f_2
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.core.content.FileProvider
import com.ralsaria.mapslibrary.DhmTileCache
import com.ralsaria.mapslibrary.DownloadManager
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.gui.TextArc
import com.ralsaria.mapslibrary.logWarning
import app.data.ProfileManager
import app.data.Track
import app.data.Waypoint
import java.io.File
import java.util.Date
import app.search.InfoFragment
import app.search.InfoWebFragment
import app.search.OverlayAlphaFragment
import app.search.PdfExporter
import app.search.SearchFragment
import app.search.SearchFragment2
import app.ui.MenuEntry
import app.ui.TrackEditFragment
import app.ui.WaypointFragment

/**
 * Map activity that fills the action menu and supplies the profile title, PDF export of tracks and
 * GPX sharing.
 */
class MainActivity : MapActivity(), DownloadManager.DownloadListener {

    lateinit var mapTypes: MutableList<String>

    private var overlayAlphaFragment: OverlayAlphaFragment? = null

    private var actions: MutableList<MenuEntry> = defaultMapTypeNames

    private var currentMapName = "CH_Landeskarte"

    /**
     * Entries appear in the order they are added. Most read their favorite state from the
     * preference "isActionFavorite.<title>", so a title change loses the stored choice.
     */
    override fun createActionButtons() {
        // Overridden from MapActivity
        val searchAction = MenuEntry("search",
            R.string.search, R.drawable.magnifier, View.generateViewId()) {
            logWarning(this) { "metric-main-searchAction" }
            showFragment(SearchFragment())
        }
        // Search is the only entry that defaults to favorite when no choice is stored.
        searchAction.selected = prefs.getBoolean("isActionFavorite."+searchAction.title, true)
        actionButtons.add(searchAction)

        val poiAction = MenuEntry("setpoi",
            R.string.setPoi, R.drawable.pin, View.generateViewId()) {
            logWarning(this) { "metric-main-setPoiAction" }
            val currentPositionPoiName = nameObjects.getNameAt(mapView.center)
            val name: String
            val newPOI:Boolean
            // An empty name means no named object sits at the map center, so a new POI is created
            // and named with the current timestamp.
            if (currentPositionPoiName == "") {
                newPOI = true
                name = "POI " + GeoUtils.formatIsoDateTime(Date())
            } else {
                newPOI = false
                name = currentPositionPoiName
            }
            var ele = DhmTileCache.instance.getAltitude(mapView.center, true)
            // Altitudes below -900 mean no altitude was found; the POI is then stored at 0 m.
            if (ele < -900f)
                ele = 0f

            val waypoint = Waypoint(location = mapView.center, elevation = ele, name = name, time = Date().time)
            val poiId = mapDAO.insertPOI(waypoint)
            reloadTracks()
            mapView.recompute(hasQuickDimmed = false, source = "set poi action")
            val fragment = WaypointFragment()
            fragment.setWaypoint(waypoint)
            showFragment(fragment)
            // The altitude is looked up again only for newly created POIs on maps where isMapCh()
            // is false.
            if (!mapView.isMapCh() && newPOI) {
                f_2.b(H_2.a(U_2.b())) {
                    // Look up the altitude of the new POI again without fetching missing tiles
                    val position = mapView.center
                    val pEle = DhmTileCache.instance.getAltitude(position, false)
                    // The stored POI and the open fragment are updated only when a real altitude
                    // comes back.
                    if (pEle > -900f) {
                        // The DAO update, fragment and map refresh run through runOnUiThread.
                        runOnUiThread {
                            mapDAO.updatePOI(poiId, position, pEle)
                            fragment.updateAltitude(pEle)
                            mapView.recompute(
                                hasQuickDimmed = false,
                                source = "updated poi"
                            )
                        }
                    }
                }
            }
        }
        poiAction.selected = prefs.getBoolean("isActionFavorite."+poiAction.title, false)
        actionButtons.add(poiAction)

        val measurementAction = MenuEntry("measure",
            R.string.measure, R.drawable.ruler, View.generateViewId()) {
            mapView.startMeasuring()
            hideActionMenu()
        }
        measurementAction.selected = prefs.getBoolean("isActionFavorite."+measurementAction.title, false)
        actionButtons.add(measurementAction)

        val recordAction = MenuEntry("record",
            R.string.record, R.drawable.map_event, View.generateViewId()) {
            // Relies on an entry titled "record" having been added; the !! throws otherwise. Using
            // the button marks it favorite and redraws the buttons.
            val ra = actionButtons.findLast { it.title == "record"}
            if (!ra!!.selected) {
                ra.selected = true
                refreshActionButtons(false)
            }
            // While routing, the button resumes recording rather than starting a new track or
            // offering to stop.
            if (isRouting()) {
                resumeRecordingTrack()
            } else {
                if (!isRecording())
                    startRecording()
                else
                    showStopRecordingDialog()
            }
            logWarning(this) { "metric-main-recordAction" }
        }
        recordAction.selected = prefs.getBoolean("isActionFavorite."+recordAction.title, false)
        actionButtons.add(recordAction)

        val manualRecordAction = MenuEntry("manualrecord",
            R.string.manualRecord, R.drawable.ruler_pencil, View.generateViewId()) {
            mapView.tracks.clear()
            mapView.startEditingNewTrack(showToast = true)
            mapView.recompute(source = "record")
            ProfileManager.incrementCounter("numManualEdits", this)
            hideActionMenu()
        }
        manualRecordAction.selected = prefs.getBoolean("isActionFavorite."+manualRecordAction.title, false)
        actionButtons.add(manualRecordAction)

        val infoAction = MenuEntry("information",
            R.string.info, R.drawable.information, View.generateViewId()) {
            logWarning(this) { "metric-main-infoAction" }
            showFragment(InfoFragment())
        }
        infoAction.selected = prefs.getBoolean("isActionFavorite."+infoAction.title, false)
        // One-time flag: Info is forced to favorite only the first time. Only the flag is written
        // here, not "isActionFavorite.information".
        val hasInfoAFav = prefs.getBoolean("hasSetInfoToFavoriteOnce2", false)
        if (!hasInfoAFav) {
            infoAction.selected = true
            prefs.edit().putBoolean("hasSetInfoToFavoriteOnce2", true).apply()
        }
        actionButtons.add(infoAction)

        val naviAction = MenuEntry("navi",
            R.string.navigate, R.drawable.compass_stand, View.generateViewId()) {
            logWarning(this) { "metric-main-naviAction" }
            val ra = actionButtons.findLast { it.title == "navi"}
            if (!ra!!.selected) {
                ra.selected = true
                refreshActionButtons(false)
            }
            // Navigation can only be switched on when tracks are loaded. Otherwise it is forced
            // off. Tracking follows it: LOCATION when on, OFF when off.
            if (mapView.tracks.isNotEmpty()) {
                setNavigationMode(!isNavigationMode())
                if (isNavigationMode())
                    setTrackingMode(TrackingMode.LOCATION)
                else
                    setTrackingMode(TrackingMode.OFF)
                if (isNavigationMode())
                    ProfileManager.incrementCounter("numVoiceNavigation", this)
                updateLocationIcon()
                refreshTrackingMode()
            } else
                setNavigationMode(false)
            updateNavButtonTint()
        }
        naviAction.selected = prefs.getBoolean("isActionFavorite."+naviAction.title, false)
        actionButtons.add(naviAction)

        val outdoorAction = MenuEntry("outdoor",
            R.string.outdoor, R.drawable.crosshairs, View.generateViewId(), true) {
            toggleOutdoorMode()
            ProfileManager.incrementCounter("numOutdoor", this)
        }
        actionButtons.add(outdoorAction)

        val qrAction = MenuEntry("scanQRAction",
            R.string.qrCode, R.drawable.scan64, View.generateViewId(), true) {
            startQrScan()
        }
        qrAction.selected = prefs.getBoolean("isActionFavorite." + qrAction.title, false)
            actionButtons.add(qrAction)

        val colorTracksAction = MenuEntry("altitudeColoring",
            R.string.altitudeColoring, R.drawable.color_track_icon, View.generateViewId()) {
            triggerTrackUpdate(this)
            hideActionMenu()
        }
        colorTracksAction.selected = prefs.getBoolean("isActionFavorite." + colorTracksAction.title, false)
            actionButtons.add(colorTracksAction)

        val skiTour = MenuEntry("skiTourPlanning",
            R.string.ski_tour_planning, R.drawable.awesome_skiing_nordic_btn, View.generateViewId(), false) {
            val infoWebFragment = InfoWebFragment().also {
                it.setDirectory("skitourenguru")
                it.setTitleResId(R.string.ski_tour_planning)
            }
            showFragment(infoWebFragment)
        }
            actionButtons.add(skiTour)

        val peakFinderAction = MenuEntry("peakFinder",
            R.string.peakFinder, R.drawable.mountains_clouds, View.generateViewId(), true) {
            val center = mapView.center
            // The map center's y is sent as latitude and its x as longitude.
            val uriString = "peakfinder://www.peakfinder.org/?lat=" + center.y + "&lng=" + center.x

            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uriString))

            val pm: PackageManager = packageManager
            // The ResolveInfoFlags overload exists from API 33. Older releases need the deprecated
            // int-flag form.
            val activityList = if (Build.VERSION.SDK_INT >= 33) {
                pm.queryIntentActivities(
                    intent,
                    PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())
                )
            } else {
                @Suppress("DEPRECATION")
                pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            }

            // Starting the intent only when an activity resolves it avoids
            // ActivityNotFoundException. Without the app, a dialog is shown.
            if (activityList.isNotEmpty()) {
                Log.v("smma", "Can handle: $uriString")
                startActivity(intent)
            } else {
                Log.v("smma", "Can not handle intent: $uriString")
                val builder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
                    .setMessage(getString(R.string.peakfinderApp404))
                    .setPositiveButton(
                        R.string.ok
                    ) { dialog: DialogInterface, _: Int -> dialog.cancel() }.setCancelable(true)
                val alertDialog = builder.create()
                alertDialog.show()
            }
        }
        peakFinderAction.selected = prefs.getBoolean("isActionFavorite."+peakFinderAction.title, false)
            actionButtons.add(peakFinderAction)

        // Reuses the title "skiTourPlanning", so a findLast lookup by that title returns this
        // entry, not skiTour.
        val showTipScreen = MenuEntry("skiTourPlanning",
            R.string.privacy, R.drawable.info_circle, View.generateViewId(), false) {
            // The import tip is queued and shown 500 ms after the click.
            Handler(Looper.getMainLooper()).postDelayed({
                runOnUiThread {
                    tipManager?.enqueueTip("tip_import")
                    tipManager?.showNextPendingTip()
                }
            }, 500)
        }
            actionButtons.add(showTipScreen)

        val colorTracksAction2 = MenuEntry("shadowColoring",
            R.string.shadow_coloring, R.drawable.snowflake_shadow, View.generateViewId()) {
            triggerOUpdate(this)
            hideActionMenu()
        }
        colorTracksAction2.selected = prefs.getBoolean("isActionFavorite." + colorTracksAction2.title, false)
            actionButtons.add(colorTracksAction2)

        val hsAction = MenuEntry("snowHeight",
            R.string.snowHeight, R.drawable.snow_relief, View.generateViewId()) {
            triggerRefresh(this)
            hideActionMenu()
        }

        val key = "isActionFavorite." + hsAction.title
        val keyExists = prefs.contains(key)
        val currentProfile = prefs.getString("currentProfile", "none")
        // In the winter profile, snow height becomes favorite the first time no choice is stored.
        // The choice is persisted, so a later user change is kept.
        if (!keyExists && currentProfile=="winter") {
            hsAction.selected = true
            prefs.edit().putBoolean(key, true).apply()
        } else
            hsAction.selected = prefs.getBoolean(key, false)
            actionButtons.add(hsAction)

        val topoSearchAction = MenuEntry("searchSM",
            R.string.search_sm, R.drawable.search_swisstopo, View.generateViewId(), false,
            isAvailable = {
                val smObjects = mapObjects.last {it.dbName == "chm_"+getString(R.string.smName)+".db"}
            (mapView.getMapObjectsList().containsValue(smObjects) && (smObjects.database != null))
        }
        )
        {
            val smObjects = mapObjects.last {it.dbName == "chm_"+getString(R.string.smName)+".db"}
            val searchMap = SearchFragment2().also {
                it.setMapObjects(smObjects)
            }
            val transaction = supportFragmentManager.beginTransaction()
            transaction.o(R.id.map, searchMap)
            transaction.r(true)
            transaction.f("SearchRoute")
            transaction.g()
        }
        actionButtons.add(topoSearchAction)
    }

    // Share as PDF
    override fun onShareTrackPdf(sharePDF: Button, track: Track, trackFragment: TrackEditFragment) {
    PdfExporter.exportTrackPdf(this, sharePDF, track, trackFragment)
}

    override fun updateTitle() {
        val titleView = findViewById<TextArc>(R.id.title)!!
        val currentPrfl = prefs.getString("currentProfile","none")
        // Resolves the string "profile_<id>". This runs before the "none" check, so a string must
        // exist for every profile id, "none" included. Otherwise getString throws.
        var profileName = getString(resources.getIdentifier(
            "profile_$currentPrfl", "string", this.packageName)
        )
        if (currentPrfl=="none")
            profileName = getString(R.string.app_name)

        // A custom name stored under the profile id overrides the default, but only when longer
        // than one character.
        val customProfileName = prefs.getString(currentPrfl, null)
        if (customProfileName!=null && customProfileName.length>1)
            profileName = customProfileName

        val maxLength = 16
        // Names over 16 characters keep 14 plus "…". A 20-character name shows as 15 characters.
        if (profileName.length > maxLength)
            profileName = profileName.substring(0, maxLength-2) + "…"
        titleView.setText(profileName)
    }

    override fun shareFile(file: File, subject: String) {
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.setType("application/gpx+xml");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, file.name)
        // The authority must match the FileProvider declared in the manifest, or getUriForFile
        // throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(
            this, "com.ralsaria.smma.provider", file)
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri)
        // Without this flag the receiving app cannot read the content URI.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val shareIntent = Intent.createChooser(sendIntent, getString(R.string.share_gpx_title))
        startActivity(shareIntent)
    }
}
