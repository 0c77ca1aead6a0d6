package com.ralsaria.smma

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PointF
import android.os.Build
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentContainerView
import app.data.ProfileManager
import app.search.MapZoomFragment
import app.search.OfflineMapFragment
import app.search.RouteOverlay
import app.search.SbbTimetableDatabase
import app.search.TipController
import app.ui.TouchObjectListAdapter
import com.ralsaria.mapslibrary.AppStorage
import com.ralsaria.mapslibrary.DownloadManager
import com.ralsaria.mapslibrary.GeoObject
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.MapObjectList
import com.ralsaria.mapslibrary.MapSheetNameLoader
import com.ralsaria.mapslibrary.MapType
import com.ralsaria.mapslibrary.PointObjectFull
import com.ralsaria.mapslibrary.logDebug
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File
import java.io.UnsupportedEncodingException
import java.util.Base64
import java.util.Locale

class MainActivity : MapActivity(), DownloadManager.DownloadListener {
    private var database: SbbTimetableDatabase? = null
    private var tipManager: TipController? = null
    private var firstRun = true

    // Overlay containers
    private lateinit var overlaySettingsContainer: FragmentContainerView
    lateinit var infoOverlay: MapObjectList
    lateinit var titleView: TextView
    lateinit var subtitleView: TextView

    private var mapDownloader2: RouteOverlay? = null

    // Map configuration lists
    lateinit var mapTypes: List<MapType>
    override var mapLayers: List<String> = defaultMapTypeNames
    private var lastMapScale = 0

    var lat: String = "???"
        private set
    var lon: String = "???"
        private set

    /**
     * The first refresh is not due until 15 seconds after the activity is constructed.
     */
    private var lastRefreshTime = System.currentTimeMillis() + 15000L

    private var settingsVisible= false
    fun setSettingsVisible(settingsVisible: Boolean) {
        this.settingsVisible = settingsVisible
    }


    /**
     * This is registered as a field initializer so it exists before the activity starts. A result
     * without data or without a "code" extra is dropped.
     */
    private val activityResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult<Intent, ActivityResult>(
            ActivityResultContracts.StartActivityForResult(),
            ActivityResultCallback { result: ActivityResult ->
                if (result.getResultCode() == RESULT_OK) {
                    val data = result.getData()
                    if (data == null) return@ActivityResultCallback
                    this.handleMapUri(data.getStringExtra("code") ?: return@ActivityResultCallback)
                }
            })

    /**
     * Downloads for the default country are collected across all map types. They are deduplicated
     * by db name, and each gets a preference key (the R.string.preference prefix plus db) set to
     * true.
     */
    override fun onDbDownloadsChanged() {
        val editor = prefs.edit()
        val country = getString(R.string.default_country)
        val dbMap = mapTypes.flatMap { it.db_downloads.orEmpty()[country].orEmpty() }.associateBy { it.db }

        for ((db, _) in dbMap) {
            editor.putBoolean(getString(R.string.preference)+db, true)
        }
        editor.apply()

        mapView.additionalPoisDialogSession.clear()
        tipManager?.resetTips()
    }

    override fun showTip(tip: String) {
        tipManager?.enqueueTip(tip)
    }

    fun getTipManager(): TipController? {
        return tipManager
    }

    override fun getAppKey(): String? {
        return "SPM"
    }

