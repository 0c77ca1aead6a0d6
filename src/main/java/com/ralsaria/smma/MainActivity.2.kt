package com.ralsaria.smma

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PointF
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.GravityCompat
import androidx.fragment.app.FragmentContainerView
import billing.PurchaseListener
import app.search.InfoWebFragment
import app.search.MapListFragment
import app.search.OfflineMapFragment
import app.search.OnlineMessageLoader
import app.search.OverlayAlphaFragment
import app.search.RouteOverlay
import app.search.SbbTimetableDatabase
import app.search.SwissMapTypeFragment
import app.search.TipController
import app.ui.SettingsFragment
import app.ui.TouchObjectListAdapter
import app.ui.TrackListFragment
import app.ui.WaypointListFragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryProductDetailsParams
import com.ralsaria.mapslibrary.DownloadManager
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.MapObjectList
import com.ralsaria.mapslibrary.MapType
import com.ralsaria.mapslibrary.logDebug
import com.ralsaria.mapslibrary.logError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.net.URL
import java.net.UnknownHostException
import java.nio.charset.Charset

class MainActivity : MapActivity(), DownloadManager.DownloadListener {

    lateinit var mapTypes: List<MapType>

    private var adapter: TouchObjectListAdapter? = null
    lateinit var activeLayer: MapObjectList
    private var database: SbbTimetableDatabase? = null
    var lastMapScale = 0

    private var mapTypeTextView: TextView? = null

    private lateinit var updateMapsTextView: TextView
    lateinit var makeDetailViewHTML: TextView
    lateinit var helpTextView: TextView

    private var layerMenuItem: ImageButton? = null

    private var overlaySettingsFragmentContainer: FragmentContainerView? = null
    private var overlaySettingsFragment: OverlayAlphaFragment? = null

    private var tipManager: TipController? = null
    private var routeOverlay: RouteOverlay? = null
    private var billingClient: BillingClient? = null
    private var hasSubscription = false
    private var onMapContributionVisible = false

    private var mapUpdateDone = false
    private var defaultScale = 1_000_000

    private var defaultCenter = PointF(8.720757f, 47.239635f)

    private val defaultMapTypeNames = listOf("CH_Landeskarte", "CH_Orthophoto", "OSM",
        "OSMTopo", "MapTilerSat", "CH_Winter", "CH_Aviation", "CH_History", "CH_Orthophoto1946", "CH_Landeskarte25000",
        "OSM_cadasat", "CH_Geologie", "CH_Relief")
    /**
     * actions starts as the same list instance as defaultMapTypeNames.
     */
    private var actions = defaultMapTypeNames
    private var currentMapName = "CH_Landeskarte"

    private var gpsLatText = "???"
    private var gpsLonText = "???"
    /**
     * This starts 15 000 ms after construction, while lastActionTime starts 50 000 ms before it.
     */
    private var nextRefreshTime = System.currentTimeMillis() + 15000
    private var lastCheckTime = System.currentTimeMillis()

    private var firstRun = true

    /**
     * The listener passes this activity on, so purchase results are handled against the live
     * instance.
     */
    private val purchaseListener = PurchaseListener { result, purchases ->
        onPurchaseHistoryChecked(this, result, purchases) }

    /**
     * Both products are subscriptions and are queried together.
     */
    private val productIds = listOf(
        QueryProductDetailsParams.Product.newBuilder().setProductId("com.ralsaria.swisspromap.yearly_a").setProductType(BillingClient.ProductType.SUBS).build(),
        QueryProductDetailsParams.Product.newBuilder().setProductId("com.ralsaria.swisspromap.weather.y_a").setProductType(BillingClient.ProductType.SUBS).build()
    )

    private val pendingPurchases: MutableMap<String, Any> = mutableMapOf()