    /**
     * Prefix order decides which parser runs, and every coordinate branch ends in the same
     * "lat-<y>-lon-<x>" config. Text matching no prefix, or a malformed geo/swisspos/map link,
     * goes to the open-link dialog.
     */
    fun handleMapUri(text: String) {
        logDebug(this, QrCodeLog(text))
        if (text.startsWith("geo:")) {
            val geo: String = text.substring(4)
            // geo: lists latitude first, so x takes parts[1] (lon) and y takes parts[0] (lat). A
            // third value, such as altitude, is accepted and ignored.
            val parts: List<String> = geo.replace("//", "").split(",")
            if (parts.size == 2 || parts.size == 3) {
                val center = PointF(parts[1].toFloat(), parts[0].toFloat())
                ProfileManager.applyConfig(this, "lat-" + center.y + "-lon-" + center.x)
            } else {
                showOpenLinkDialog(text)
            }
        } else if (text.startsWith("spmconfig:")) {
            val spmconfig: String = text.substring(10)
            ProfileManager.applyConfig(this, spmconfig)
        } else if (text.startsWith("swisspos:")) {
            val swissPos: String = text.substring(9)
            // The two parts are Swiss easting and northing joined by '-'. They are converted to
            // WGS84 before being applied.
            val parts: List<String> = swissPos.replace("//", "").split("-")
            if (parts.size == 2) {
                val center = PointF(
                    parts[0].toFloat(), parts[1].toFloat()
                )
                val wgs84 = GeoUtils.swissToWgs(center)
                ProfileManager.applyConfig(this, "lat-" + wgs84.y + "-lon-" + wgs84.x)
            } else {
                showOpenLinkDialog(text)
            }
        } else if (text.startsWith("https://maps.apple.com/")) {
            // The greedy ".*" removes everything through the last "ll=". The "&..." tail is cut
            // from the longitude, so "?ll=47.1,8.2&z=10" gives lat 47.1, lon 8.2.
            val swissPos: String = text.replace("^.*ll=".toRegex(), "")
            val parts: List<String> = swissPos.split(",")
            if (parts.size >= 2) {
                val center = PointF(
                    parts[1].split("&")[0].toFloat(),
                    parts[0].toFloat()
                )
                ProfileManager.applyConfig(this, "lat-" + center.y + "-lon-" + center.x)
            } else {
                showOpenLinkDialog(text)
            }
        } else if (text.startsWith("https://www.openstreetmap.org/") || text.startsWith("http://www.openstreetmap.org/")) {
            // OSM uses "map=zoom/lat/lon". For "map=15/47.37/8.54", the zoom in parts[0] is
            // ignored.
            val swissPos: String = text.replace("^.*map=".toRegex(), "")
            val parts: List<String> = swissPos.split("/")
            if (parts.size >= 3) {
                val center = PointF(
                    parts[2].toFloat(), parts[1].toFloat()
                )
                ProfileManager.applyConfig(this, "lat-" + center.y + "-lon-" + center.x)
            } else {
                showOpenLinkDialog(text)
            }
        } else if (text.startsWith("https://www.google.") || text.startsWith("https://maps.google.") || text.startsWith("http://maps.google.") || text.startsWith(
                "https//maps.google."
            )
        ) {
            if (text.startsWith("https://www.google.com/maps/search/?api=1&query=")) {
                val swissPos: String = text.substring(48)
                val parts: List<String> =
                    swissPos.replace("%2C", ",").split("&")[0].split(",")
                if (parts.size >= 2) {
                    val center = PointF(
                        parts[1].split("&")[0]
                            .toFloat(),
                        parts[0].toFloat()
                    )
                    ProfileManager.applyConfig(this, "lat-" + center.y + "-lon-" + center.x)
                } else {
                    showOpenLinkDialog(text)
                }
            } else if (text.indexOf("@") > 0) {
                // This strips through the last '@'. "@47.37,8.54,15z" yields lat 47.37 and lon
                // 8.54, and the zoom part is unused.
                val swissPos: String = text.replace("^.*@".toRegex(), "")
                val parts: List<String> = swissPos.split(",")
                if (parts.size >= 2) {
                    val center = PointF(
                        parts[1].split("&")[0]
                            .toFloat(),
                        parts[0].toFloat()
                    )
                    ProfileManager.applyConfig(this, "lat-" + center.y + "-lon-" + center.x)
                } else {
                    showOpenLinkDialog(text)
                }
            } else if (text.indexOf("?q=") > 0) {
                // The regex's ".*?" is a lazy match, not a literal '?', so this strips through the
                // first "q=". A later "sll=" or "ll=" then replaces the query text, so those
                // coordinates take precedence over q.
                var swissPos: String = text.replace("^.*?q=".toRegex(), "")
                if (swissPos.indexOf("&sll=") > 0) {
                    swissPos = swissPos.replace("^.*?sll=".toRegex(), "")
                } else if (swissPos.indexOf("&ll=") > 0) {
                    swissPos = swissPos.replace("^.*?ll=".toRegex(), "")
                }
                val parts: List<String> = swissPos.split(",")
                if (parts.size >= 2) {
                    val center = PointF(
                        parts[1].split("&")[0]
                            .toFloat(),
                        parts[0].toFloat()
                    )
                    ProfileManager.applyConfig(this, "lat-" + center.y + "-lon-" + center.x)
                } else {
                    showOpenLinkDialog(text)
                }
            }
        } else if (text.startsWith("https://goo.gl/maps/") || text.startsWith("https://tinyurl.com") || text.startsWith(
                "https://chk.me"
            ) || text.startsWith("https://bit.ly") || text.startsWith("http://bit.ly") || text.startsWith("chk.me")
        ) {
            val finalUri = if (text.startsWith("http")) text else "https://$text"
            logDebug(this, RedirectLog(finalUri))
            Thread {
                fetchUrl(finalUri, this, text)
            }.start()
        } else if (text.startsWith("https://map.geo.admin") && text.contains("center=")) {
            val swissPos: String = text.split("center=")[1]
            val parts: List<String> = swissPos.split("&")
            val coords: List<String> = parts[0].split(",")
            if (coords.size > 1) {
                handleMapUri(
                    "swisspos://" + coords[0].toFloat().toInt() + "-" + coords[1].toFloat().toInt()
                )
            } else {
                handleMapUri(parts[0])
            }
        } else if (text.lowercase(Locale.ROOT).startsWith("http") && (text.lowercase(Locale.ROOT)
                .endsWith(
                    ".gpx"
                ) || text.lowercase(Locale.ROOT).endsWith(".kml"))
        ) {
            // Track files are loaded on the IO dispatcher, and only when DownloadManager allows
            // downloading.
            if (DownloadManager.canDownload(true)) {
                CoroutineScope(Job().plus(Dispatchers.IO)).launch(
                    block = LoadUrlAndCenterAction(text, this@MainActivity)
                )
            }
        } else if (text.startsWith("https://swisstopo.app/u/")) {
            val encoded: String = text.substring(24)
            try {
                val decoded = String(Base64.getDecoder().decode(encoded.toByteArray(Charsets.UTF_8)), Charsets.UTF_8)
                if (DownloadManager.canDownload(true)) CoroutineScope(Job().plus(Dispatchers.IO)).launch(
                    block = LoadUrlFallbackAction(decoded, this, text)
                )
            } catch (ex: UnsupportedEncodingException) {
            }
        } else if (text.length == 11 && text[8] == '+') {
            val parsed = GeoUtils.decodeLocator(text, "")
            if (parsed != null && parsed.third.toInt() == 8) {
                val center = PointF(parsed.first.toFloat(), parsed.second.toFloat())
                ProfileManager.applyConfig(this, "lat-" + center.y + "-lon-" + center.x)
            }
        } else {
            showOpenLinkDialog(text)
        }
    }


    /**
     * The four lists are parallel, with one row per recognised element. Values outside 0..5 add no
     * row, which keeps the lists aligned. The dialog's "which" is an index into these rows, not
     * into selectListElements.
     */
    override fun showDrawingOptions(selectListElements: Array<Int>, gravity: Int) {
        val ids: MutableList<String> = ArrayList()
        val titles: MutableList<String> = ArrayList()
        val icons: MutableList<Int> = ArrayList()
        val extras: MutableList<String> = ArrayList()
        for (integer in selectListElements) {
            when (integer) {
                0 -> {
                    ids.add("1")
                    titles.add(this.getString(R.string.draw_linebreak))
                    icons.add(2131165306)
                    extras.add("NULL")
                }

                1 -> {
                    ids.add("2")
                    titles.add(this.getString(R.string.draw_writing))
                    icons.add(2131165309)
                    extras.add("NULL")
                }

                2 -> {
                    ids.add("2")
                    titles.add(this.getString(R.string.draw_eraser))
                    icons.add(2131165631)
                    extras.add("NULL")
                }

                3 -> {
                    ids.add("3")
                    titles.add(this.getString(R.string.draw_poly))
                    icons.add(2131165308)
                    extras.add("NULL")
                }

                4 -> {
                    ids.add("4")
                    titles.add(this.getString(R.string.draw_elevation))
                    icons.add(2131165307)
                    extras.add("NULL")
                }

                5 -> {
                    ids.add("5")
                    titles.add(this.getString(R.string.draw_obstacle))
                    icons.add(2131165310)
                    extras.add("NULL")
                }
            }
        }
        val adapter = TouchObjectListAdapter(
            getApplicationContext(),
            titles,
            icons,
            ids,
            gravity,
            extras
        )

        AlertDialog.Builder(this, R.style.Theme_SPM_Dialog_Dark)
            .setAdapter(adapter) { dialog, which ->
                onDrawingOptionSelected(selectListElements, this, dialog, which)
            }.show()
    }