    /**
     * Work posted to this handler runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var lastActionTime = System.currentTimeMillis() - 50000

    private val requestCode = 234

    /**
     * The Activity Result API requires registration before the activity is started, so this is
     * done in a property initializer at construction time.
     */
    private var activityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> onQrCodeResult(this, result) }

    private fun onWeatherAboutMenuClicked(activity: MainActivity, v: View) {
        drawerLayout.closeDrawer(GravityCompat.START)
        val f = InfoWebFragment().apply {
            setDirectory("aboinfoweather")
            setTitleResId(R.string.info_weather)
        }
        showFragment(f)
    }

    private fun showOnboarding() {
        // Once a map update has been done, messages are never loaded again through this path.
        if (mapUpdateDone) {
            return
        }
        OnlineMessageLoader(this).downloadMessages()
    }

    private fun showLinkDialog(text: String) {
        androidx.appcompat.app.AlertDialog.Builder(this, androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dialog_Alert).apply {
            setTitle(2131820779)
            setMessage(text)
            setPositiveButton(2131820941) { dialog, _ -> onOpenLinkConfirmed(text, this@MainActivity, dialog) }
            setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
            setCancelable(true)
        }.create().show()
    }

    private fun onOpenLinkConfirmed(text: String, activity: MainActivity, dialog: DialogInterface) {
        // If no app can handle the link, an explanation is shown and the link is copied to the
        // clipboard instead. The dialog is cancelled in both cases.
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(text)))
        } catch (e: ActivityNotFoundException) {
            androidx.appcompat.app.AlertDialog.Builder(activity, androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dialog_Alert)
                .setMessage(2131820780)
                .setPositiveButton(R.string.ok) { _, _ -> activity.cancel() }
                .show()
            GeoUtils.copyToClipboard(activity, text)
        }
        dialog.cancel()
    }

    private fun setupMapLayers() {
        var layer = MapObjectList(this,
            "ch_oev.db",
            getString(R.string.menu_public_transport),
            "public_transport_exp")
        layer.mapLevel = R.drawable.ic_transport_menu
        mapObjects.add(layer)

        layer = MapObjectList(this,
            "ch_ways.db",
            getString(R.string.menu_ways),
            "WaysTitle_exp")
        layer.mapLevel = R.drawable.ic_way
        layer.isReloadPending = true
        mapObjects.add(layer)

        layer = MapObjectList(this,
            "osm_pois_" + getString(R.string.country) + ".db",
            getString(R.string.menu_pois),
            "osm_pois_exp")
        layer.mapLevel = R.drawable.pois
        layer.legendName = "osm_pois_exp"
        mapObjects.add(layer)

        layer = MapObjectList(this,
            "ch_wiki_" + getString(R.string.country) + ".db",
            getString(R.string.menu_wiki),
            "wikipedia_places_exp")
        layer.mapLevel = R.drawable.wiki
        mapObjects.add(layer)

        layer = MapObjectList(this,
            "osm_mtb.db",
            getString(R.string.menu_mtb),
            "OSM_MTB_exp")
        layer.mapLevel = R.drawable.osm_mtb
        mapObjects.add(layer)

        layer = MapObjectList(this,
            "closedways_" + getString(R.string.country) + ".db",
            getString(R.string.menu_closed_ways),
            "closed_ways_exp")
        layer.mapLevel = R.drawable.closed_ways
        mapObjects.add(layer)

        layer = MapObjectList(this,
            "chm_" + getString(R.string.country) + ".db",
            getString(R.string.chm),
            "MenuShowCHMobile_exp")
        layer.mapLevel = R.drawable.chm
        mapObjects.add(layer)

        // These writes run on every call. A user's choice for the a.1, a.2, a.3 and l.5 keys is
        // reset to false each time, and an enabled a.8 always switches on a.14. They happen before
        // the layer below is built.
        if ( prefs.getBoolean("show.bazl_" + getString(R.string.country) + ".a.8", false) ) {
            prefs.edit().putBoolean("show.bazl_" + getString(R.string.country) + ".a.14", true).apply()
        }
        prefs.edit().putBoolean("show.bazl_" + getString(R.string.country) + ".a.1", false).apply()
        prefs.edit().putBoolean("show.bazl_" + getString(R.string.country) + ".a.2", false).apply()
        prefs.edit().putBoolean("show.bazl_" + getString(R.string.country) + ".a.3", false).apply()

        prefs.edit().putBoolean("show.bazl_" + getString(R.string.country) + ".l.5", false).apply()

        layer = MapObjectList(this,
            "bazl_" + getString(R.string.country) + ".db",
            getString(R.string.bazl_menu) + getString(R.string.ch),
            "MenuShowFlight_exp")
        layer.mapLevel = R.drawable.bazl
        mapObjects.add(layer)

        layer = MapObjectList(this,
            "ch_communities.db",
            getString(R.string.menu_official_plzupload_alt),
            "plz_exp")
        layer.mapLevel = R.drawable.community
        layer.isDbStale = true
        mapObjects.add(layer)

        layer = MapObjectList(this,
            "ch_herden_" + getString(R.string.country) + ".db",
            getString(R.string.menu_hounds),
            "houndlegend")
        layer.mapLevel = R.drawable.hound
        layer.isDbStale = true
        layer.legendName = "houndlegend"
        mapObjects.add(layer)

        layer = MapObjectList(this,
            "ch_schiess_" + getString(R.string.country) + ".db",
            getString(R.string.menu_schiess),
            "schiesslegend")
        layer.mapLevel = R.drawable.schiesstage
        layer.isDbStale = true
        layer.legendName = "schiesslegend"
        mapObjects.add(layer)

        layer = MapObjectList(this,
            "osm_wetland_" + getString(R.string.country) + ".db",
            getString(R.string.menu_wetland),
            "wetland_legend")
        layer.mapLevel = R.drawable.wetland
        layer.legendName = "wetland_legend"
        mapObjects.add(layer)

        layer = MapObjectList(this,
            "ch_osm_forest.db",
            getString(R.string.menu_forest),
            "forest_legend")
        layer.mapLevel = R.drawable.forest
        layer.legendName = "forest_legend"
        mapObjects.add(layer)

        // additional databases selected in the preferences
        val country = getString(R.string.country)
        // getStringSet may return null, so selectedDbs stays nullable and each use checks for it.
        val selectedDbs = prefs.getStringSet("com.ralsaria.smma.pref_OSMAdditional", emptySet<String>())
            ?.toTypedArray()

        for (entry in getMapTypes()) {
            // Map types with no downloads for this country are skipped.
            val downloads = entry.db_downloads?.get(country) ?: continue
            for (download in downloads) {
                // Only downloads whose db name the user selected become layers.
                if (selectedDbs == null || selectedDbs.none { it == download.db }) continue

                layer = MapObjectList(
                    this,
                    download.db,
                    (prefs.getString("displayName_" + download.db, download.title) ?: download.title)!!,
                    "legend_" + download.db
                )
                mapObjects.add(layer)
            }
        }

        // selected databases that no map type offers for this country
        if (selectedDbs != null) {
            // A selected database that no map type offers for this country still gets a layer,
            // titled with its file name. The check against mapObjects keeps it from duplicating a
            // layer that already exists.
            selectedDbs.forEach { dbname ->
                if (mapObjects.isNullOrEmpty() || mapObjects.none { it.dbName == dbname }) {

                    layer = MapObjectList(
                        this,
                        dbname,
                        dbname,
                        "unknown_exp"
                    )

                    mapObjects.add(layer)
                }

            }
        }
    }

    private fun onHelpMenuClicked(activity: MainActivity, v: View) {
        activity.drawerLayout.closeDrawer(GravityCompat.START)
        activity.showFragment(SettingsFragment())
    }

    private fun onLayersMenuClicked(activity: MainActivity, v: View) {
        activity.drawerLayout.closeDrawer(GravityCompat.START)
        activity.showFragment(TrackListFragment())
    }

    private fun onRouteMenuClicked(activity: MainActivity, v: View) {
        activity.drawerLayout.closeDrawer(GravityCompat.START)
        activity.showFragment(SwissMapTypeFragment())
    }

    private fun onTrackMenuClicked(activity: MainActivity, v: View) {
        activity.drawerLayout.closeDrawer(GravityCompat.START)
        activity.showFragment(MapListFragment())
    }

    private fun onWaypointMenuClicked(activity: MainActivity, v: View) {
        activity.drawerLayout.closeDrawer(GravityCompat.START)
        activity.showFragment(WaypointListFragment())
    }

    private fun onAboutMenuClicked(activity: MainActivity, v: View) {
        activity.drawerLayout.closeDrawer(GravityCompat.START)
        val f = InfoWebFragment().apply {
            setDirectory("aboinfo")
            setTitleResId(R.string.title_info)
        }
        activity.showFragment(f)

    }

    private fun onMapUpdateMenuClicked(activity: MainActivity, v: View) {
        activity.drawerLayout.closeDrawer(GravityCompat.START)

        val lastUpdateSet = prefs.getLong("lastUpdatesCSV", 0)
        // The update prompt appears only when the last completed update is older than the last
        // date read from the server, and only for layer names containing "CH". Otherwise the
        // offline map list opens directly.
        if ( prefs.getLong("lastMapUpdateCompleted", 0) < lastUpdateSet
                && activity.mapLayerName.contains("CH")) {

            AlertDialog.Builder(activity, androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dialog_Alert).apply {
                setMessage(getString(R.string.updatemapsnow))
                setPositiveButton(R.string.ok) { dialog, _ -> onUpdateMapsConfirmed(activity, dialog) }
                setNegativeButton(R.string.cancel) { dialog, _ -> onUpdateMapsDeclined(activity, dialog) }
                setCancelable(true)
            }.create().show()
        } else {
            // requestReturn(true) is called together with opening the offline map list, both here
            // and after a declined update.
            activity.showFragment(OfflineMapFragment())
            activity.requestReturn(true)
        }
    }

    private fun onUpdateMapsConfirmed(activity: MainActivity, dialog: DialogInterface) {
        // The banner is cleared right after the download starts so it no longer offers an update
        // that is already running.
        activity.checkMapDownload()
        activity.updateMapsTextView.text = ""
        dialog.cancel()
    }

    private fun onUpdateMapsDeclined(activity: MainActivity, dialog: DialogInterface) {
        activity.showFragment(OfflineMapFragment())
        activity.requestReturn(true)
        dialog.cancel()
    }

    private fun checkForMapUpdates() {
        try {
            // updateMapsTextView is lateinit and first bound here, so onUpdateMapsConfirmed fails
            // with UninitializedPropertyAccessException if it runs before this method.
            updateMapsTextView = findViewById(R.id.updateMapsTextView)
            updateMapsTextView.text = ""

            // The update banner applies only to layer names containing "CH", and is hidden
            // otherwise.
            if ( ! mapLayerName.contains("CH")) {
                updateMapsTextView.visibility = View.GONE
            } else {
                // The server is contacted only when DownloadManager allows network use.
                if (DownloadManager.instance.isNetworkAllowed(false)) {
                    fun showUpdateSwisstopoLayers(a: MainActivity) {
                        a.updateMapsTextView.visibility = View.VISIBLE
                        a.updateMapsTextView.text = a.getString(R.string.map_updated_at_swisstopo)
                    }

                    // Each call starts a new scope with its own Job.
                    CoroutineScope(Job() + Dispatchers.IO).launch {
                        try {
                            // The server file holds only a version stamp. Whitespace such as a
                            // trailing newline is stripped so it does not reach the ISO date
                            // parser.
                            val updateUrl = URL(mapView.mapServer + "SPM_Updates.csv.version")
                            val cset = Charset.forName("UTF-8")
                            val crawledVersion = String(updateUrl.readBytes(), cset).filterNot { it.isWhitespace() }

                            val crawledDate = GeoUtils.parseIsoDate(crawledVersion).time

                            // This stores the server date in milliseconds under "lastUpdatesCSV".
                            // onMapUpdateMenuClicked compares it with "lastMapUpdateCompleted" to
                            // decide whether to offer an update first.
                            prefs.edit().putLong("lastUpdatesCSV", crawledDate).apply()

                            val lastUpdatesCSV = prefs.getLong("lastMapUpdateCompleted", 0)
                            logDebug { "SPM_Updates.csv.version: $crawledDate, lastMapUpdateCompleted: $lastUpdatesCSV" }

                            // the server offers newer map data than the last completed update
                            if (lastUpdatesCSV < crawledDate) {
                                // The coroutine runs on Dispatchers.IO, and views may only be
                                // touched on the main thread, so the banner is shown through
                                // runOnUiThread.
                                runOnUiThread {
                                    showUpdateSwisstopoLayers(this@MainActivity)
                                }
                            }
                        } catch (e: UnknownHostException) {
                            logError { "Unknown host: $e" }
                        } catch (e: Exception) {
                            logError { "Updates file cannot be loaded: $e" }
                        }

                    }

                }
            }
        } catch (e1: Exception) {
            logError { "Map update check failed: $e1" }
        }

    }
}