    /**
     * Scanning needs API 26 or later. The scan counter is bumped only when the scanner is actually
     * launched.
     */
    override fun startQrScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // Permission already granted, open scanner
                val intent: Intent = Intent(this, QRCodeScanningActivity::class.java)
                activityResultLauncher.launch(intent)
                ProfileManager.incrementCounter("numQRscans", this)
            } else {
                // Request permission
                requestCameraPermission()
            }
        } else {
            Toast.makeText(this, "Not supported on this device", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * While a storage root exists, every call deletes the ch_names.db and ch_trails.db files
     * there. The returned name depends only on the default country.
     */
    override fun getGeoNamesDbName(): String {
        val baseDir = AppStorage.Companion.getStorageRoot(this)

        if (baseDir == null) {
            return "ch_geonames_" + this.getString(R.string.default_country) + ".db"
        }

        val chNames = File("$baseDir/ch_names.db")
        if (chNames.exists()) {
            chNames.delete()
        }

        val chTrails = File("$baseDir/ch_trails.db")
        if (chTrails.exists()) {
            chTrails.delete()
        }


        return "ch_geonames_" + this.getString(R.string.default_country) + ".db"
    }

    /**
     * The timetable database is created on first use and reused afterwards.
     */
    fun getDatabase(): SbbTimetableDatabase {
        if (database == null) {
            database = SbbTimetableDatabase(this, "sbb.db", "\u00d6V/TP/PT")
        }
        return database!!
    }

    fun getTipsEnabled(): Boolean {
        return firstRun
    }

    fun setTipsEnabled(enabled: Boolean) {
        this.firstRun = enabled
    }


    fun getNextRefreshTime(): Long {
        return lastRefreshTime
    }


    fun setNextRefreshTime(refreshTime: Long) {
        lastRefreshTime = refreshTime
    }

    override fun showSelection(list: MutableList<out GeoObject?>, fromLongPress: Boolean) {
        val numPointObjects = list.count { it is PointObjectFull }

        // The hide-POIs tip is queued only when 2 to 6 point objects were touched and the
        // "tip_hidepois" preference is not set.
        if (numPointObjects in 2..6 && this.tipManager != null && !this.prefs.getBoolean(
                "tip_hidepois",
                false
            )
        ) {
            this.tipManager!!.enqueueTip("tip_hidepois")
            this.tipManager!!.showContextualTip()
        }

        overlaySettingsContainer.visibility = View.GONE
        // While only maps are shown, a touch restores the hidden layers and redraws; the touched
        // objects are not shown as a selection.
        if (mapView.hideAllButMaps) {
            mapView.hideAllButMaps = false
            mapView.redrawMapBuffer(null as String?, null as String?, reason = "objects touched")
        } else {
            super.showSelection(list, fromLongPress)
        }
    }

    fun getSettingsVisible(): Boolean {
        return settingsVisible
    }

    override fun setZoomControls(afterZoom: Boolean) {
        if (afterZoom) {
            this.tipManager?.enqueueTip("tip_overview")
        }

        // The offline list is refreshed only when the map scale changes. Because lastMapScale
        // starts at 0, the first call with a nonzero scale refreshes it.
        if (lastMapScale != mapView.level.mapScale) {
            val currentFragment = this.currentFragment
            if (currentFragment is OfflineMapFragment) {
                currentFragment.refreshList()
            }
            lastMapScale = mapView.level.mapScale
        }
    }

    override fun getOrCreateTileDownloader(): MapSheetNameLoader {
        if (this.tileDownloader == null) {
            this.tileDownloader = MapSheetNameLoader()
            // The sheet-name file must be set before init, which receives the map view.
            this.tileDownloader!!.setFileName("ch_sheet_name_encoding.csv")
            this.tileDownloader!!.init(this.mapView)
        }
        return this.tileDownloader!!
    }

    override fun updateCenter(newCenter: PointF?, lastPixelOffsets: Float?) {
        super.updateCenter(newCenter, lastPixelOffsets)

        updateOverlayButtonVisibility()


        // Any active route overlay is dismissed as soon as the centre moves.
        if (this.mapDownloader2 != null && this.mapDownloader2!!.isActive()) {
            if (this.mapDownloader2 != null) this.mapDownloader2!!.dismiss()
        }
        val mapBuffer = mapView.mapBuffer
        // This restarts the dash timing from the moment of the centre change.
        mapBuffer?.startdashing = System.currentTimeMillis()
        val zoomFragment =
            this.supportFragmentManager.findFragmentById(R.id.l_zoom) as? MapZoomFragment
        if (zoomFragment != null) zoomFragment.updateScale()
    }
}
