/*
 * Runs the main map screen. It builds the map-object layers and the map types, wires the drawer
 * and the action buttons, answers taps, long presses, QR codes and view intents, and tracks
 * subscription, trial and weather status through the Play Billing client. Links from QR scans,
 * redirects and map-service URLs go through handleMapUri, which turns known forms into a
 * "lat-…-lon-…" string or a config for ProfileManager.applyConfig. Subscription state lives in
 * subscriptionActive and in the lastPurchasedOK, weatherCalibration and trial preferences, which
 * onCreate, onResume, the billing callbacks and handlePurchase update. onCreate loads mapTypes
 * before anything reads them, onResume starts the one-second loop on handler, and onPause removes
 * it.
 */
package com.ralsaria.smma

import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import app.billing.await
import app.search.MapUpdater
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.ralsaria.mapslibrary.DownloadManager
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.logDebug
import com.ralsaria.mapslibrary.logError
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.net.URL
import java.net.URLConnection
import java.nio.charset.Charset
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.GravityCompat
import androidx.fragment.app.FragmentContainerView
import com.android.billingclient.api.PurchasesUpdatedListener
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
import com.android.billingclient.api.QueryProductDetailsParams
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.MapObjectList
import com.ralsaria.mapslibrary.MapType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.net.UnknownHostException
import android.graphics.Color
import android.os.Environment
import android.text.InputType
import android.util.Log
import android.widget.AdapterView
import android.widget.ListView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.ralsaria.mapslibrary.AppStorage
import com.ralsaria.mapslibrary.SrtmElevation
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import kotlinx.coroutines.async
import app.data.KmlWriter
import app.data.ProfileManager
import app.data.Track
import app.data.TrackFileParser
import android.os.Build
import android.util.TypedValue
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryPurchasesParams
import com.ralsaria.mapslibrary.DhmTileCache
import com.ralsaria.mapslibrary.LineObject
import com.ralsaria.mapslibrary.logWarning
import app.data.TrackDatabase
import app.data.Waypoint
import java.util.Calendar
import app.search.MapZoomFragment
import app.ui.TrackEditFragment
import app.ui.WaypointFragment
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.AcknowledgePurchaseParams
import app.data.Trackpoint
import app.search.ImageListAdapter
import kotlinx.coroutines.withContext
import android.text.InputFilter
import android.widget.EditText
import com.ralsaria.mapslibrary.DbDownloadEntry
import com.ralsaria.mapslibrary.MapView
import com.google.android.material.navigation.NavigationView
import panels.QueryPanel
import com.ralsaria.mapslibrary.MapOverlayView
import android.content.pm.PackageManager
import android.widget.Button
import com.ralsaria.mapslibrary.gui.TextArc
import app.search.InfoFragment
import app.search.PdfExporter
import app.search.SearchFragment
import app.search.SearchFragment2
import app.ui.MenuEntry
import androidx.appcompat.content.res.AppCompatResources
import com.android.billingclient.api.BillingFlowParams
import com.ralsaria.mapslibrary.PointObject
import com.ralsaria.mapslibrary.SelectionDialog
import com.ralsaria.mapslibrary.Translation
import com.ralsaria.mapslibrary.showAlert
import app.ui.PoiDetailFragment
import kotlinx.serialization.json.Json
import app.search.HtmlFragment
import app.search.RouteFragment
import app.weather.AssetController
import java.io.FileNotFoundException
import java.text.DateFormat
import java.util.Locale
import java.util.Scanner
import android.Manifest
import androidx.activity.result.ActivityResultCallback
import com.ralsaria.mapslibrary.GeoObject
import com.ralsaria.mapslibrary.MapSheetNameLoader
import com.ralsaria.mapslibrary.PointObjectFull
import java.io.UnsupportedEncodingException
import java.util.Base64
import android.os.Bundle
import android.os.StrictMode
import app.weather.LoadingOverlay
import app.weather.WeatherReport
import com.android.billingclient.api.PendingPurchasesParams
import java.util.GregorianCalendar
import androidx.fragment.app.commit
import androidx.fragment.app.replace
import app.search.LegendFragment
import app.ui.MapObjectsFragment
import com.android.billingclient.api.BillingClientStateListener
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener
import kotlinx.coroutines.MainScope

class MainActivity : MapActivity(), DownloadManager.DownloadListener, SelectionDialog.Listener, CoroutineScope by MainScope() {

	/**
	 * Each of these log classes is a () -> String function object. It captures a value when it is
	 * built and formats its message only when invoke is called, so it can be passed where the log
	 * helpers take a message lambda, as handleMapUri does with QrCodeLog.
	 */
	class QrCodeLog(private val code: String) : () -> String {
		override fun invoke(): String = "GOT QR CODE: $code"
	}
	class IconTouchLog(private val name: String) : () -> String {
		override fun invoke(): String = "Touched icon for $name"
	}
	/**
	 * invoke calls JSONObject.getString("error"), which throws JSONException when the key is
	 * absent. Wrap only objects already known to carry an "error" entry.
	 */
	class ErrorMessageLog(private val json: JSONObject) : () -> String {
		override fun invoke(): String = "The Error is: " + json.getString("error")
	}
	class RedirectLog(private val url: String) : () -> String {
		override fun invoke(): String = "Redirecting: $url"
	}
	/**
	 * The URL is read when invoke runs, not when the object is built. fetchUrl passes the
	 * connection after opening its input stream, so the logged address is the one the connection
	 * ended at.
	 */
	class RedirectedUrlLog(private val connection: URLConnection) : () -> String {
		override fun invoke(): String = "Redirected URL: ${connection.url}"
	}
	class BillingConnectionFailedLog(private val result: BillingResult) : () -> String {
		override fun invoke(): String = "Cannot connect to billing service. Code ${result.responseCode}: ${result.debugMessage}"
	}
	object NoBillingConnectionLog : () -> String {
		override fun invoke(): String = "No connection to Google Play possible"
	}
	class PurchasedWithin7DaysLog(private val since: Long) : () -> String {
		override fun invoke(): String = "Mark as purchased since we got positive Google Play response during last 7 days ($since days)"
	}
	class Purchased30DayCheckLog(private val since: Long) : () -> String {
		override fun invoke(): String = "Purchased since we got positive Google Play response during last 30 days ($since days)"
	}
	class Purchased30DayLog(private val since: Long) : () -> String {
		override fun invoke(): String = "Purchased since we got positive Google Play response during last 30 days ($since days)"
	}
	object ProductDetailsMissingLog : () -> String {
		override fun invoke(): String = "**** Can not purchase, we don't have the product-details"
	}
	class AcknowledgeResponseLog(private val responseCode: BillingResult) : () -> String {
		override fun invoke(): String = "Acknowledge Response ResponseCode: ${responseCode.responseCode} DebugMessage: ${responseCode.debugMessage} "
	}
	class DownloadFailedLog(private val download: DownloadManager.Download) : () -> String {
		override fun invoke(): String = "Download failed: ${download.requestResponse}"
	}
	class DownloadFinishedLog(private val download: DownloadManager.Download) : () -> String {
		override fun invoke(): String = "Download finished with response: ${download.requestResponse}"
	}

	/**
	 * Assigned and connected in onCreate. queryProductDetails, purchase, handlePurchase and
	 * onResume all read it, so none of them may run before onCreate. onResume also checks isReady
	 * before it queries purchases.
	 */
	private lateinit var billingClient: BillingClient

	private suspend fun queryPurchases(queryParams: AcknowledgePurchaseParams.Builder) =
		billingClient.await(queryParams.build())

	/**
	 * Only starts the product-details query. Its answer arrives later in onProductDetailsResponse,
	 * which fills pendingPurchases, sets the price texts and then queries the purchases.
	 */
	suspend fun CoroutineScope.verifyPurchasesInBackground() {
		queryProductDetails()
	}

	/**
	 * Reloads the tracks and then moves the map. With a centre from the import, a copy of that
	 * point becomes the map centre, so later changes to the caller's PointF do not move the map.
	 * Without a centre it zooms to fit mapView.tracks, and it does nothing when that list is
	 * empty.
	 */
	private fun centerOrFitTracks(center: PointF?) {
		reloadTracks()
		if (center != null) {
			mapView.center = PointF(center.x, center.y)
		} else if (mapView.tracks.isNotEmpty()) {
			GeoUtils.zoomToTracks(mapView.tracks, this)
		}
	}

	/**
	 * Reads the whole URL as UTF-8 text in one blocking call, so it must run off the main thread.
	 * The content and its URL go to importFileData, whose returned centre may be null.
	 */
	suspend fun CoroutineScope.loadUrlAndCenter(url: String) {
		try {
			val content = URL(url).readText(Charset.forName("UTF-8"))
		
			val center = importFileData(url, content)
		
			// The map is moved on the main looper one second after the import. A null centre makes
			// centerOrFitTracks zoom to the loaded tracks instead.
			Handler(Looper.getMainLooper()).postDelayed({
				centerOrFitTracks(center)
			}, 1000)
		} catch (ex: java.net.UnknownHostException) {
			// Both failure kinds end the same way, with showMessage(url). Only the log text tells
			// an unresolved host apart from any other exception thrown by the read or the import.
			logError(this) { "Could not resolve $url: $ex" }
			showMessage(url)
		} catch (ex: Exception) {
			logError(this) { "Could not load $url: $ex" }
			showMessage(url)
		}
	}

	/**
	 * Same steps as loadUrlAndCenter, except that a failure shows urlFallback instead of the
	 * address that was read. The message can therefore name a text other than url, such as the
	 * encoded link the user actually scanned.
	 */
	suspend fun CoroutineScope.loadUrlFallback(url: String, urlFallback: String) {
		try {
			val content = URL(url).readText(Charset.forName("UTF-8"))
			val center = importFileData(url, content)
			
			Handler(Looper.getMainLooper()).postDelayed({
				centerOrFitTracks(center)
			}, 1000)
		} catch (ex: java.net.UnknownHostException) {
			
			logError(this) { "Could not resolve $url: $ex" }
			showMessage(urlFallback)
		} catch (ex: Exception) {
			logError(this) { "Could not load $url: $ex" }
			showMessage(urlFallback)
		}
	}

	private fun releaseResources(mapUpdater: MapUpdater) {
		mapUpdater.startUpdate()
	}

    /**
     * Non-null while a long-press action menu from showMapActionMenu is open. showMapActionMenu
     * builds a new dialog only when this is null. Every branch of onMapActionSelected and
     * clearInfoDialog reset it, and the weather callback in onLongPressAt refreshes the open list
     * through it.
     */
    private var adapter: TouchObjectListAdapter? = null
    lateinit var activeLayer: MapObjectList
    /**
     * Created on first use by getDatabase and kept for the activity's lifetime.
     */
    private var database: SbbTimetableDatabase? = null
    /**
     * The map scale last seen by setZoomControls. A different scale makes an open
     * OfflineMapFragment refresh its list.
     */
    var lastMapScale = 0


    private lateinit var updateMapsTextView: TextView
    lateinit var makeDetailViewHTML: TextView
    lateinit var helpTextView: TextView

    private var layerMenuItem: ImageButton? = null


    var tipManager: TipController? = null
    var routeOverlay: RouteOverlay? = null
    private var onMapContributionVisible = false

    /**
     * Set only by markMapUpdateCompleted, on the launch that first stores its preference key.
     * While it is true, showOnboarding fetches no messages.
     */
    private var mapUpdateDone = false
    /**
     * The fallback scale and centre returned by getDefaultScale and getDefaultCenter. The centre
     * is the same point loadDemoContent centres the demo track on, with x as longitude and y as
     * latitude.
     */
    private var defaultScale = 1_000_000

    private var defaultCenter = PointF(8.720757f, 47.239635f)

    /**
     * The built-in map types. loadMapTypes looks for "<name>.json" first in the private data
     * directory and then under data/ in the assets, and appends the names stored in the
     * additionalMapJSONs preference.
     */
    private val defaultMapTypeNames = listOf("CH_Landeskarte", "CH_Orthophoto", "OSM",
        "OSMTopo", "MapTilerSat", "CH_Winter", "CH_Aviation", "CH_History", "CH_Orthophoto1946", "CH_Landeskarte25000",
        "OSM_cadasat", "CH_Geologie", "CH_Relief")

    /**
     * onProductDetailsResponse writes the yearly product's formatted price into gpsLatText and the
     * weather product's price into gpsLonText. onCreate first sets both to the leerzeichen string
     * resource.
     */
    var gpsLatText = "???"
    var gpsLonText = "???"
    /**
     * Before this time the periodic loop shows no recurring contextual tip. handleUserInteraction
     * pushes it 15 s ahead, and each shown tip pushes it 10 s ahead.
     */
    private var nextRefreshTime = System.currentTimeMillis() + 15000
    /**
     * The time the 30-second POI prompt check last ran setPoisPrompt. It is updated only when one
     * of the two world profiles matched.
     */
    private var lastCheckTime = System.currentTimeMillis()

    /**
     * Backs getTipsEnabled and setTipsEnabled and starts as true.
     */
    private var firstRun = true

    /**
     * Every purchase update reported by the billing client goes to onPurchaseHistoryChecked, which
     * recomputes subscriptionActive from the reported list.
     */
    private val purchaseListener = PurchasesUpdatedListener { result, purchases ->
        onPurchaseHistoryChecked(this, result, purchases) }

    /**
     * The two subscription products that queryProductDetails asks for: the yearly product drives
     * subscriptionActive and the weather product drives weatherCalibration. The same ids appear as
     * literals throughout this class, so renaming one means changing every comparison.
     */
    private val productIds = listOf(
        QueryProductDetailsParams.Product.newBuilder().setProductId("com.ralsaria.swisspromap.yearly_a").setProductType(BillingClient.ProductType.SUBS).build(),
        QueryProductDetailsParams.Product.newBuilder().setProductId("com.ralsaria.swisspromap.weather.y_a").setProductType(BillingClient.ProductType.SUBS).build()
    )


    /**
     * A main-looper handler that carries the periodic loop of startPeriodicTasks. The loop itself
     * and onPause both clear everything queued on it.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * Starts 50 s in the past. The once-a-minute block of the periodic loop needs now -
     * lastActionTime > 60000, so its first run comes about 10 s after the activity is created
     * instead of a full minute later, provided the map buffer is ready.
     */
    private var lastActionTime = System.currentTimeMillis() - 50000

    /**
     * The request code passed to ActivityCompat.requestPermissions for the camera permission.
     */
    private val requestCode = 234

    /**
     * Wired to the drawer's weather row in updateMenu. It shows the "aboinfoweather" page, the
     * same content toggleSnowDepth opens when no weather calibration is active.
     */
    private fun onWeatherAboutMenuClicked(activity: MainActivity, v: View) {
        drawerLayout.closeDrawer(GravityCompat.START)
        val f = InfoWebFragment().apply {
            directory = "aboinfoweather"
            titleResId = R.string.info_weather
        }
        showFragment(f)
    }

    /**
     * onCreate calls this right after markMapUpdateCompleted. On the launch that first stores the
     * map-update key, mapUpdateDone is true and no online messages are fetched here. On later
     * launches the flag stays false and they are fetched.
     */
    private fun showOnboarding() {
        if (mapUpdateDone) {
            return
        }
        OnlineMessageLoader(this).downloadMessages()
    }

    /**
     * The fallback for any text handleMapUri cannot read as a position, and for short links
     * fetchUrl cannot resolve. The text is shown as it is and opened only after the user confirms.
     */
    private fun showLinkDialog(text: String) {
        androidx.appcompat.app.AlertDialog.Builder(this, androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dialog_Alert).apply {
            setTitle(R.string.open_link_title)
            setMessage(text)
            setPositiveButton(R.string.open) { dialog, _ -> onOpenLinkConfirmed(text, this@MainActivity, dialog) }
            setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
            setCancelable(true)
        }.create().show()
    }

    /**
     * Opens the text as an ACTION_VIEW URI. When no installed app handles it,
     * ActivityNotFoundException leads to a notice, and the text is copied to the clipboard
     * instead. The link dialog is cancelled in both cases.
     */
    private fun onOpenLinkConfirmed(text: String, activity: MainActivity, dialog: DialogInterface) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(text)))
        } catch (e: ActivityNotFoundException) {
            androidx.appcompat.app.AlertDialog.Builder(activity, androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dialog_Alert)
                .setMessage(R.string.no_app_for_link)
                .setPositiveButton(R.string.ok) { _, _ -> activity.cancel() }
                .show()
            GeoUtils.copyToClipboard(activity, text)
        }
        dialog.cancel()
    }

    /**
     * Fills mapObjects with the built-in layers in a fixed order, then adds the databases selected
     * in the preferences. onCreate calls it once, before updateMapObjects enables the visible
     * layers. Many file names end in the R.string.country value, so a value of "de" makes the POI
     * file "osm_pois_de.db". onMapActionSelected relies on the "ch_ways.db" layer added here.
     */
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

        // Adjusts the stored per-entry visibility flags of the bazl database on every start,
        // before its layer is created. A set "a.8" flag also sets "a.14", and "a.1", "a.2", "a.3"
        // and "l.5" are switched off. Each change is applied through its own editor.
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
        // When nothing is stored, the empty default set makes every download below be skipped. The
        // set is copied to an array once and searched for each download.
        val selectedDbs = prefs.getStringSet("com.ralsaria.smma.pref_OSMAdditional", emptySet<String>())
            ?.toTypedArray()

        for (entry in mapTypes) {
            // Map types with no downloads for this country, or with no db_downloads map at all,
            // are skipped by continue.
            val downloads = entry.db_downloads?.get(country) ?: continue
            for (download in downloads) {
                if (selectedDbs == null || selectedDbs.none { it == download.db }) continue

                // The title comes from the "displayName_<db>" preference when present, otherwise
                // from the download's own title. The legend name is "legend_" followed by the file
                // name.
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
            // The none check by dbName skips files the loop above already added, and selectedDbs
            // holds each name once, so this loop adds each leftover file at most once. Such a
            // layer uses its file name as title and the "unknown_exp" legend.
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

    /**
     * Wired to the drawer's settings row in updateMenu; it opens SettingsFragment.
     */
    private fun onHelpMenuClicked(activity: MainActivity, v: View) {
        activity.drawerLayout.closeDrawer(GravityCompat.START)
        activity.showFragment(SettingsFragment())
    }

    /**
     * Wired to the drawer's tracks row in updateMenu; it opens TrackListFragment.
     */
    private fun onLayersMenuClicked(activity: MainActivity, v: View) {
        activity.drawerLayout.closeDrawer(GravityCompat.START)
        activity.showFragment(TrackListFragment())
    }

    /**
     * Wired to the drawer's map type row in updateMenu; it opens SwissMapTypeFragment.
     */
    private fun onRouteMenuClicked(activity: MainActivity, v: View) {
        activity.drawerLayout.closeDrawer(GravityCompat.START)
        activity.showFragment(SwissMapTypeFragment())
    }

    /**
     * Wired to the drawer's layers row in updateMenu; it opens MapListFragment.
     */
    private fun onTrackMenuClicked(activity: MainActivity, v: View) {
        activity.drawerLayout.closeDrawer(GravityCompat.START)
        activity.showFragment(MapListFragment())
    }

    /**
     * Wired to the drawer's waypoints row in updateMenu; it opens WaypointListFragment.
     */
    private fun onWaypointMenuClicked(activity: MainActivity, v: View) {
        activity.drawerLayout.closeDrawer(GravityCompat.START)
        activity.showFragment(WaypointListFragment())
    }

    /**
     * Wired to the drawer's subscription row. It opens the "aboinfo" page, the same page the
     * periodic loop shows each minute to users without premium.
     */
    private fun onAboutMenuClicked(activity: MainActivity, v: View) {
        activity.drawerLayout.closeDrawer(GravityCompat.START)
        val f = InfoWebFragment().apply {
            directory = "aboinfo"
            titleResId = R.string.title_info
        }
        activity.showFragment(f)

    }

    /**
     * Compares two stored times: lastUpdatesCSV, the server data date saved by checkForMapUpdates,
     * and lastMapUpdateCompleted, the local time saved by markMapUpdateCompleted. An update is
     * offered only when the server date is later and the layer name contains "CH", such as
     * "CH_Landeskarte". Otherwise the offline map list opens directly. A missing lastUpdatesCSV
     * reads as 0 and never triggers the offer.
     */
    private fun onMapUpdateMenuClicked(activity: MainActivity, v: View) {
        activity.drawerLayout.closeDrawer(GravityCompat.START)

        val lastUpdateSet = prefs.getLong("lastUpdatesCSV", 0)
        if ( prefs.getLong("lastMapUpdateCompleted", 0) < lastUpdateSet
                && activity.mapLayerName.contains("CH")) {

            AlertDialog.Builder(activity, androidx.appcompat.R.style.ThemeOverlay_AppCompat_Dialog_Alert).apply {
                setMessage(getString(R.string.updatemapsnow))
                setPositiveButton(R.string.ok) { dialog, _ -> onUpdateMapsConfirmed(activity, dialog) }
                setNegativeButton(R.string.cancel) { dialog, _ -> onUpdateMapsDeclined(activity, dialog) }
                setCancelable(true)
            }.create().show()
        } else {
            activity.showFragment(OfflineMapFragment())
            activity.requestReturn(true)
        }
    }

    /**
     * Starts the update through updateMaps, clears the drawer hint and closes the dialog.
     */
    private fun onUpdateMapsConfirmed(activity: MainActivity, dialog: DialogInterface) {
        activity.updateMaps()
        if (activity::updateMapsTextView.isInitialized) activity.updateMapsTextView.text = ""
        dialog.cancel()
    }

    /**
     * Declining still opens the offline map list, just as when no update is pending.
     */
    private fun onUpdateMapsDeclined(activity: MainActivity, dialog: DialogInterface) {
        activity.showFragment(OfflineMapFragment())
        activity.requestReturn(true)
        dialog.cancel()
    }

    /**
     * Shows or hides the drawer hint that newer map data exists. onMapTypeSelected calls it after
     * every type change. Layers without "CH" in their name hide the hint; for the others a version
     * file is read from the map server in a background coroutine when the network may be used.
     */
    private fun checkForMapUpdates() {
        try {
            // updateMapsTextView is lateinit and first bound here, so onUpdateMapsConfirmed checks
            // that it is initialized before clearing it.
            updateMapsTextView = findViewById(R.id.updateMapsTextView)
            updateMapsTextView.text = ""

            if ( ! mapLayerName.contains("CH")) {
                updateMapsTextView.visibility = View.GONE
            } else {
                if (DownloadManager.isNetworkAllowed(false)) {
                    // A local helper, so that the coroutine below can post the hint to the UI
                    // thread with runOnUiThread.
                    fun showUpdateSwisstopoLayers(a: MainActivity) {
                        a.updateMapsTextView.visibility = View.VISIBLE
                        a.updateMapsTextView.text = a.getString(R.string.map_updated_at_swisstopo)
                    }

                    // Runs in a scope of its own, with a fresh Job on Dispatchers.IO, so the
                    // blocking readBytes stays off the main thread. Every failure inside it is
                    // caught and logged.
                    CoroutineScope(Job() + Dispatchers.IO).launch {
                        try {
                            val updateUrl = URL(mapView.mapServer + "SPM_Updates.csv.version")
                            val cset = Charset.forName("UTF-8")
                            // The version file holds an ISO date. Whitespace such as a trailing
                            // newline is removed so that GeoUtils.parseIsoDate receives only the
                            // date text.
                            val crawledVersion = String(updateUrl.readBytes(), cset).filterNot { it.isWhitespace() }

                            val crawledDate = GeoUtils.parseIsoDate(crawledVersion).time

                            // Saved whether or not the hint appears, so onMapUpdateMenuClicked can
                            // compare later without another download.
                            prefs.edit().putLong("lastUpdatesCSV", crawledDate).apply()

                            // The local named lastUpdatesCSV is read from the
                            // lastMapUpdateCompleted key, the time of the last finished update.
                            val lastUpdatesCSV = prefs.getLong("lastMapUpdateCompleted", 0)
                            logDebug { "SPM_Updates.csv.version: $crawledDate, lastMapUpdateCompleted: $lastUpdatesCSV" }

                            // the server offers newer map data than the last completed update
                            if (lastUpdatesCSV < crawledDate) {
                                // View changes must run on the main thread, so the hint is posted.
                                // It becomes visible only here, after the comparison above.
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
            // Catches failures of the synchronous part only, for example a missing view. The
            // coroutine handles its own errors.
            logError { "Map update check failed: $e1" }
        }

    }

  /**
   * The drawer text for the weather subscription. updateMenu binds it, and handlePurchase
   * refreshes it when the view exists.
   */
  lateinit var aboTextViewWeather: TextView
  /**
   * The yearly-subscription flag read by isPremium, subscriptionStatusText and sendSupportMail. It
   * is set true by handlePurchase and by the 7-day (onCreate) and 30-day (no product details)
   * grace checks on lastPurchasedOK. It is set false when a purchase query or update reports no
   * yearly purchase, or when handlePurchase sees a yearly purchase in another state.
   */
  private var subscriptionActive: Boolean = false

  /**
   * Handles a choice in the drawing-options dialog shown while measuring. i1 is the dialog
   * position and is mapped through selectListElements to an option code: 0 colour, 1 KML export, 2
   * conversion to an editable track, 3 KML import, 4 naming the last point, 5 undo. onLongPressAt
   * passes arrays that start 0,1,2,…, so there position and code are equal.
   */
  private fun onDrawingOptionSelected(
    selectListElements: Array<Int>,
    activity: MainActivity,
    di: DialogInterface,
    i1: Int
  ) {
    when (selectListElements[i1]) {
      // color choice for track is at beginning
      0 -> {
        com.skydoves.colorpickerview
          .ColorPickerDialog.Builder(activity, R.style.ColorPickerTheme)
          .setPositiveButton(activity.getString(R.string.title_drawing), ColorEnvelopeListener { envelope, fromUser ->
            val measuringTrack = activity.mapView.measuringTrack
            // onLongPressAt opens the drawing menu only while measuringTrack is non-null, which
            // this !! relies on. The picked colour replaces the track colour, and recompute
            // redraws the track.
            measuringTrack!!.color = envelope.color
            activity.mapView.recompute(reason = "track color")
            Unit
          })
          .setNegativeButton(activity.getString(R.string.btn_cancel)) {
              di, which -> dismissDialog(di,which)
          }
          .attachAlphaSlideBar(false).attachBrightnessSlideBar(false)
          .setBottomSpace(12)
          .show()
          }
      1 -> {
        // Drawing <- SPM Export code for Drawing
        if (activity.mapView.measuringTrack!=null) {
          val measuringTrack = activity.mapView.measuringTrack
          // A drawing with fewer than 4 points is not exported. The method returns after an empty
          // debug log entry.
          if (measuringTrack!!.trackPoints.size<4) {
            logDebug(activity) { "" }; return
          }
          val storage = AppStorage
          // The export path is the export directory plus the sanitized name "SPM-Drawing" and
          // ".kml".
          val shareFile = File(storage.getExportDir(activity).toString()+"/"+storage.sanitizeFileName("SPM-Drawing")+".kml")
          val kmlWriter = KmlWriter()
          val trackToExport: Track = activity.mapView.measuringTrack!!
          // storeNamesDrawing carries the point labels set by applyPointLabel into the KML.
          val kmlWritten = kmlWriter.exportKml(
            shareFile, trackToExport,
            activity.mapView.storeNamesDrawing
          )
          // A null result from exportKml skips sharing. A written file is offered through
          // shareFile with the "SPM-Drawing" subject.
          if (kmlWritten != null) {
            activity.shareFile(kmlWritten, "SPM-Drawing")
          }
        }
      }
      2 -> {
        // SPM-Route conversion code
        val measuringTrack : Track = activity.mapView.measuringTrack!!
        // The conversion also needs at least 4 drawn points; shorter drawings only log and return.
        if (measuringTrack.trackPoints.size<4) {
          logDebug(activity) { "" }; return
        }
        // The drawing is already held in the local above, so stopping measurement and starting a
        // new edit track do not lose it. It is then merged into the new track with a distance
        // filter of 0.006.
        activity.mapView.stopMeasuring()

        activity.mapView.startEditingNewTrack()
        // add track name for POIs
        val poiStart : String = activity.nameObjects.getNameAt(
          measuringTrack.trackPoints.first().coor)
        val poiEnd : String = activity.nameObjects.getNameAt(
          measuringTrack.trackPoints.last().coor)

        val trackToUpdate = activity.mapView.trackToEdit
        // The merged track becomes both trackToEdit and measuringTrack, so the track editor and
        // later drawing actions work on the same object.
        val updatedTrack: Track = trackToUpdate!!.mergeWith(measuringTrack, dist_filter=0.006)
        activity.mapView.trackToEdit = updatedTrack
        activity.mapView.measuringTrack = updatedTrack

        // The names come from nameObjects at the first and the last point. With distinct names "A"
        // and "B" the track is called "A - B". If either name is the literal "POI", or both are
        // equal, the name is "Route " plus the formatted current date.
        if (poiStart != "POI" && poiEnd != "POI" && poiStart != poiEnd) {
          activity.mapView.trackToEdit?.name = "${poiStart} - ${poiEnd}"
        } else {
          activity.mapView.trackToEdit?.name = "Route " + GeoUtils.formatDate(Date( System.currentTimeMillis()))
        }
        activity.mapView.recompute(reason = "manual record")
      }
      // Reads back the KML from the same export directory, if the file exists. The tracks parsed
      // from it are imported on the UI thread, measuring ends, and recompute runs with redraw =
      // false.
      3 -> {
        // Drawing Import from SPM export
        val importFile = File(AppStorage.getExportDir(activity).toString() + "/SPM-Drawing.kml")
        if (importFile.exists() == true) {
          val readKmlData = importFile.readBytes()
          val input = ByteArrayInputStream(readKmlData)
          input.use { stream ->
            val tracks = TrackFileParser().parseKml(stream)
            activity.importKmlOnUiThread(tracks)
            activity.mapView.stopMeasuring()
            activity.mapView.recompute(redraw = false)
          }
        }
      }
      4 -> {
        // getAppKey in this class always returns "SPM", so this branch always runs here.
        if (activity.getAppKey() == "SPM") {
          // The visible tracks are cleared before the name dialog appears. The name itself is
          // applied by onDrawingNameEntered.
          activity.mapView.tracks.clear()
          val input = View.inflate(activity,R.layout.rename_track, null)
          val nameTxtView = input.findViewById<TextView>(R.id.tv_validDate)
          nameTxtView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
          nameTxtView.requestFocus() // auto focus
          val alertStyle =
            androidx.appcompat.app.AlertDialog.Builder(
              activity, R.style.FlashThemeColoredToolbar)
          alertStyle.setTitle(activity.getString(R.string.name_track))
          alertStyle.setView(input)
          alertStyle.setPositiveButton(activity.getString(R.string.btn_ok)) {
              di, i2 -> onDrawingNameEntered(nameTxtView, activity, di, i2)
          }
          // An AlertDialog has its buttons only after show, so the positive button is coloured on
          // the dialog that show returned.
          val dialog = alertStyle.show()
          val gotColor = ContextCompat.getColor(activity,R.color.movable_point_color)
          dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(gotColor)
        }
      }
      // Offered only when onLongPressAt found named points or more than 3 drawn points.
      5 -> {
        // Undo Drawing point
        activity.mapView.drawingUndo()
      }
    }
  }

  /**
   * A help dialog with four fixed entries whose positions match the when below: 0 shares the
   * bundled manual PDF, 1 opens the FAQ page, 2 the tutorials page, and 3 starts a support mail.
   * All four icons are R.drawable.transparent, and the manual language comes from
   * R.string.manual_language.
   */
  private fun showHelpListDialog(activity: MainActivity, view: View) {
    // Translate the array of strings
    val titles = listOf<String>(
      activity.getString(R.string.help_manual),
      activity.getString(R.string.help_faq),
      activity.getString(R.string.help_video),
      activity.getString(R.string.help_contact)
    )
    val icons: List<Any> = listOf<Int>(
      R.drawable.transparent, R.drawable.transparent, R.drawable.transparent, R.drawable.transparent )
    val strings_array = ArrayList<String>()
    val ints_array = ArrayList<Int>()
    val adapter = TouchObjectListAdapter(
      activity.applicationContext,
        titles,
        icons,
        ints_array,
        Color.BLACK,
      strings_array
    )
    var listView = ListView(activity)
    listView.adapter = adapter
    listView.setDivider(null)
    listView.dividerHeight = 0
    // Posting defers the tint until the ListView has created its rows. Before layout, childCount
    // is 0 and tintListItems would find nothing.
    listView.post { tintListItems(activity, listView = listView) }
    val alertBuilder =
      androidx.appcompat.app.AlertDialog.Builder(
        activity, R.style.FlashThemeColoredToolbar)
        .setMessage(R.string.help_remarks)
        .setTitle(R.string.btn_close)
        .setView(listView)
    // Set a click listener for the list items
    listView.onItemClickListener =
        AdapterView.OnItemClickListener { parent, view, position, id ->
          when (position) {
            // The manual is copied from the assets into the app's documents directory, overwriting
            // any earlier copy, and is then offered through a share chooser. An IOException while
            // copying or sharing is only logged.
            0 -> {
              // Get path to documents dir
              val docsDir =
                activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)?.getAbsolutePath()
              val file =
                File(
                  docsDir +
                      "/Bedienungsanleitung-Android-${activity.getString(R.string.manual_language)}.pdf"
                )
              try {
                activity
                  .getAssets()
                  .open(
                    "docs/Bedienungsanleitung-Android-${activity.getString(R.string.manual_language)}.pdf"
                  )
                  .use { input ->
                    FileOutputStream(file).use { output -> input.copyTo(output) }
                  }
                // The authority must match the declared FileProvider, and the file must lie in a
                // path that provider exposes. shareFile uses the same authority string.
                val uri: Uri =
                  FileProvider.getUriForFile(
                    activity,
                    "com.ralsaria.smma.provider",
                    file,
                  )
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "application/pdf"
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                // Grants the receiving app read access to the content URI, which it needs to open
                // the PDF.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                activity.startActivity(
                  Intent.createChooser(shareIntent, activity.getString(R.string.share_manual))
                )
              } catch (e: IOException) {
                Log.e("PDFHandling", "Error writing or sharing PDF", e)
              }
            }
            // Both web entries append R.string.manual_language to the address and open it with
            // ACTION_VIEW.
            1 -> {
              val tipp_url = "https://vendor.example/support/?lang=ti${activity.getString(R.string.manual_language)}"
              activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(tipp_url))
              )
            }
            2 -> {
              val tutorials_url = "https://vendor.example/tutorials_${activity.getString(R.string.manual_language)}.html"
              activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(tutorials_url))
              )
            }
            // The mail body starts with the support_suggestions text, and sendSupportMail appends
            // the version and device details.
            3 -> {
              val feedbackSuggestions = activity.getString(R.string.support_suggestions)
              activity.sendSupportMail("Atlas Support", feedbackSuggestions)
            }
          }
        }

    val dialog = alertBuilder.create()
    dialog.show()
  }

  private fun dismissDialog(dialog: DialogInterface, which: Int) {
    dialog.dismiss()
  }

  /**
   * Only the rows that currently exist as children are tinted. Rows created later by scrolling
   * keep the adapter's colour.
   */
  private fun tintListItems(activity: MainActivity, listView: ListView) {
    val gotColor = ContextCompat.getColor(activity,R.color.movable_point_color)
    for (i in 0 until listView.childCount) {
      val view = listView.getChildAt(i)
      val label = view?.findViewById<TextView>(R.id.path_name)
      label?.setTextColor(gotColor)
    }
  }

  /**
   * Wired to the drawer's about row. The InfoWebFragment gets the "about" directory and no title
   * resource.
   */
  private fun openAboutScreen(activity: MainActivity, view: View) {
    activity.drawerLayout.closeDrawer(GravityCompat.START)
    val infoWebFragment = InfoWebFragment()
    infoWebFragment.directory = "about"
    activity.showFragment(infoWebFragment)
  }

  /**
   * The positive button of the naming dialog from option 4. Empty input is ignored, and so is
   * input after measuring has ended. Otherwise the label is set by applyPointLabel, posted to the
   * UI thread.
   */
  private fun onDrawingNameEntered(nameTxtView: TextView, activity: MainActivity, dialog: DialogInterface, i2: Int ) {
    if ( nameTxtView.text.toString().length>0 ) {
      if (activity.mapView.measuringTrack != null) {
            activity.runOnUiThread { applyPointLabel(activity, nameTxtView) }
      }
    }
  }

  /**
   * The name ends up in storeNamesDrawing. Option 1 hands that map to KmlWriter.exportKml, and a
   * non-empty map lets onLongPressAt offer the undo option.
   */
  private fun applyPointLabel(activity: MainActivity, nameTxtView: TextView) {
    val measuringTrack = activity.mapView.measuringTrack
      val pointValues = measuringTrack!!.trackPoints
      // A single marker gets no label. With five points, the last one gets id 2 and its name
      // is stored under key 4.
      if ( pointValues.size > 1 ) {
        // for single markers (length=1, 0 based) do nothing
        pointValues.last().id = 2
        val storeNamesDrawing = activity.mapView.storeNamesDrawing
        storeNamesDrawing!!.put(pointValues.size-1,
          nameTxtView.text.toString())
        // recompute redraws the drawing with the new label.
        activity.mapView.recompute()
      }
  }

  /**
   * The toggle behind the shadow action. A non-zero computeSunDate marks a running calculation,
   * which is stopped. Otherwise altitude colouring is switched off and a run starts at the current
   * time, provided the map centre has elevation data. resetTrackingAndDrawer runs first in both
   * cases.
   */
  private fun startShadowCalculation() {
    resetTrackingAndDrawer()
    val srtm = SrtmElevation
    // Enables both SRTM cache options for the run; stopShadowCalc turns both off again.
    srtm.configureCache(true, true)
    val sunDate = mapView.mapBuffer!!.computeSunDate
    if (sunDate != 0L) {
      // Shadow calculation already running: stop it
      stopShadowCalc()
    } else {
      mapView.mapBuffer?.shadowZoomInNotification = true
      // altitude coloring is turned off while shadows are computed
      if (mapView.mapBuffer!!.altitudeColoring != 100000) {
          mapView.stopAltitudeColoring()
      }
      // Shadows from an earlier run are cleared before the new one is drawn.
      mapView.mapBuffer!!.shadowOverlay.clear()
      var elevation = srtm.getElevation(mapView.center )

      // A value below -900 counts as no elevation data at the centre. Only the no_dhm_covered
      // message is shown, expiring after 7 s, and computeSunDate stays 0, so the next tap tries
      // again.
      if (elevation <  -900 ) {
        val noRemoteString = getString(R.string.no_dhm_covered)
        mapView.messageBar.showMessage("noDHM", 1200, noRemoteString)
        mapView.messageBar.setMessageExpiry("noDHM", 7000)
      } else {
        // Storing the current time in computeSunDate marks the run as active. The next tap reads
        // it, and stopShadowCalc resets it to 0.
        mapView.mapBuffer!!.computeSunDate = System.currentTimeMillis()
        mapView.redrawMapBuffer(reason = "ShadowCalc started")
        mapView.messageBar.showMessage("shadow", 830, getString(R.string.tap_to_stop))
        mapView.messageBar.setMenuCallback("shadow") { stopShadowCalc() }
        // The callback ignores the timestamp it receives and opens the message bar's date-time
        // picker with reset = true.
        mapView.messageBar.setDatePickerCallback("shadow") { timestamp: Date ->
          val mapView = this@MainActivity.mapView
          mapView.messageBar.showDateTimePicker(mapView, reset = true)
        }
        mapView.messageBar.setMenuCallback( "shadow") {stopShadowCalc()}
        // Each started run is counted under "numShadows".
        ProfileManager.incrementCounter("numShadows", this)
      }
    }
  }

  /**
   * Handles the subscription query made in onResume. It starts purchaseProcessor for each purchase
   * without waiting for it, then decides from the list alone. With no yearly product,
   * subscriptionActive and lastPurchasedOK are cleared. With no weather product, users who once
   * had a weather subscription get weatherCalibration one second in the past, which makes
   * isWeatherCalibrated false at once.
   */
  private fun onYearlyPurchasesUpdated(
    tThis: MainActivity,
    billingResult: BillingResult,
    purchaseList: List<Purchase>
  ) {
    for (purchase in purchaseList) {
      CoroutineScope(Dispatchers.Main).launch {
        async { com.ralsaria.smma.purchaseProcessor(tThis, purchase) }
      }
    }
    // True when any listed purchase includes the yearly product id, whatever its purchase state.
    // weatherActive is computed the same way for the weather product.
    val vGoodStandardYearlyExpiry =
      purchaseList.any { it.products.contains("com.ralsaria.swisspromap.yearly_a") }
    val weatherActive =
      purchaseList.any { it.products.contains("com.ralsaria.swisspromap.weather.y_a") }

    // Removing lastPurchasedOK also ends the 7-day and 30-day grace checks. They count days since
    // that key, and a missing key reads as 0, which gives a very large day count.
    if ( vGoodStandardYearlyExpiry == false )
    {
      tThis.subscriptionActive = false
      // remove Key permanently
      tThis.prefs.edit().remove("lastPurchasedOK" ).apply()
    }

    // trigger first weather refresh
    if (weatherActive == false && tThis.prefs
        .getBoolean("hasOrHadWeatherSubscription", false) == true
    ) {
      // update weather
      tThis.prefs.edit()
        .putLong("weatherCalibration", System.currentTimeMillis() - 1000).apply()
    }
  }

  /**
   * Receives every purchase update through purchaseListener. Each listed purchase goes to
   * purchaseProcessorRetry in its own main-dispatcher coroutine. A null list counts as empty.
   */
  private fun onPurchaseHistoryChecked(
    tThis: MainActivity,
    billingResult: BillingResult,
    purchaseList: MutableList<Purchase>?
  ) {
      for (purchase in purchaseList.orEmpty()) {
        CoroutineScope(Dispatchers.Main).launch {
          async { com.ralsaria.smma.purchaseProcessorRetry(tThis, purchase) }
        }
      }
      // True only if the list is non-empty and some purchase includes the yearly product id,
      // regardless of billingResult or purchase state.
      tThis.subscriptionActive =
        !purchaseList.isNullOrEmpty() &&
          purchaseList!!
            .any { it.products.contains("com.ralsaria.swisspromap.yearly_a")
      }
  }

    /**
     * Assigned in isTrialActive from the title_tv view, when the trial end is first stored.
     */
    lateinit var titleView: TextView

    /**
     * Set by the periodic loop the first time it shows the subscription page, so numStarts and its
     * dialog are handled at most once per activity instance.
     */
    private var busy = false


    /**
     * Maps product id to ProductDetails and is filled by onProductDetailsResponse. purchase() can
     * start a flow only for ids present here.
     */
    private val pendingPurchases = mutableMapOf<String, ProductDetails>()


    /**
     * startQrScan calls this when the camera permission is missing; the scanner activity itself is
     * started only by startQrScan.
     */
    private fun requestCameraPermission() {
        ActivityCompat.requestPermissions(this, arrayOf("android.permission.CAMERA"), requestCode)
    }

    // Resets the weather calibration if it is older than six months and there never was a weather subscription
    private fun expireWeatherCalibration() {
        val calibration = prefs.getLong("weatherCalibration", 0L)
        if (!prefs.getBoolean("hasOrHadWeatherSubscription", false) && calibration != 0L) {
            val sixMonthsAgo = Calendar.getInstance()
            sixMonthsAgo.add(Calendar.MONTH, -6)
            // For example, a value seven months old is reset to 0, while one five months old
            // stays. A value of 0 later makes weatherSubscriptionStatusText return an empty
            // string.
            if (calibration < sixMonthsAgo.timeInMillis) {
                prefs.edit().putLong("weatherCalibration", 0L).apply()
            }
        }
    }

    /**
     * Applies the large-text preference to the location button, the GPS status icon, the object
     * list and the centre pin. Views are scaled by 1.4 and margins by powers of that factor.
     * onMapLoaded runs this 500 ms after the map has loaded.
     */
    private fun applyTextScaleLayout() {
        val density = GeoUtils.dpToPx (1f, this)
        val largeText = prefs.getBoolean(getString(R.string.F_largeText), false)
        val textScale = if (largeText) 1.4f else 1.0f
        locationButton.scaleX = textScale
        locationButton.scaleY = textScale
        val gpsstatusicon = findViewById<View>(R.id.gpsstatusicon)
        gpsstatusicon.scaleX = textScale
        gpsstatusicon.scaleY = textScale
        val objectList = findViewById<View> (R.id.objectList)
        val objectListParams = objectList.layoutParams as RelativeLayout.LayoutParams
        objectListParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        objectListParams.removeRule(RelativeLayout.CENTER_HORIZONTAL)
        // In both text sizes the object list is pinned to the left edge, with a start margin of -3
        // dp converted to pixels through the display metrics.
        objectListParams.marginStart = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -3f, resources.displayMetrics).toInt()
        val gpsStatusIconParams = gpsstatusicon.layoutParams as ConstraintLayout.LayoutParams
        val locationButtonParams = locationButton.layoutParams as ConstraintLayout.LayoutParams
        if (largeText) {
            // If GeoUtils.dpToPx(1f) returns 2, large text gives the location button a bottom
            // margin of 8·2·1.4³ ≈ 43 px and an end margin of 8·2·1.4² ≈ 31 px, and the GPS icon a
            // bottom margin of 12·2·1.96 ≈ 47 px. Normal text gives 16, 16 and 24 px. toInt
            // truncates.
            locationButtonParams.bottomMargin = (8 * density * textScale * textScale * textScale).toInt()
            locationButtonParams.marginEnd = (8 * density * textScale * textScale).toInt()
            gpsStatusIconParams.bottomMargin = (12 * density * textScale * textScale).toInt()
            gpsStatusIconParams.marginEnd = (8 * density * textScale * textScale).toInt()
        } else {
            locationButtonParams.bottomMargin = (8 * density).toInt()
            locationButtonParams.marginEnd = (8 * density).toInt()
            gpsStatusIconParams.bottomMargin = (12 * density).toInt()
            gpsStatusIconParams.marginEnd = (8 * density).toInt()
        }
        val mapCenterPin = findViewById<View>(R.id.mapCenterPin)
        val centerPinParams = mapCenterPin.layoutParams as ConstraintLayout.LayoutParams
        // These values are raw pixels and are not scaled by density.
        val ps = if (largeText) 40 else 8
        centerPinParams.marginEnd = ps
        locationButton.layoutParams = locationButtonParams
        gpsstatusicon.layoutParams = gpsStatusIconParams
        objectList.layoutParams = objectListParams
        mapCenterPin.layoutParams = centerPinParams
    }

    /**
     * The mail text is the caller's text followed by the app version, with a check mark in front
     * while subscriptionActive, then the Android release and SDK level, and the device name.
     */
    private fun sendSupportMail(theSubject: String, theText: String) {
        val featureIndicator =
            when (subscriptionActive) {
                true -> "\u2713"
                else -> ""
            }
        val text =
            theText +
                "Version: " + featureIndicator + "7.9.1" + "\n" +
                "Android: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")\n" +
                "Devicename: ${GeoUtils.deviceName()}"

        // The ACTION_SENDTO selector with a mailto URI limits the chooser to mail apps. The
        // ACTION_SEND intent carries the recipient, subject and body.
        val selectorIntent =
            Intent(Intent.ACTION_SENDTO).apply { data = Uri.parse("mailto:map_support@mapapp.example") }
        val intent = Intent(Intent.ACTION_SEND).apply {
            putExtra(Intent.EXTRA_EMAIL, arrayOf("map_support@mapapp.example"))
            putExtra(Intent.EXTRA_SUBJECT, theSubject)
            putExtra(Intent.EXTRA_TEXT, text)
            selector = selectorIntent
        }
        startActivity(Intent.createChooser(intent, "E-Mail:"))
    }

    /**
     * Shows the long-press action list built by onLongPressAt. A new dialog is built only while
     * adapter is null; otherwise the open list is just refreshed. The texts list is the same
     * object onLongPressAt later edits for the weather entry, so notifyDataSetChanged shows the
     * forecast in place.
     */
    private fun showMapActionMenu(
        texts: List<String>,
        images: List<Int>,
        latLon: PointF,
        theWpNames: MutableList<String>,
        selectedTrack: Track?,
    ) {
        val alertBuilder: AlertDialog.Builder
        val mainActivity = this
        if (adapter == null) {
            adapter =
                TouchObjectListAdapter(
                    applicationContext, texts, images, emptyList(),
                    Color.BLACK, theWpNames,
                )

            alertBuilder = AlertDialog.Builder (this, R.style.DarkBlue)
            // A click goes to onMapActionSelected with the pressed position and the touched track.
            // Cancelling clears adapter through clearInfoDialog, so the next long press builds a
            // new menu.
            alertBuilder.setAdapter(adapter)
                { di, which ->
                    onMapActionSelected(mainActivity, latLon, selectedTrack, di, which)
                }
                .show()
                .setOnCancelListener()
                { dialog : DialogInterface ->
                    clearInfoDialog(mainActivity, dialog)
                }
        } else {
            adapter?.notifyDataSetChanged()
        }
    }


    /**
     * Applies the launch intent's ACTION_VIEW data for the spmconfig, swisspos and geo schemes.
     * Other actions and schemes are ignored, and unlike handleMapUri nothing falls back to the
     * link dialog. handleIncomingIntent makes sure each intent object is applied once.
     */
    private fun handleViewIntent() {
        val intent = intent
        if (intent == null) return
        if (intent.action == Intent.ACTION_VIEW) {
            val d = intent.data

            if (d?.scheme.equals("spmconfig")) {
                // For spmconfig, the URI host is the whole configuration string passed to
                // ProfileManager.applyConfig.
                val configuration = d!!.host
                ProfileManager.applyConfig (
                    this,
                    configuration!!,
                )
            } else if (d?.scheme.equals("swisspos")) {
                // The swisspos host must be exactly two numbers joined by "-". "600000-200000"
                // gives the point (600000, 200000), which GeoUtils.swissToWgs converts; its y is
                // sent as lat and its x as lon. Any other number of parts is ignored.
                val xy = d!!.host!!.split("-")
                if (xy.size == 2) {
                    val cH = PointF(xy[0].toFloat(), xy[1].toFloat())
                    val wgs = GeoUtils.swissToWgs(cH)
                    val configuration = "lat-" + wgs.y + "-lon-" + wgs.x
                    ProfileManager.applyConfig (
                        this,
                        configuration,
                    )
                }
            } else if (d?.scheme.equals("geo")) {
                // The scheme-specific part is "lat,lon" or "lat,lon,alt" (a geo: URI has no path),
                // read without its query such as "?z=14". The altitude is dropped, and PointF holds
                // lon as x and lat as y. Example: "46.95,7.44" becomes "lat-46.95-lon-7.44".
                // Non-numeric parts throw NumberFormatException.
                val xy = d!!.schemeSpecificPart.substringBefore("?").replace("//", "").split(",")
                if (xy.size == 2 || xy.size == 3) {
                    val cH = PointF(xy[1].toFloat(), xy[0].toFloat())
                    val configuration = "lat-" + cH.y.toString() + "-lon-" + cH.x.toString()
                    ProfileManager.applyConfig(
                        this,
                        configuration,
                    )
                }
            }
        }
    }

    /**
     * These helpers take the activity as a parameter and reach its private members directly.
     */
    companion object {
        /**
         * The callback of queryProductDetails. With no product details, a lastPurchasedOK within
         * 30 days keeps the subscription active: a purchase 10 days ago gives 10 < 30, while a
         * missing key gives no grace. Each returned product is stored in pendingPurchases, its
         * prices go to the text fields, and the purchases are queried.
         */
        private fun onProductDetailsResponse(a: MainActivity, billingResult: BillingResult, productDetailsList: List<ProductDetails>): Unit {
            logDebug(a) { "product details response: $billingResult" }

            if (productDetailsList.size == 0) {
                logError(a) { "no product details" }
                val daysSinceLastPurchaseSuccess =
                    (System.currentTimeMillis() - a.prefs.getLong("lastPurchasedOK", 0)) / 86400000
                if (daysSinceLastPurchaseSuccess < 30) {
                    a.subscriptionActive = true
                    logError(a) { "last purchase $daysSinceLastPurchaseSuccess days ago" }
                }
            }

            // Store the product details and read the formatted prices
            for (productDetails in productDetailsList) {
                a.pendingPurchases[productDetails.productId] = productDetails
                val productId = productDetails.productId
                // Every pricing phase of every offer writes its price in turn, so the last phase
                // listed is the one kept.
                productDetails.subscriptionOfferDetails!!.forEach {
                    it.pricingPhases.pricingPhaseList.forEach {
                        if (productId == "com.ralsaria.swisspromap.yearly_a") {
                            a.gpsLatText = it.formattedPrice
                        } else if (productId == "com.ralsaria.swisspromap.weather.y_a") {
                            a.gpsLonText = it.formattedPrice
                        }
                        logWarning(a) { "$productId: ${a.gpsLatText} / ${a.gpsLonText}" }
                    }
                }

                // This query sits inside the product loop, so it runs once per returned product
                // and not at all when the list is empty.
                a.billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                ) { _, purchaseList ->
                    for (purchase in purchaseList) {
                        // Each purchase is handled in its own coroutine on the main dispatcher.
                        // handlePurchase switches to Dispatchers.IO only for the acknowledge call.
                        CoroutineScope(Dispatchers.Main).launch { a.handlePurchase(purchase) }
                    }
                    // An empty purchase list clears the subscription. When the
                    // hasOrHadWeatherSubscription flag is set and ECMWFactivated is not,
                    // weatherCalibration is also set one second in the past, which expires it.
                    if (purchaseList.size == 0) {
                        a.subscriptionActive = false
                        val cも買われた = a.prefs.getBoolean("hasOrHadWeatherSubscription", false)
                        val alsEsZahlungsunfähigkeitAufgesetztWurde = a.prefs.getBoolean ("ECMWFactivated", false)

                        if (cも買われた and !alsEsZahlungsunfähigkeitAufgesetztWurde) a.prefs.edit().putLong ("weatherCalibration", System.currentTimeMillis() - 1000).apply()

                    }
                }
            }
        }

        /**
         * which is the menu position from onLongPressAt: 0 route start, 1 route goal, 2 new
         * waypoint, 3 tracks in view, 4 overview map, and 5 and 6 edit and copy of the touched
         * track when there is one. Without a touched track the weather entry sits at position 5,
         * and its click only resets adapter. Every branch resets adapter.
         */
        private fun onMapActionSelected (a: MainActivity, latLon: PointF, selectedTrack: Track?, di: DialogInterface, which: Int) {
            val mainActivity = a
            when (which) {
                0 -> {
                    // setupMapLayers always adds a "ch_ways.db" layer, so last finds one. When
                    // that layer is hidden, findTapTarget switches it on and returns null, so the
                    // first tap only shows the layer and sets no start point.
                    val lastWay = a.mapObjects.last { mapObjects, -> mapObjects.dbName == "ch_ways.db" }
                    a.findTapTarget (lastWay, latLon) ?.let { line: LineObject ->
                        a.mapView.start = line.coors[0][0]
                        a.mapView.recompute(reason = "start set")
                        a.updateRouteView()
                    }
                    a.adapter = null
                }

                1 -> {
                    val lastWay = a.mapObjects.last { mapObjects, -> mapObjects.dbName == "ch_ways.db" }
                    a.findTapTarget (lastWay, latLon)?.let { line ->
                        val pp = a.mapView.goals ?: mutableListOf()
                        // Goals accumulate: each choice appends the first coordinate of the
                        // nearest way to the existing list, which is created when it is null.
                        pp.add(line.coors[0][0])
                        a.mapView.goals = pp
                        a.mapView.recompute (reason = "goal set")
                        a.updateRouteView()
                    }
                    a.adapter = null
                }

                2 -> {
                    // Centres on the pressed point. The waypoint is named after a nearby name, or
                    // "POI " plus the ISO date-time, and its altitude comes from DhmTileCache with
                    // SRTM fallback; values below -900 are stored as 0.
                    a.mapView.center = latLon
                    var wpName = a.nameObjects.getNameAt (latLon)
                    val setLater = wpName == ""
                    if (setLater) wpName = "POI " + GeoUtils.formatIsoDateTime(Date())
                    val alt = DhmTileCache.getAltitude(
                        latLon,
                        fallbackToSrtm = true,
                    )
                    val elevation = if (alt < -900F) 0F else alt
                    val theWpin =
                        Waypoint(coor = latLon, elevation = elevation, name = wpName, timestamp = Date().time)
                    val wpKey = a.mapDAO.insertWaypoint(theWpin)
                    a.reloadTracks()
                    a.mapView.recompute(reason = "new wp")
                    val wpFragment = WaypointFragment()
                    wpFragment.waypoint = theWpin
                    a.showFragment (wpFragment)
                    // Only for a generated name when mapView.isMapCh is false: poiTextCoroutine
                    // runs on Dispatchers.IO with the key returned by insertWaypoint and the open
                    // fragment.
                    if (!a.mapView.isMapCh && setLater) {
                        CoroutineScope(Dispatchers.IO).launch { poiTextCoroutine(mainActivity, latLon, wpKey, wpFragment) }
                    }
                    a.adapter = null
                }

                3 -> {
                    // The view bounds come from the top-left pixel mirrored through the centre.
                    // With centre (8.0, 47.0) and top-left (7.9, 47.1), lr is (8.1, 46.9), and the
                    // query receives 7.9, 8.1, 46.9, 47.1. The result replaces mapView.tracks.
                    val ul = a.mapView.pixelToLonLat(PointF(0f, 0f))
                    val lr = PointF(
                        a.mapView.centerPos.x +(a.mapView.centerPos.x - ul.x),
                        a.mapView.centerPos.y - (ul.y - a.mapView.centerPos.y),
                    )
                    a.mapView.tracks = TrackDatabase
                        .getTracksInBounds(ul.x, lr.x, lr.y, ul.y).toMutableList()
                    a.mapView.redrawMapBuffer(reason = "showAllTracks")
                    a.adapter = null
                }

                4 -> {
                    // Hides everything but the map until a touch, a selection or Back resets
                    // hideAllButMaps.
                    a.mapView.hideAllButMaps = true
                    val alt = MapZoomFragment()
                    a.showFragment(alt)
                    a.mapView.redrawMapBuffer(null, null, reason = "hide all")
                    a.adapter = null
                }

                5 -> {
                    // Makes the touched track the only visible one, sets the route start to its
                    // first point and a single goal at its last point, then opens
                    // TrackEditFragment.
                    if (selectedTrack != null) {
                        a.mapView.tracks.clear()
                        a.mapView.tracks.add(0, selectedTrack)
                        a.mapView.start =
                            (a.mapView.tracks[0]).trackPoints.first().coor
                        a.mapView.goals = mutableListOf((a.mapView.tracks[0]).trackPoints.last().coor)
                        val alt = TrackEditFragment()
                        a.showFragment(alt)
                        a.mapView.redrawMapBuffer(null, null, reason = "add start/goal")
                    }
                    a.adapter = null
                }

                6 -> {
                    if (selectedTrack != null) {
                        a.mapView.tracks.clear()
                        a.mapView.tracks.add(0, selectedTrack)
                        a.mapView.start =
                            (a.mapView.tracks[0]).trackPoints.first().coor
                        a.mapView.goals = mutableListOf((a.mapView.tracks[0]).trackPoints.last().coor)
                        // Copy: the track's id is set to 0 before uniqueTrackName, and the id
                        // returned by insertTrack is stored on the renamed track, which then
                        // replaces the visible one.
                        val t1 = a.mapView.tracks[0] as Track
                        t1.id = 0
                        val tout = a.uniqueTrackName(t1)
                        tout.id = a.mapDAO.insertTrack(tout).toInt()
                        a.mapView.tracks[0] = tout
                        a.mapView.recompute(reason = "routing")
                        val alt = TrackEditFragment()
                        a.showFragment(alt)
                    }
                    a.adapter = null
                }
            }
        }
    }

    private var detailTextView: TextView? = null
    private lateinit var overlaySettingsContainer: FragmentContainerView
    private lateinit var overlaySettingsView: OverlayAlphaFragment
    private lateinit var overlayButton: ImageButton

    /**
     * The "not now" button of the download question in updateMapObjects. Tips are allowed again,
     * and the layer is still not enabled, so the next updateMapObjects call asks again.
     */
    private fun onTipsDialogCancelled(activity: MainActivity, dialog: DialogInterface, which: Int) {
        activity.tipManager?.setSuppressed(false)
        dialog.cancel()
    }

    /**
     * Applies one purchase to the local state. A PURCHASED yearly product turns the subscription
     * on, stamps lastPurchasedOK, refreshes the drawer text and acknowledges the purchase if
     * needed. A PURCHASED weather product moves the calibration 14 days ahead and stores
     * hasOrHadWeatherSubscription. Any other state clears the yearly state or expires the weather
     * calibration. A purchase listing both products is handled for both.
     */
    suspend fun handlePurchase(purchase: Purchase) {
        logDebug(this) { "Handle purchase ${purchase.orderId}" }

        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            for (productId in purchase.products) {
                if (productId == "com.ralsaria.swisspromap.yearly_a") {
                    logError(this, PurchaseLog(purchase))
                    subscriptionActive = true
                    prefs.edit().putLong("lastPurchasedOK", System.currentTimeMillis()).apply()
                    logError(this, PurchaseRestoreLog())
                    val aboView = findViewById<TextView>(R.id.textAbo)
                    if (aboView != null) {
                        aboTextView = aboView
                        aboTextView.text = subscriptionStatusText()
                    }
                    if (!purchase.isAcknowledged) {
                        val acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                        // The acknowledge call runs on Dispatchers.IO, and its result is only
                        // logged. A purchase that is still unacknowledged is acknowledged again
                        // the next time it is handled here.
                        val billingResult = withContext(Dispatchers.IO) {
                            billingClient.await(acknowledgePurchaseParams.build())
                        }
                        logWarning(this, AcknowledgeResponseLog(billingResult))
                    }
                }
                if (productId == "com.ralsaria.swisspromap.weather.y_a") {
                    // Each time handlePurchase sees a PURCHASED weather product, the calibration
                    // is set to 14 days from then. The product is computed in Int: 14 days is
                    // 1,209,600,000 ms, which fits, but 25 days or more would exceed Int.MAX_VALUE
                    // before the addition to the Long.
                    prefs.edit().putLong("weatherCalibration", System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 14)).apply()
                    prefs.edit().putBoolean("hasOrHadWeatherSubscription", true).apply()
                    val weatherView = findViewById<TextView>(R.id.textAboWeather)
                    if (weatherView != null) {
                        aboTextViewWeather = weatherView
                        aboTextViewWeather.text = weatherSubscriptionStatusText(aboTextViewWeather)
                    }
                    if (!purchase.isAcknowledged) {
                        val acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                        val billingResult = withContext(Dispatchers.IO) {
                            billingClient.await(acknowledgePurchaseParams.build())
                        }
                        logWarning(this, AcknowledgeResponseLog(billingResult))
                    }
                }
            }
        } else {
            for (productId in purchase.products) {

                if (productId == "com.ralsaria.swisspromap.yearly_a") {
                    // A yearly purchase in any state other than PURCHASED, such as pending, ends
                    // the subscription state just as a missing purchase does.
                    prefs.edit().remove("lastPurchasedOK").apply()
                    subscriptionActive = false
                }
                if (productId == "com.ralsaria.swisspromap.weather.y_a") {
                    val hasOrHadWeather = prefs.getBoolean("hasOrHadWeatherSubscription", false)
                    val ecmwfActivated = prefs.getBoolean("ECMWFactivated", false)
                    // The weather calibration is expired only for users who once had a weather
                    // subscription and do not have ECMWFactivated set.
                    if (hasOrHadWeather && !ecmwfActivated) {
                        prefs.edit().putLong("weatherCalibration", System.currentTimeMillis() - 1000).apply() // expires immediately
                    }
                }
            }
        }
    }

    /**
     * The cancel listener of the action menu. Resetting adapter lets the next long press create a
     * new dialog.
     */
    private fun clearInfoDialog(activity: MainActivity, di: DialogInterface) {
        activity.adapter = null
    }

    /**
     * Runs on the plain Thread that handleMapUri starts for short links. Opening the input stream
     * lets the connection follow redirects within the same protocol, after which getURL names the
     * final address. That address goes back through handleMapUri on the UI thread. Any exception
     * shows the original text in the link dialog.
     */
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
            activity.runOnUiThread { activity.showLinkDialog(text) }
        }

    }

    /**
     * The resolved address is parsed like any other link, so a redirect to another short link
     * starts another fetch.
     */
    private fun onFetchFinished(activity: MainActivity, connection: URLConnection) {
        val redirectedUrl = connection.getURL().toString()
        activity.handleMapUri(redirectedUrl)
    }

    /**
     * Called from a view post in checkNewsOnStartup; runOnUiThread keeps refreshTips on the main
     * thread.
     */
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

    /**
     * Shows a list of objects with images in a RecyclerView dialog. A click shows that object as
     * the selection and closes the dialog, so every entry of objectList must be a GeoObject for
     * the cast. Swipes go to PoiTypeSwipeCallback together with the list and the dialog.
     */
    private fun showListDialog(
        labels: List<String>,
        objectList: List<Any>,
        images: List<Any>,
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
            showSelection(mutableListOf(objectList[pos] as GeoObject),true)
            dialog.dismiss()
        }

        // Attach swipe callback to handle item swipes
        val itemTouchHelper = ItemTouchHelper(PoiTypeSwipeCallback(objectList, this, dialog))
        itemTouchHelper.attachToRecyclerView(recyclerView)

        // Show the dialog
        dialog.show()
    }

    /**
     * The long-press action while editing a track with no undo history. When the track has more
     * than one point, an undo snapshot is taken and the selected point removed. The map centre is
     * then inserted as a new point at the nearest segment.
     */
    private fun addWaypointAtCrosshair() {
        if (mapView.trackToEdit!!.trackPoints.size > 1) {
            mapView.addTrackToUndoList("setWaypointAtCrosshair")
            // remove selected TP
            mapView.trackToEdit!!.trackPoints.remove(mapView.selectedTPClicked)
            // The first point must always start a new part, so the flag is set again after the
            // removal has possibly changed which point is first.
            if (! mapView.trackToEdit!!.trackPoints[0].newPart) {
                mapView.trackToEdit!!.trackPoints[0].newPart = true
            }
            // cleanup
            mapView.selectedTPClicked = null;
            mapView.selectedTPColored = null
        }


        // convert the crosshair TP to a waypoint
        val xh = mapView.center
        // determine new insert point
        val trackToEdit = mapView.trackToEdit!!
        // findClosestSegment is called with 0.2f and returns a Triple: the first element is used
        // as the segment start index and the third as a distance. A start of 3 inserts at index 4,
        // a negative start inserts at 1, start 0 with distance 0 inserts before the first point,
        // and an empty track inserts at 0.
        val nearestSegment = trackToEdit.findClosestSegment(xh, 0.2f)
        var segmentStart = nearestSegment.first.toInt()
        val segmentDist = nearestSegment.third.toInt()

        var newSegmentToInsertAt = segmentStart + 1
        if (segmentStart < 0) newSegmentToInsertAt = 1 //(start)
        if (segmentStart == 0 && segmentDist == 0) newSegmentToInsertAt = 0 // before start
        if (trackToEdit.trackPoints.size == 0) newSegmentToInsertAt = 0
        trackToEdit.trackPoints.add(newSegmentToInsertAt, Trackpoint(coor = xh, timestamp = 0L))
        // A point inserted at the front starts a part, and the former first point, now at index 1,
        // is joined to it.
        if (newSegmentToInsertAt == 0) {
            trackToEdit.trackPoints[0].newPart = true
            if (trackToEdit.trackPoints.size > 1) {
                trackToEdit.trackPoints[1].newPart = false
            }
        }
        // done
        mapView.redrawMapBuffer(null, null, false, "track edit")
        mapView.showEditTrackLength()
    }

    /**
     * Acts once, while the preference key is unset and the activity is not finishing. It stores
     * the current time as lastMapUpdateCompleted, so onMapUpdateMenuClicked offers an update only
     * for server data newer than that moment. It also sets mapUpdateDone, which stops
     * showOnboarding from fetching messages on that launch.
     */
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

    /**
     * Finds the line nearest to screenPos in the given layer through findCloseLink with 0.02f. A
     * hidden layer is instead switched on, but only when its file exists locally; the layers are
     * then reloaded, the route-planning tip is queued, and null is returned.
     */
    private fun findTapTarget(mapObjects: MapObjectList, screenPos: PointF) : LineObject? {
        var mapObject: LineObject? = null
        if (!mapObjects.showObjects) {
            if (mapObjects.hasLocalFile()) {
                mapObjects.showObjects = true
                refreshLayers()
                tipManager?.enqueueTip("tip_planroute")
                tipManager?.showNextPendingTip()
            }
        } else {
            // Cycling-network layers use their stored typeFilter, and other layers build one. A
            // null filter means no match.
            val filter = if (mapObjects.isCyclingNetwork) mapObjects.typeFilter else mapObjects.buildTypeFilter()
            if (filter != null) {
                mapObject = mapObjects.findCloseLink(screenPos, filter, 0.02f)
            }
        }
        return mapObject
    }

    /**
     * The overlay settings button exists only while the current level has overlays. Without
     * overlays its panel is closed as well.
     */
    private fun updateOverlayButtonVisibility() {
        val overlays = mapView.level.overlays
        if (overlays == null) {
            overlayButton.visibility = View.GONE
            overlaySettingsContainer.visibility = View.GONE
        } else {
            overlayButton.visibility = View.VISIBLE
        }
    }

    /**
     * Before the panel becomes visible, the current level is handed to the overlay fragment so its
     * settings match the map shown.
     */
    private fun toggleOverlaySettings(activity: MainActivity, anchor: View) {
        val container = activity.overlaySettingsContainer
        container.visibility = if (activity.overlaySettingsContainer.visibility == View.VISIBLE) {
            View.GONE
        } else {
            activity.overlaySettingsView.setLevel(activity.mapView.level)
            View.VISIBLE
        }
    }

    private fun confirmMapObjectSave(mapObjects: MapObjectList, mapObjectsList: MutableMap<String, MapObjectList>, activity: MainActivity, dialog: DialogInterface, which: Int) {
        mapObjects.showDownloadDialog()
        mapObjectsList[mapObjects.dbName] = mapObjects

        mapObjects.applyVisibility()
        activity.tipManager?.setSuppressed(false)
        dialog.cancel()

    }

    private fun onInfoButtonClicked(activity: MainActivity, view: View) {
        activity.toggleOutdoorMode()
    }

    /**
     * Called from each onResume. It creates the TipController once, and resets the tips once while
     * the reactivatedTips flag is unset. It then posts a runnable after 5 s that reschedules
     * itself every second.
     */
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
                // Clearing all queued messages before reposting leaves exactly one copy of the
                // loop queued, even after several onResume calls. It also drops anything else
                // posted to handler.
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed(this, 1000L) // check every second
                val now = System.currentTimeMillis()
                // The once-a-minute block runs only with a ready map buffer. lastActionTime is
                // stamped only when the block runs, so a busy buffer delays the block instead of
                // skipping a minute.
                if (now - lastActionTime > 60000 && mapView.mapBufferIsReady()) {
                    lastActionTime = now
                    // Without premium, the subscription page is shown each minute. numStarts is
                    // read before it is incremented, and the dialog appears when the value read is
                    // above 10, that is from the twelfth activity instance that gets here. Premium
                    // users have the counter reset to 0.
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
                                    .setMessage(R.string.full_screen_dialog_title)
                                    .setPositiveButton(resources.getString(R.string.start_transaction)) { _, _ ->
                                        this@MainActivity.cancel()
                                    }
                                    .show()
                            }
                        }
                    } else {
                        prefs.edit().putInt("numStarts",0).apply()
                    }
                    // With less than 2048 MB of free storage, a warning shows for 10 s, and it
                    // repeats each minute while storage stays low.
                    if (AppStorage.getFreeStorageMb() < 2048) {
                        mapView.messageBar.showMessage("lowStorage",940,getString(R.string.low_storage_warning))
                        mapView.messageBar.setMessageExpiry("lowStorage",10000) // 10 seconds
                    }
                    // A location that has had no new fix for more than five minutes is dropped.
                    if (mapView.lastLocation != null) {
                        val elapsedSinceLastFix = System.currentTimeMillis() - mapView.lastFix
                        if (elapsedSinceLastFix > 5 * 60 * 1000) {
                            mapView.lastLocation = null
                        }
                    }
                    // For a shown bazl database, a version date more than two days old produces a
                    // message with that date. The version is read from the preference keyed by the
                    // map server address plus the file name.
                    if (prefs.getBoolean("show.bazl_" + getString(R.string.bazl_suffix) + ".db", false)) {
                        val versionString = prefs.getString(mapView.mapServer + "bazl_" + getString(R.string.bazl_suffix) + ".db.version","") ?: ""
                        val fileDate = GeoUtils.parseIsoDate(versionString)
                        val twoDaysAgo = Calendar.getInstance()
                        twoDaysAgo.add(Calendar.DAY_OF_YEAR, -2)
                        if (fileDate < twoDaysAgo.time) {
                            mapView.messageBar.showMessage("BAZL",1000,"!BAZL: " + GeoUtils.formatDate(fileDate)) // older than 2 days
                            mapView.messageBar.setMessageExpiry("BAZL",5000) // 5 seconds
                        }
                    }
                } // periodic actions

                // recurring tips
                if (System.currentTimeMillis() > nextRefreshTime) {
                    // A tip appears at most every 10 s, and only after nextRefreshTime, which a
                    // touch in the route companion pushes 15 s ahead.
                    nextRefreshTime = now + 10000L
                    tipManager!!.showContextualTip() }

                // Every 30 s, the "world" profile runs the POI prompt skipping osm_mtb files, and
                // "world_velo" runs it skipping osm_ways files. Other profiles leave lastCheckTime
                // unchanged, so this test simply repeats each second.
                if (now - lastCheckTime >= 30000) {
                    if (prefs.getString("currentProfile", "none").equals("world") && getAppKey().equals("SPM")) {
                        lastCheckTime = System.currentTimeMillis()
                        setPoisPrompt(false) }
                    if (prefs.getString("currentProfile", "none").equals("world_velo") && getAppKey().equals("SPM")) {
                        lastCheckTime = System.currentTimeMillis()
                        setPoisPrompt(true)
                    }
                }
            }
        }, 5000)

    }

    private var overlayView: MapOverlayView? = null
    private var currentTab: Int = 0
    /**
     * Created by loadAddressLayer. resetAddressObjects and downloadAddressDb need it to exist.
     */
    lateinit var addressLayer: MapObjectList
    private var poiLayer: MapObjectList? = null
    private var statusText: TextView? = null
    lateinit var titleText: TextView
    private var searchPanel: SearchFragment? = null
    private var menuButton: ImageButton? = null
    /**
     * Created on demand by getQueryPanelMode.
     */
    private var queryPanel: QueryPanel? = null

    /**
     * Fetches online news once, after onCreate posts this with a 2 s delay. News can be turned off
     * through a flag in a separate preferences file named by R.string.pref_news. While no profile
     * is chosen ("none" or "Undeterminded") a second flag decides as well, and choosing a profile
     * sets that second flag to false.
     */
    private fun checkNewsOnStartup() {
        val sharedPreferences = getSharedPreferences(getString(R.string.pref_news), 0)
        var undeterminedNewsEnabled = false
        val currentProfile = prefs.getString("currentProfile", "none")
        val newsEnabled = sharedPreferences.getBoolean(getString(R.string.pref_news), true)
        val appStarts = prefs.getInt("appStarts", 0)
        val online = DownloadManager.getNetworkType(this) != DownloadManager.NetworkType.NONE
        // Wi-Fi alone is enough. On any other connection appStarts must be above 3, so the fourth
        // start on mobile data fetches news and the third does not. onCreate increments appStarts
        // before this runs.
        val wifi = DownloadManager.getNetworkType(this) == DownloadManager.NetworkType.WIFI
        if (currentProfile != "none" && currentProfile != "Undeterminded") {
            val editor = sharedPreferences.edit()
            editor.putBoolean(getString(R.string.pref_news_undetermined), false)
            editor.apply()
        } else {
            undeterminedNewsEnabled = sharedPreferences.getBoolean(getString(R.string.pref_news_undetermined), true)
        }
        // On mobile data the news are only shown after a few app starts
        if ((newsEnabled || undeterminedNewsEnabled) && (wifi || online && appStarts > 3)) {
            ProfileManager.incrementCounter("numNews", this)
            OnlineMessageLoader(this).downloadMessages()
        }
        // Posting to the view queue refreshes the tips after the current UI work, including any
        // news shown.
        findViewById<NavigationView>(R.id.nav_view).post { scheduleTipRefresh(this) }
    }

    private fun refreshLayersOnUiThread() {
        runOnUiThread { refreshLayers() }
    }

    /**
     * Toggles the snow depth overlay. Without a network only a 3 s notice appears. Without an
     * active weather calibration the weather subscription page opens instead. Otherwise a null
     * polygon set means snow depth is off, so it is switched on with its legend message; existing
     * polygons switch it off.
     */
    private fun toggleSnowDepth() {
        if (DownloadManager.getNetworkType(this) == DownloadManager.NetworkType.NONE) {
            val messageBar = DownloadManager.mapView.messageBar
            val text = getString(R.string.no_internet)
            messageBar.showMessage("noInternet", 990, text)
            DownloadManager.mapView.messageBar.setMessageExpiry("noInternet", 3000L)
            return
        }
        if (!WeatherReport.isCalibrationActive(prefs)) {
            val dialog = InfoWebFragment()
            dialog.directory = "aboinfoweather"
            dialog.titleResId = R.string.drawer_subscription
            showFragment(dialog)
            return
        }
        if (mapView.mapBuffer?.polygons == null) {
            mapView.mapBuffer?.polygonType = "snowdepth"
            val messageBar = mapView.messageBar
            val text = mapView.context.getString(R.string.snowHeight)
            messageBar.showMessage("snowHeight", 850, text)
            mapView.messageBar.setCloseCallback("snowHeight") { mapView.disableSnowDepth() }
            val title = mapView.context.getString(R.string.snowHeight)
            mapView.messageBar.setMessageAndSubText("snowHeight", title, "<0.1cm")
            mapView.updateSnowData()
        } else {
            mapView.disableSnowDepth()
        }
    }

    /**
     * Reloads every layer in mapObjects, and poiLayer when it is set. updateMapObjects schedules
     * this 15 s after a change.
     */
    fun refreshLayers() {
        for (layer in mapObjects) {
            layer.reload()
        }
        val poiLayer = poiLayer
        if (poiLayer != null) {
            poiLayer.reload()
        }
    }

    /**
     * Handles the purchase query made when launchBillingFlow reports the item as already owned.
     * Each purchase is handled on Dispatchers.IO. Without a yearly purchase, the subscription flag
     * and lastPurchasedOK are cleared.
     */
    private fun onPurchasesQueried(billingResult: BillingResult, purchaseList: List<Purchase>) {
        for (purchase in purchaseList) {
            CoroutineScope(Dispatchers.IO).launch { handlePurchase(purchase) }
        }
        if (purchaseList.none { it.products.contains("com.ralsaria.swisspromap.yearly_a") }) {
            subscriptionActive = false
            prefs.edit().remove("lastPurchasedOK").apply()
        }
    }

    private fun onUndoDialogClick(undoDropped: Boolean, dialog: DialogInterface, which: Int) {
        var choice = which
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
            trackToEdit.trackPoints = lastPoints.map { it.copy(coor = PointF(it.coor.x, it.coor.y)) }.toMutableList()
            mapView.selectedTPColored = null
            mapView.selectedTPClicked = null
            if (!mapView.trackToEdit!!.trackPoints[0].newPart) {
                mapView.trackToEdit!!.trackPoints[0].newPart = true
            }
            mapView.mapBuffer?.invalidate()
            mapView.showEditTrackLength(trackType = "manualTrack")
        }
    }

    /**
     * The toggle behind the altitude colouring action. A mapBuffer value below 10000 counts as
     * active and is switched off. Otherwise a running shadow calculation is stopped first, since
     * both cannot run together, and colouring starts with the stored altitude, 500 by default.
     */
    private fun toggleAltitudeColoring() {
        val altitudeColoring = mapView.mapBuffer?.altitudeColoring
        if (altitudeColoring!! < 10000) {
            mapView.stopAltitudeColoring()
        } else {
            if (mapView.mapBuffer!!.computeSunDate != 0L) {
                stopShadowCalc()
            }
            val altitude = prefs.getInt("altitudeColoring", 500)
            // Negative values colour everything below the altitude
            val prefix = if (altitude < 0) "< " else "> "
            SrtmElevation.configureCache(true)
            mapView.mapBuffer?.altitudeColoring = altitude
            DhmTileCache.loadedListeners.add(mapView.redrawAltitudeColoring)
            mapView.redrawMapBuffer()
            // A stored -1200 is shown as "< 1200" plus the meters unit, and 500 as "> 500".
            mapView.messageBar.showMessage("altitude", 700, prefix + Math.abs(altitude) + " " + getString(R.string.meters))
            mapView.messageBar.setCloseCallback("altitude") { mapView.stopAltitudeColoring() }
            // The message menu lets the user enter a new altitude. The field shows the absolute
            // value of the current setting.
            mapView.messageBar.setMenuCallback("altitude") {
                val view = View.inflate(this, R.layout.dialog_altitude, null)
                val text = view.findViewById<EditText>(R.id.altitude_input)
                val unit = getString(R.string.meters)
                val current = prefs.getInt("altitudeColoring", 500)
                text.inputType = 2
                // At most four digits, so any entered value stays within ±9999, below the 10000
                // bound that marks colouring as active.
                text.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(4))
                text.requestFocus()
                text.setText(current.toString().removePrefix("-"))
                text.setSelection(text.text.length)
                val dialog = androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogTheme)
                    .setTitle(R.string.altitude_coloring_title)
                    .setView(view)
                    .setMessage(R.string.altitude_coloring_message)
                    .setPositiveButton(R.string.above) { _, _ ->
                        val input = text.text.toString()
                        // Empty input leaves the setting unchanged. Above stores the digits as a
                        // positive value and clears both altitude overlays before redrawing.
                        if (input.length == 0) {
                            return@setPositiveButton
                        }
                        val parsed = Integer.parseInt(input)
                        val editor = prefs.edit()
                        editor.putInt("altitudeColoring", parsed)
                        editor.apply()
                        mapView.messageBar.setMessageText("altitude", "> " + Math.abs(Integer.parseInt(input)) + " " + unit)
                        mapView.mapBuffer!!.altitudeColoring = Integer.parseInt(input)
                        mapView.mapBuffer!!.altitudeOverlay.clear()
                        mapView.mapBuffer!!.temporaryAltitudeOverlay.clear()
                        mapView.redrawMapBuffer()
                    }
                    .setNegativeButton(R.string.below) { _, _ ->
                        val input = text.text.toString()
                        if (input.length == 0) {
                            return@setNegativeButton
                        }
                        // Below adds a minus sign, so input 1200 is stored as -1200 and shown as
                        // "< 1200".
                        val negative = "-" + input
                        val parsed = Integer.parseInt(negative)
                        val editor = prefs.edit()
                        editor.putInt("altitudeColoring", parsed)
                        editor.apply()
                        mapView.messageBar.setMessageText("altitude", "< " + Math.abs(Integer.parseInt(negative)) + " " + unit)
                        mapView.mapBuffer!!.altitudeColoring = Integer.parseInt(negative)
                        mapView.mapBuffer!!.altitudeOverlay.clear()
                        mapView.mapBuffer!!.temporaryAltitudeOverlay.clear()
                        mapView.redrawMapBuffer()
                    }
                    .setNeutralButton(R.string.cancel) { _, _ -> }
                    .show()
                val color = ContextCompat.getColor(this, R.color.colorAccent)
                dialog.getButton(-1).setTextColor(color)
                dialog.getButton(-2).setTextColor(color)
            }
            ProfileManager.incrementCounter("numAltitudeColoring", this)
        }
    }

    /**
     * Offers one POI database. The message is the download size unless the entry carries its own
     * msg. Download adds the database, Cancel only closes the dialog, and the no-thanks button
     * stores a per-database flag so setPoisPrompt stops asking. Back and outside touches cannot
     * dismiss the dialog.
     */
    private fun showDbDownloadDialog(entry: DbDownloadEntry) {
        var message = getString(R.string.download_size) + " " + entry.size
        val msg = entry.msg
        if (msg != null) {
            message = msg
        }
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        builder.setTitle(entry.title)
        builder.setPositiveButton(R.string.download) { dialog, which -> addDatabase(entry) }
        builder.setNeutralButton(R.string.cancel) { dialog, which -> dialog.cancel() }
        builder.setNegativeButton(R.string.no_thanks) { dialog, which -> declineDatabase(entry) }
        builder.setCancelable(false)
        val dialog = builder.create()
        val positiveColor = ContextCompat.getColor(this, R.color.colorAccent)
        val otherColor = ContextCompat.getColor(this, R.color.dialog_other_text)
        dialog.show()
        dialog.getButton(-1).setTextColor(positiveColor)
        dialog.getButton(-3).setTextColor(otherColor)
        dialog.getButton(-2).setTextColor(otherColor)
        // Recording the file in the session set stops setPoisPrompt from offering it again until
        // onDbDownloadsChanged clears the set.
        mapView.additionalPoisDialogSession.add(entry.db)
    }

    /**
     * The news row, its icon and its text do the same thing: count numNews and download the
     * messages.
     */
    private fun onDrawerNewsClick(view: View) {
        drawerLayout.closeDrawer(8388611)
        ProfileManager.incrementCounter("numNews", this)
        OnlineMessageLoader(this).downloadMessages()
    }

    /**
     * Registers the file in the map view's additional set, adds a visible layer for it, and lets
     * updateMapObjects enable it, which may open that layer's download dialog.
     */
    private fun addDatabase(entry: DbDownloadEntry) {
        mapView.additionalPoisMutableSet("add", entry.db)
        val layer = MapObjectList(this, entry.db, entry.title, "")
        layer.mapLevel = R.drawable.layer_added
        layer.showObjects = true
        mapObjects.add(layer)
        updateMapObjects()
        Log.d("OSM", "refresh DB")
    }

    private fun onDrawerNewsIconClick(view: View) {
        drawerLayout.closeDrawer(8388611)
        ProfileManager.incrementCounter("numNews", this)
        OnlineMessageLoader(this).downloadMessages()
    }

    private fun onDrawerNewsTextClick(view: View) {
        drawerLayout.closeDrawer(8388611)
        ProfileManager.incrementCounter("numNews", this)
        OnlineMessageLoader(this).downloadMessages()
    }

    /**
     * setPoisPrompt reads this per-database flag with a default of true, so false stops further
     * prompts for this file.
     */
    private fun declineDatabase(entry: DbDownloadEntry) {
        val editor = prefs.edit()
        editor.putBoolean(getString(R.string.pref_OSMAdditionalAskDB) + entry.db, false)
        editor.apply()
    }

    private fun onDrawerInfoClick(view: View) {
        drawerLayout.closeDrawer(8388611)
        showFragment(InfoWebFragment())
    }

    /**
     * Waits 500 ms after the map has loaded before adjusting the layout for the text size.
     */
    override fun onMapLoaded() {
        Handler(Looper.getMainLooper()).postDelayed({ applyTextScaleLayout() }, 500L)
    }

    /**
     * Returns false when the address layer is already loaded. Otherwise it creates a new layer for
     * "ch_alladdresses.db" and returns whether the layer could be opened from the storage root.
     */
    fun loadAddressLayer(): Boolean {
        if (::addressLayer.isInitialized && addressLayer.isLoaded) {
            return false
        }
        addressLayer = MapObjectList(this, "ch_alladdresses.db", getString(R.string.addresses), "")
        val layer = addressLayer
        val path = AppStorage.getStorageRoot(this)
        if (layer.open(mapView, MapView.Projection.MERCATOR, path!!)) {
            return true
        }
        return false
    }

    /** Opens the address layer if needed; true when its database is not on the device. */
    fun isAddressDbMissing(): Boolean {
        loadAddressLayer()
        return !addressLayer.isLoaded
    }

    /**
     * addressLayer must already have been created by loadAddressLayer or isAddressDbMissing.
     */
    fun downloadAddressDb() {
        addressLayer.showDownloadDialog()
    }

    /**
     * Deactivates the query panel and hides its view; nothing happens while no panel exists.
     */
    override fun hideQueryPanel() {
        val queryPanel = queryPanel
        if (queryPanel != null) {
            queryPanel.setActive(false)
            val view = this.queryPanel?.getView()
            if (view != null) {
                view.visibility = 8
            }
        }
    }

    /**
     * Creates the query panel on the first call. The mode is 2 while the panel is expanded and 1
     * otherwise.
     */
    override fun getQueryPanelMode(): Int {
        if (queryPanel == null) {
            queryPanel = QueryPanel(this)
        }
        return if (queryPanel?.isExpanded() == true) 2 else 1
    }

    /**
     * A weather panel refresh only repositions the route overlay, if there is one.
     */
    override fun refreshWeatherPanel() {
        routeOverlay?.updatePosition()
    }

    /**
     * Switches the route companion on or off. With enabled true, a shown companion is opened anew,
     * so it is rebuilt for the current track and forecast.
     */
    override fun setCompanionEnabled(enabled: Boolean) {
        val overlay = routeOverlay ?: RouteOverlay(this).also { routeOverlay = it }
        if (enabled && overlay.active) overlay.toggle()
        overlay.toggle()
        // mapMode follows the overlay's final state: 2 while it is active, 1 otherwise.
        mapMode = if (overlay.active) 2 else 1
    }

    /** A touch in the route companion: the recurring tips wait 15 s, so no bubble covers it. */
    fun handleUserInteraction() {
        nextRefreshTime = System.currentTimeMillis() + 15000
    }

    fun onCompanionTouchReleased() {
        handleUserInteraction()
    }

    /**
     * Forwards to showListDialog, passing index on as the adapter type.
     */
    override fun showObjectList(
        stringList: List<String>,
        objectList: List<Any>,
        imageList: List<Any>,
        index: Int,
        urlLinks: List<String>,
    ) {
        showListDialog(stringList, objectList, imageList, index, urlLinks)
    }

    /**
     * Builds all action buttons in display order. Each favourite state is read from
     * "isActionFavorite.<name>", false by default except for search. The info action is made a
     * favourite once through hasSetInfoToFavoriteOnce2, and for the winter profile the snow height
     * action becomes a favourite when no choice is stored yet.
     */
    override fun createActionButtons() {
        // Overridden from MapActivity
        val searchAction = MenuEntry("search",
            R.string.search, R.drawable.magnifier, View.generateViewId()) {
            logWarning(this) { "metric-main-searchAction" }
            showFragment(SearchFragment())
        }
        searchAction.selected = prefs.getBoolean("isActionFavorite."+searchAction.name, true)
        actionButtons.add(searchAction)

        // The same steps as the new-waypoint entry of the long-press menu, but at the map centre.
        // For a generated name, when mapView.isMapCh is false, a background job refines the
        // altitude and then starts centerPoiTextCoroutine.
        val poiAction = MenuEntry("setpoi",
            R.string.setPoi, R.drawable.pin, View.generateViewId()) {
            logWarning(this) { "metric-main-setPoiAction" }
            val currentPositionPoiName = nameObjects.getNameAt(mapView.center)
            val name: String
            val newPOI:Boolean
            if (currentPositionPoiName == "") {
                newPOI = true
                name = "POI " + GeoUtils.formatIsoDateTime(Date())
            } else {
                newPOI = false
                name = currentPositionPoiName
            }
            // DhmTileCache is asked with fallback enabled, and values below -900 become 0.
            var ele = DhmTileCache.getAltitude(mapView.center, true)
            if (ele < -900f)
                ele = 0f

            val waypoint = Waypoint(coor = mapView.center, elevation = ele, name = name, timestamp = Date().time)
            val poiId = mapDAO.insertWaypoint(waypoint)
            reloadTracks()
            mapView.recompute(reason = "set poi action")
            val fragment = WaypointFragment()
            fragment.waypoint = waypoint
            showFragment(fragment)
            if (!mapView.isMapCh && newPOI) {
                CoroutineScope(Dispatchers.IO).launch {
                    // Look up the altitude of the new POI again without fetching missing tiles
                    val position = waypoint.coor
                    val pEle = DhmTileCache.getAltitude(position, false)
                    if (pEle > -900f) {
                        runOnUiThread {
                            waypoint.coor = position
                            waypoint.elevation = pEle
                            mapDAO.updateWaypoint(waypoint)
                            fragment.updateAltitude(pEle)
                            mapView.recompute(
                                reason = "updated poi"
                            )
                        }
                    }
                    // Queued after the update above, which writes the whole waypoint, so the found name stays.
                    runOnUiThread { CoroutineScope(Dispatchers.IO).launch { centerPoiTextCoroutine(this@MainActivity, poiId, fragment) } }
                }
            }
        }
        poiAction.selected = prefs.getBoolean("isActionFavorite."+poiAction.name, false)
        actionButtons.add(poiAction)

        val measurementAction = MenuEntry("measure",
            R.string.measure, R.drawable.ruler, View.generateViewId()) {
            mapView.startMeasuring()
            hideActionMenu()
        }
        measurementAction.selected = prefs.getBoolean("isActionFavorite."+measurementAction.name, false)
        actionButtons.add(measurementAction)

        val recordAction = MenuEntry("record",
            R.string.record, R.drawable.map_event, View.generateViewId()) {
            // Using this action marks it as a favourite and refreshes the action buttons. The
            // navigation action does the same.
            val ra = actionButtons.findLast { it.name == "record"}
            if (!ra!!.selected) {
                ra.selected = true
                refreshActionButtons(false)
            }
            // While routing, recording resumes. Otherwise the action starts recording, or asks
            // whether to stop when recording is already running.
            if (isRouting()) {
                resumeRecordingTrack()
            } else {
                if (!isRecording)
                    startRecording()
                else
                    showStopRecordingDialog()
            }
            logWarning(this) { "metric-main-recordAction" }
        }
        recordAction.selected = prefs.getBoolean("isActionFavorite."+recordAction.name, false)
        actionButtons.add(recordAction)

        val manualRecordAction = MenuEntry("manualrecord",
            R.string.manualRecord, R.drawable.ruler_pencil, View.generateViewId()) {
            // Starts a new manually edited track after clearing all visible tracks, and counts it
            // under numManualEdits.
            mapView.tracks.clear()
            mapView.startEditingNewTrack(showToast = true)
            mapView.recompute(reason = "record")
            ProfileManager.incrementCounter("numManualEdits", this)
            hideActionMenu()
        }
        manualRecordAction.selected = prefs.getBoolean("isActionFavorite."+manualRecordAction.name, false)
        actionButtons.add(manualRecordAction)

        val infoAction = MenuEntry("information",
            R.string.info, R.drawable.information, View.generateViewId()) {
            logWarning(this) { "metric-main-infoAction" }
            showFragment(InfoFragment())
        }
        infoAction.selected = prefs.getBoolean("isActionFavorite."+infoAction.name, false)
        val hasInfoAFav = prefs.getBoolean("hasSetInfoToFavoriteOnce2", false)
        if (!hasInfoAFav) {
            infoAction.selected = true
            prefs.edit().putBoolean("hasSetInfoToFavoriteOnce2", true).apply()
        }
        actionButtons.add(infoAction)

        val naviAction = MenuEntry("navi",
            R.string.navigate, R.drawable.compass_stand, View.generateViewId()) {
            logWarning(this) { "metric-main-naviAction" }
            val ra = actionButtons.findLast { it.name == "navi"}
            if (!ra!!.selected) {
                ra.selected = true
                refreshActionButtons(false)
            }
            // Navigation needs a visible track. The action toggles navigation and sets tracking to
            // follow the location while navigation is on, and off otherwise. Without tracks,
            // navigation is simply turned off.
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
        naviAction.selected = prefs.getBoolean("isActionFavorite."+naviAction.name, false)
        actionButtons.add(naviAction)

        val outdoorAction = MenuEntry("outdoor",
            R.string.outdoor, R.drawable.crosshairs, View.generateViewId(), true) {
            toggleOutdoorMode()
            ProfileManager.incrementCounter("numOutdoor", this)
        }
        actionButtons.add(outdoorAction)

        // Opens the scanner through startQrScan.
        val qrAction = MenuEntry("scanQRAction",
            R.string.qrCode, R.drawable.scan64, View.generateViewId(), true) {
            startQrScan()
        }
        qrAction.selected = prefs.getBoolean("isActionFavorite." + qrAction.name, false)
            actionButtons.add(qrAction)

        val colorTracksAction = MenuEntry("altitudeColoring",
            R.string.altitudeColoring, R.drawable.color_track_icon, View.generateViewId()) {
            toggleAltitudeColoring()
            hideActionMenu()
        }
        colorTracksAction.selected = prefs.getBoolean("isActionFavorite." + colorTracksAction.name, false)
            actionButtons.add(colorTracksAction)

        // Opens an InfoWebFragment with the "skitourenguru" directory. This entry reads no stored
        // favourite state.
        val skiTour = MenuEntry("skiTourPlanning",
            R.string.ski_tour_planning, R.drawable.awesome_skiing_nordic_btn, View.generateViewId(), false) {
            val infoWebFragment = InfoWebFragment().also {
                it.directory = "skitourenguru"
                it.titleResId = R.string.ski_tour_planning
            }
            showFragment(infoWebFragment)
        }
            actionButtons.add(skiTour)

        val peakFinderAction = MenuEntry("peakFinder",
            R.string.peakFinder, R.drawable.mountains_clouds, View.generateViewId(), true) {
            // Hands the map centre to an external app through its own URI scheme, with y as lat
            // and x as lng. Android 13 (API 33) and later need the ResolveInfoFlags overload. When
            // no activity matches, a notice is shown instead.
            val center = mapView.center
            val uriString = "peakfinder://www.peakfinder.org/?lat=" + center.y + "&lng=" + center.x

            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uriString))

            val pm: PackageManager = packageManager
            val activityList = if (Build.VERSION.SDK_INT >= 33) {
                pm.queryIntentActivities(
                    intent,
                    PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())
                )
            } else {
                @Suppress("DEPRECATION")
                pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            }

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
        peakFinderAction.selected = prefs.getBoolean("isActionFavorite."+peakFinderAction.name, false)
            actionButtons.add(peakFinderAction)

        // Shows the import tip after 500 ms through the tip controller.
        val showTipScreen = MenuEntry("skiTourPlanning",
            R.string.privacy, R.drawable.info_circle, View.generateViewId(), false) {
            Handler(Looper.getMainLooper()).postDelayed({
                runOnUiThread {
                    tipManager?.enqueueTip("tip_import")
                    tipManager?.showNextPendingTip()
                }
            }, 500)
        }
            actionButtons.add(showTipScreen)

        // Starts or stops the shadow calculation through startShadowCalculation.
        val colorTracksAction2 = MenuEntry("shadowColoring",
            R.string.shadow_coloring, R.drawable.snowflake_shadow, View.generateViewId()) {
            startShadowCalculation()
            hideActionMenu()
        }
        colorTracksAction2.selected = prefs.getBoolean("isActionFavorite." + colorTracksAction2.name, false)
            actionButtons.add(colorTracksAction2)

        val hsAction = MenuEntry("snowHeight",
            R.string.snowHeight, R.drawable.snow_relief, View.generateViewId()) {
            toggleSnowDepth()
            hideActionMenu()
        }

        // The winter default applies only when no favourite choice is stored, and it is written
        // back, so a later choice by the user is kept.
        val key = "isActionFavorite." + hsAction.name
        val keyExists = prefs.contains(key)
        val currentProfile = prefs.getString("currentProfile", "none")
        if (!keyExists && currentProfile=="winter") {
            hsAction.selected = true
            prefs.edit().putBoolean(key, true).apply()
        } else
            hsAction.selected = prefs.getBoolean(key, false)
            actionButtons.add(hsAction)

        // showInSettings offers this entry only while the "chm_<smName>.db" layer is active in the
        // map view and has a database. A click puts SearchFragment2 for that layer into the map
        // container and adds it to the back stack as "SearchRoute".
        val topoSearchAction = MenuEntry("searchSM",
            R.string.search_sm, R.drawable.search_swisstopo, View.generateViewId(), false,
            showInSettings = {
                val smObjects = mapObjects.last {it.dbName == "chm_"+getString(R.string.smName)+".db"}
            (mapView.mapObjectsList.containsValue(smObjects) && (smObjects.database != null))
        }
        )
        {
            val smObjects = mapObjects.last {it.dbName == "chm_"+getString(R.string.smName)+".db"}
            val searchMap = SearchFragment2().also {
                it.mapObjects = smObjects
            }
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.map, searchMap)
            transaction.setReorderingAllowed(true)
            transaction.addToBackStack("SearchRoute")
            transaction.commit()
        }
        actionButtons.add(topoSearchAction)
    }

    // Share as PDF
    override fun onShareTrackPdf(sharePDF: Button, track: Track, trackFragment: TrackEditFragment) {
    // Delegates creating and sharing the PDF to PdfExporter.
    PdfExporter.exportPdf(this, sharePDF, track, trackFragment)
}

    /**
     * Shows the current profile in the title arc. The name comes from the profile_<name> string,
     * from the app name for "none", or from a custom name stored under the profile key when it is
     * longer than one character. Names over 16 characters are cut to 14 plus "…", so 20 characters
     * become 15.
     */
    override fun updateTitle() {
        val titleView = findViewById<TextArc>(R.id.title)!!
        val currentPrfl = prefs.getString("currentProfile","none")
        var profileName = getString(resources.getIdentifier(
            "profile_$currentPrfl", "string", this.packageName)
        )
        if (currentPrfl=="none")
            profileName = getString(R.string.app_name)

        val customProfileName = prefs.getString(currentPrfl, null)
        if (customProfileName!=null && customProfileName.length>1)
            profileName = customProfileName

        val maxLength = 16
        if (profileName.length > maxLength)
            profileName = profileName.substring(0, maxLength-2) + "…"
        titleView.setText(profileName)
    }

    /**
     * Shares the file with the application/gpx+xml type through the same FileProvider authority as
     * the manual, using the file name as subject.
     */
    override fun shareFile(file: File, subject: String) {
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.setType("application/gpx+xml");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, file.name)
        val uri = FileProvider.getUriForFile(
            this, "com.ralsaria.smma.provider", file)
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri)
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val shareIntent = Intent.createChooser(sendIntent, getString(R.string.share_gpx_title))
        startActivity(shareIntent)
    }

    private lateinit var mapTypeTextView: TextView
    private lateinit var mapDetailTextView: TextView
    lateinit var aboTextView: TextView
    /**
     * A TipController separate from tipManager, created by onHelpRequested on first use.
     */
    var helpOverlay: TipController? = null
        private set
    override var mapTypeNames: List<String> = defaultMapTypeNames

    /**
     * Loads the map type definitions into mapTypes and mapTypeNames. Extra types come from the
     * space-separated additionalMapJSONs preference. A file in the private "data" directory takes
     * precedence over the asset of the same name, and a file that fails to decode is logged and
     * skipped without trying the asset.
     */
    fun loadMapTypes() {
        val mapTypeList = ArrayList<MapType>()
        val loadedNames = ArrayList<String>()
        val json = Json { ignoreUnknownKeys = true }
        val dir = getDir("data", 0)
        val additionalMaps = prefs.getString("additionalMapJSONs", null)?.split(" ")
        if (additionalMaps != null) {
            // Without the preference, mapTypeNames keeps whatever list it had, which is the
            // default list at first.
            mapTypeNames = defaultMapTypeNames + additionalMaps
        }
        for (name in mapTypeNames) {
            val file = File(dir, "$name.json")
            if (file.exists()) {
                val content = file.readText()
                try {
                    mapTypeList.add(json.decodeFromString(MapType.serializer(), content))
                    loadedNames.add(name)
                } catch (e: RuntimeException) {
                    Log.e("JSON", "**** Could not decode $name.json")
                    Log.e("JSON", e.toString())
                }
                continue
            }
            try {
                val content = assets.open("data/$name.json").bufferedReader().use { it.readText() }
                mapTypeList.add(json.decodeFromString(MapType.serializer(), content))
                loadedNames.add(name)
            } catch (e: FileNotFoundException) {
                Log.e("FileContent", "File $name.json not found")
                // drop an additional map whose definition no longer exists
                if (additionalMaps != null && additionalMaps.contains(name)) {
                    val saved = prefs.getString("additionalMapJSONs", "") ?: ""
                    // Only entries equal to the name are removed, so other names containing it
                    // stay intact.
                    val cleaned = saved.split(" ").filter { it != name }.joinToString(" ")
                    prefs.edit().putString("additionalMapJSONs", cleaned).apply()
                }
            }
        }
        // Names whose definition is missing or fails to decode are left out of both lists, so
        // mapTypes and mapTypeNames stay aligned by index.
        mapTypes = mapTypeList.toList()
        mapTypeNames = loadedNames
    }

    /**
     * addressLayer must exist; this closes its database.
     */
    fun resetAddressObjects() {
        addressLayer.closeDatabase()
    }

    override fun showInfo() {
        showFragment(InfoFragment())
    }

    /**
     * With advance true, an existing help overlay and menu state 2, the next queued tip is shown.
     * Otherwise the overlay is created if needed, the contextual tip is shown and the action menu
     * is hidden.
     */
    override fun onHelpRequested(advance: Boolean) {
        if (advance && helpOverlay != null && getMenuState() == 2) {
            helpOverlay!!.showNextPendingTip()
        } else {
            if (helpOverlay == null) {
                helpOverlay = TipController(this)
            }
            helpOverlay?.showContextualTip()
            hideActionMenu()
        }
    }

    override fun getDefaultCenter(): PointF {
        return defaultCenter
    }

    override fun getDefaultScale(): Int {
        return defaultScale
    }

    /**
     * Installs the demo data. Every GPX file under assets/tracks is copied to the import
     * directory, parsed and inserted. A track whose name starts with "Staefa" becomes the first
     * visible track, and the map centres on it at scale 100000. Two demo waypoints follow, and
     * visibleTracks becomes all stored waypoints.
     */
    override fun loadDemoContent() {
        val trackFiles = assets.list("tracks")
        if (trackFiles != null) {
            for (fileName in trackFiles) {
                val destination = AppStorage.getImportDir(this).toString() + "/" + fileName
                AssetController.getInstance(this).copyAssetToFile("tracks/$fileName", destination)
                try {
                    // A Scanner with the \A delimiter returns the whole file as one token.
                    val content = Scanner(File(destination), "UTF-8").use { it.useDelimiter("\\A").next() }
                    for (track in TrackFileParser().parseGpx(content).tracks) {
                        track.id = mapDAO.insertTrack(track).toInt()
                        if (track.name.startsWith("Staefa")) {
                            if (!mapView.tracks.isEmpty()) {
                                mapView.tracks[0] = track
                            } else {
                                mapView.tracks.add(0, track)
                            }
                            mapView.setCenterAndScale(PointF(8.720757f, 47.239635f), 100000)
                        }
                    }
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }
            }
        }
        val parliament = Waypoint()
        parliament.name = "Bundeshaus"
        parliament.description = "Sitz von Regierung und Parlament der Schweizerischen Eidgenossenschaft"
        parliament.timestamp = System.currentTimeMillis()
        parliament.coor = PointF(7.44425f, 46.94654f)
        parliament.elevation = 540.0f
        mapDAO.insertWaypoint(parliament)
        val centre = Waypoint()
        centre.name = "Mittelpunkt der Schweiz"
        centre.description = "Fl\u00e4chenschwerpunkt des Landes. W\u00fcrde man eine Schweizerkarte auf Karton aufkleben und entlang der Landesgrenze ausschneiden, so w\u00e4re sie dort auf einer Nadelspitze im Gleichgewicht."
        centre.timestamp = System.currentTimeMillis()
        centre.coor = PointF(8.2318f, 46.79848f)
        centre.elevation = 1641.0f
        mapDAO.insertWaypoint(centre)
        val waypoints = mapDAO.getWaypoints()
        visibleTracks = waypoints as MutableList<Waypoint>
    }

    /**
     * Returns "Aktiv" while subscriptionActive. Otherwise it returns the expiry stored under
     * pref_subscription_expiry, formatted as a medium date in the default locale.
     */
    fun subscriptionStatusText(): String {
        if (subscriptionActive) {
            return "Aktiv"
        }
        val expiry = prefs.getLong(getString(R.string.pref_subscription_expiry), 0L)
        val date = Date(expiry)
        val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
        return dateFormat.format(date)
    }

    /**
     * Starts the purchase flow for a product id found in pendingPurchases, using the first
     * subscription offer. The result arrives through purchaseListener. An already-owned item
     * triggers a new purchase query handled by onPurchasesQueried, and any other non-OK code is
     * shown with its number.
     */
    fun purchase(prodID: String) {
        val productDetails = pendingPurchases[prodID]
        if (productDetails == null) {
            showAlert(this) { setMessage("Product not available") }
            return
        }
        val offerToken = productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken
        if (offerToken == null) {
            showAlert(this) { setMessage("No subscription offer available") }
            return
        }
        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .setOfferToken(offerToken)
                .build()
        )
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()
        val billingResult = billingClient.launchBillingFlow(this, billingFlowParams)
        val responseCode = billingResult.responseCode
        if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType("subs").build()
            ) { result, purchases -> onPurchasesQueried(result, purchases) }
        } else if (responseCode != BillingClient.BillingResponseCode.OK) {
            showAlert(this) { setMessage("Billing error $responseCode") }
        }
    }

    /**
     * Runs the update in MapUpdater's own scope, not in the activity's MainScope.
     */
    override fun updateMaps() {
        val mapUpdater = MapUpdater(this, mapView, AppStorage.getMapDir(this).path)
        mapUpdater.scope.launch {
            mapUpdater.startUpdate()
        }
    }

    /**
     * Returns the weather status and colours the view, green by default. It returns "Aktiv" while
     * the calibration is active for someone who had a subscription, and "" when no calibration is
     * stored. A date is returned only for calibrations at most a month old, in red once passed:
     * one that expired 10 days ago gives a red date, one that expired 40 days ago gives "".
     */
    fun weatherSubscriptionStatusText(view: TextView?): String {
        view?.setTextColor(ContextCompat.getColor(this, R.color.buttonTextGreen))
        if (WeatherReport.isCalibrationActive(prefs) && prefs.getBoolean("hasOrHadWeatherSubscription", false)) {
            return "Aktiv"
        }
        val calibration = prefs.getLong("weatherCalibration", 0L)
        var text = ""
        if (calibration == 0L) {
            return ""
        }
        val date = Date(calibration)
        val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
        val oneMonthAgo = Calendar.getInstance()
        oneMonthAgo.add(Calendar.MONTH, -1)
        if (calibration >= oneMonthAgo.timeInMillis) {
            if (calibration < System.currentTimeMillis()) {
                view?.setTextColor(ContextCompat.getColor(this, R.color.dangerBackgroundColor))
                text = dateFormat.format(date)
            } else {
                text = dateFormat.format(date)
            }
        }
        return text
    }

    /**
     * Handles a tap on a map object. In hide-all mode the tap only restores the map. Otherwise
     * every back stack entry is popped; points open HtmlFragment, but only when no filter is set
     * or the filter equals their type; lines open RouteFragment; anything else goes to the base
     * class.
     */
    override fun onObjectTouched(touchedObject: Any) {
        hideActionMenu()
        if (mapView.hideAllButMaps) {
            mapView.hideAllButMaps = false
            mapView.redrawMapBuffer(null, null, reason = "object touched")
            return
        }
        val backStackCount = supportFragmentManager.backStackEntryCount
        for (i in 0 until backStackCount) {
            supportFragmentManager.popBackStack()
        }
        if (touchedObject is PointObject) {
            if (mapView.mapObjectListFiltered == null || mapView.mapObjectListFiltered == touchedObject.pointType) {
                val fragment: PoiDetailFragment = HtmlFragment()
                fragment.setMapObject(touchedObject)
                showFragment(fragment)
            }
        } else if (touchedObject is LineObject) {
            val fragment = RouteFragment()
            fragment.setLine(touchedObject)
            showFragment(fragment)
        } else {
            super.onObjectTouched(touchedObject)
        }
    }

    fun queryProductDetails() {
        val params = QueryProductDetailsParams.newBuilder().setProductList(productIds)
        // The result is handled in onProductDetailsResponse; purchase() finds a product only after
        // that result has filled pendingPurchases.
        billingClient.queryProductDetailsAsync(params.build()) { billingResult, productDetailsList ->
            onProductDetailsResponse(this, billingResult, productDetailsList)
        }
    }

    override fun getCurrentMapTypeName(): String {
        return mapLayerName
    }

    /**
     * Refreshes the whole drawer on each call. It applies the current profile, fills the labels,
     * the profile name and image, the map type name and both subscription texts, and wires each
     * row's click handler. It returns early when the profile name view is missing.
     */
    override fun updateMenu() {
        super.updateMenu()
        hideActionMenu()
        ProfileManager.applyProfile(this, prefs.getString("currentProfile", "none") ?: "none")
        val profile = prefs.getString("currentProfile", "none")
        val profileTextView = findViewById<TextView>(R.id.drawer_profile_name) ?: return
        val identifier = resources.getIdentifier("profile_$profile", "string", packageName)
        // A custom name stored under the profile key wins when it is longer than one character.
        // Otherwise the profile_<name> string is used, or the literal "profile_<name>" when no
        // such string exists.
        var profileName = prefs.getString(profile, null)
        if (profileName == null || profileName.length <= 1) {
            profileName = if (identifier == 0) {
                "profile_$profile"
            } else {
                getString(identifier)
            }
        }
        profileTextView.text = profileName
        val profileLabel = findViewById<TextView>(R.id.drawer_profile_label)!!
        profileLabel.text = getString(R.string.profile)
        findViewById<TextView>(R.id.drawer_label_share)!!.text = getString(R.string.drawer_share)
        findViewById<TextView>(R.id.drawer_label_settings)!!.text = getString(R.string.drawer_settings)
        findViewById<TextView>(R.id.drawer_label_waypoints)!!.text = getString(R.string.drawer_waypoints)
        findViewById<TextView>(R.id.drawer_label_map_type)!!.text = getString(R.string.drawer_map_type)
        findViewById<TextView>(R.id.drawer_label_weather)!!.text = getString(R.string.drawer_weather)
        // A current layer name that is missing from mapTypeNames falls back to the first map type.
        val index = mapTypeNames.indexOf(getCurrentMapTypeName())
        val mapType = mapTypes[if (index < 0) 0 else index]
        mapTypeTextView = findViewById(R.id.mapTypeTextView)
        // the localized name is read through the Translation getter for the current language
        val localizedName: Any? = if (mapType.names != null) {
            // The language code "de" becomes the getter "getDe". Translation needs such a getter
            // for every language_code value, because getMethod throws NoSuchMethodException
            // otherwise.
            var language = getString(R.string.language_code)
            if (language.isNotEmpty()) {
                language = language.replaceFirstChar { if (it.isLowerCase()) it.uppercaseChar() else it }
            }
            val method = Translation::class.java.getMethod("get$language")
            method?.invoke(mapType.names)
        } else {
            null
        }
        mapTypeTextView.text = localizedName as String? ?: ""
        mapTypeTextView.setTextColor(ContextCompat.getColor(this, R.color.map_type_text))
        findViewById<TextView>(R.id.drawer_label_offline_maps)!!.text = getString(R.string.drawer_offline_maps)
        mapDetailTextView = findViewById<TextView>(R.id.drawer_map_detail)!!
        findViewById<TextView>(R.id.drawer_label_help)!!.text = getString(R.string.drawer_help)
        findViewById<TextView>(R.id.drawer_label_tracks)!!.text = getString(R.string.drawer_tracks)
        findViewById<TextView>(R.id.drawer_label_subscription)!!.text = getString(R.string.drawer_subscription)
        aboTextView = findViewById<TextView>(R.id.textAbo)!!
        aboTextView.setTextColor(ContextCompat.getColor(this, R.color.buttonTextGreen))
        val expiry = prefs.getLong(getString(R.string.pref_subscription_expiry), 0L)
        aboTextView.text = subscriptionStatusText()
        // The subscription text turns red once a stored expiry lies in the past. A value of 0
        // means no expiry and keeps the text green.
        if (expiry != 0L && expiry < System.currentTimeMillis()) {
            aboTextView.setTextColor(ContextCompat.getColor(this, R.color.dangerBackgroundColor))
        }
        aboTextViewWeather = findViewById(R.id.textAboWeather)
        aboTextViewWeather.text = weatherSubscriptionStatusText(aboTextViewWeather)
        findViewById<TextView>(R.id.drawer_label_search)!!.text = getString(R.string.drawer_search)
        findViewById<TextView>(R.id.drawer_label_about)!!.text = getString(R.string.drawer_about)
        val profileButton = findViewById<ImageButton>(R.id.drawer_profile_button)
        val drawableId = resources.getIdentifier("profile_$profile", "drawable", packageName)
        profileButton.setImageDrawable(AppCompatResources.getDrawable(this, if (drawableId == 0) R.drawable.profile_default else drawableId))
        profileButton.setOnClickListener { onProfileButtonClick(it) }
        profileLabel.setOnClickListener { onProfileLabelClick(it) }
        profileTextView.setOnClickListener { onProfileNameClick(it) }
        // The rows are wired as follows: map type → onRouteMenuClicked, layers →
        // onTrackMenuClicked, tracks → onLayersMenuClicked, settings → onHelpMenuClicked,
        // subscription → onAboutMenuClicked. The fragment each one opens is noted at its method.
        findViewById<ConstraintLayout>(R.id.drawer_row_map_type).setOnClickListener { onRouteMenuClicked(this, it) }
        findViewById<ConstraintLayout>(R.id.drawer_row_layers).setOnClickListener { onTrackMenuClicked(this, it) }
        findViewById<ConstraintLayout>(R.id.drawer_row_tracks).setOnClickListener { onLayersMenuClicked(this, it) }
        findViewById<ConstraintLayout>(R.id.drawer_row_waypoints).setOnClickListener { onWaypointMenuClicked(this, it) }
        findViewById<ConstraintLayout>(R.id.drawer_row_offline_maps).setOnClickListener { onMapUpdateMenuClicked(this, it) }
        findViewById<ConstraintLayout>(R.id.drawer_row_search).setOnClickListener { onSearchClick(it) }
        findViewById<ConstraintLayout>(R.id.drawer_row_settings).setOnClickListener { onHelpMenuClicked(this, it) }
        findViewById<ConstraintLayout>(R.id.drawer_row_weather).setOnClickListener { onWeatherAboutMenuClicked(this, it) }
        findViewById<ConstraintLayout>(R.id.drawer_row_subscription).setOnClickListener { onAboutMenuClicked(this, it) }
        findViewById<ConstraintLayout>(R.id.drawer_row_help).setOnClickListener { showHelpListDialog(this, it) }
        findViewById<ConstraintLayout>(R.id.drawer_row_news).setOnClickListener { onDrawerNewsClick(it) }
        findViewById<View>(R.id.drawer_news_icon).setOnClickListener { onDrawerNewsIconClick(it) }
        findViewById<View>(R.id.drawer_news_text).setOnClickListener { onDrawerNewsTextClick(it) }
        findViewById<ConstraintLayout>(R.id.drawer_row_share).setOnClickListener { onShareClick(it) }
        findViewById<ConstraintLayout>(R.id.drawer_row_about).setOnClickListener { openAboutScreen(this, it) }
    }

    // Overlay containers
    lateinit var infoOverlay: MapObjectList
    lateinit var subtitleView: TextView

    /**
     * Set true by the billing callbacks in onCreate when billing fails but the last purchase is
     * less than 30 days old.
     */
    private var settingsVisible= false
    fun setSettingsVisible(settingsVisible: Boolean) {
        this.settingsVisible = settingsVisible
    }


    /**
     * Registered as a field initializer, because registerForActivityResult must be called before
     * the activity is started. The scanner's "code" extra goes to handleMapUri, and a cancelled
     * result or a missing extra does nothing.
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
     * After the download list changes, every database offered for the default country is marked
     * under R.string.preference plus its name; associateBy merges duplicate names. The session set
     * is cleared so prompts may appear again, and the tips are reset.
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

    override fun resetTips() {
        tipManager?.resetTips()
    }

    /**
     * Always "SPM"; several checks in this class compare against this value.
     */
    override fun getAppKey(): String? {
        return "SPM"
    }

    /**
     * Turns a scanned or resolved link into a map position or a configuration. Known forms end in
     * ProfileManager.applyConfig with "lat-<lat>-lon-<lon>" or a config string. Short links are
     * resolved first, .gpx and .kml links are downloaded, and unreadable text ends in
     * showLinkDialog. A non-numeric coordinate throws NumberFormatException out of this method.
     */
    fun handleMapUri(text: String) {
        logDebug(this, QrCodeLog(text))
        if (text.startsWith("geo:")) {
            val geo: String = text.substring(4)
            // "geo:46.95,7.44" gives the parts "46.95" and "7.44", latitude first. A third part
            // such as an altitude is ignored.
            val parts: List<String> = geo.replace("//", "").split(",")
            if (parts.size == 2 || parts.size == 3) {
                val center = PointF(parts[1].toFloat(), parts[0].toFloat())
                ProfileManager.applyConfig(this, "lat-" + center.y + "-lon-" + center.x)
            } else {
                showLinkDialog(text)
            }
        } else if (text.startsWith("spmconfig:")) {
            // Everything after "spmconfig:" is the configuration.
            val spmconfig: String = text.substring(10)
            ProfileManager.applyConfig(this, spmconfig)
        } else if (text.startsWith("swisspos:")) {
            val swissPos: String = text.substring(9)
            val parts: List<String> = swissPos.replace("//", "").split("-")
            if (parts.size == 2) {
                val center = PointF(
                    parts[0].toFloat(), parts[1].toFloat()
                )
                val wgs84 = GeoUtils.swissToWgs(center)
                ProfileManager.applyConfig(this, "lat-" + wgs84.y + "-lon-" + wgs84.x)
            } else {
                showLinkDialog(text)
            }
        } else if (text.startsWith("https://maps.apple.com/")) {
            // The greedy pattern drops everything up to the last "ll=". "…ll=46.95,7.44&z=10"
            // leaves "46.95,7.44&z=10", and the longitude is cut at the first "&".
            val swissPos: String = text.replace("^.*ll=".toRegex(), "")
            val parts: List<String> = swissPos.split(",")
            if (parts.size >= 2) {
                val center = PointF(
                    parts[1].split("&")[0].toFloat(),
                    parts[0].toFloat()
                )
                ProfileManager.applyConfig(this, "lat-" + center.y + "-lon-" + center.x)
            } else {
                showLinkDialog(text)
            }
        } else if (text.startsWith("https://www.openstreetmap.org/") || text.startsWith("http://www.openstreetmap.org/")) {
            // "…map=15/46.95/7.44" splits into zoom, latitude and longitude, so parts[1] is the
            // latitude and parts[2] the longitude.
            val swissPos: String = text.replace("^.*map=".toRegex(), "")
            val parts: List<String> = swissPos.split("/")
            if (parts.size >= 3) {
                val center = PointF(
                    parts[2].toFloat(), parts[1].toFloat()
                )
                ProfileManager.applyConfig(this, "lat-" + center.y + "-lon-" + center.x)
            } else {
                showLinkDialog(text)
            }
        } else if (text.startsWith("https://www.google.") || text.startsWith("https://maps.google.") || text.startsWith("http://maps.google.") || text.startsWith(
                "https//maps.google."
            )
        ) {
            if (text.startsWith("https://www.google.com/maps/search/?api=1&query=")) {
                // 48 is the length of the prefix checked above, so the rest starts with the query
                // value. "%2C" is turned back into a comma before the split.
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
                    showLinkDialog(text)
                }
            } else if (text.indexOf("@") > 0) {
                // Takes the text after the last "@": "@46.95,7.44,15z" gives latitude 46.95 and
                // longitude 7.44.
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
                    showLinkDialog(text)
                }
            } else if (text.indexOf("?q=") > 0) {
                // The lazy pattern cuts up to the first "q=". A later "&sll=", or else "&ll=",
                // takes precedence and is cut the same way.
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
                    showLinkDialog(text)
                }
            }
        } else if (text.startsWith("https://goo.gl/maps/") || text.startsWith("https://tinyurl.com") || text.startsWith(
                "https://chk.me"
            ) || text.startsWith("https://bit.ly") || text.startsWith("http://bit.ly") || text.startsWith("chk.me")
        ) {
            // Links without a scheme get https. The redirect is resolved by fetchUrl on a plain
            // background thread, which hands the final address back here.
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
            // Only when downloads are allowed. The download runs on Dispatchers.IO in a new scope.
            if (DownloadManager.isNetworkAllowed(true)) {
                CoroutineScope(Job().plus(Dispatchers.IO)).launch(
                    block = LoadUrlAndCenterAction(text, this@MainActivity)
                )
            }
        } else if (text.startsWith("https://swisstopo.app/u/")) {
            // 24 is the length of the prefix checked above, so the rest is the Base64 part. An
            // invalid encoding ends in the link dialog. A decoded address is loaded, with the
            // original link as the fallback message.
            val encoded: String = text.substring(24)
            try {
                val decoded = String(Base64.getDecoder().decode(encoded.toByteArray(Charsets.UTF_8)), Charsets.UTF_8)
                if (DownloadManager.isNetworkAllowed(true)) CoroutineScope(Job().plus(Dispatchers.IO)).launch(
                    block = LoadUrlFallbackAction(decoded, this, text)
                )
            } catch (ex: UnsupportedEncodingException) {
                showLinkDialog(text)
            } catch (ex: IllegalArgumentException) {
                showLinkDialog(text)
            }
        } else if (text.length == 11 && text[8] == '+') {
            val parsed = GeoUtils.decodeLocator(text, "")
            if (parsed != null && parsed.third.toInt() == 8) {
                val center = PointF(parsed.first.toFloat(), parsed.second.toFloat())
                ProfileManager.applyConfig(this, "lat-" + center.y + "-lon-" + center.x)
            }
        } else {
            showLinkDialog(text)
        }
    }


    /**
     * Each code in selectListElements adds a title, an icon, an id string and a "NULL" extra in
     * the same order, so list positions equal positions in selectListElements, which
     * onDrawingOptionSelected maps back to codes. gravity goes to TouchObjectListAdapter, and
     * onLongPressAt passes the track colour there.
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
                    icons.add(R.drawable.draw_linebreak_icon)
                    extras.add("NULL")
                }

                1 -> {
                    ids.add("2")
                    titles.add(this.getString(R.string.draw_writing))
                    icons.add(R.drawable.draw_writing_icon)
                    extras.add("NULL")
                }

                2 -> {
                    ids.add("2")
                    titles.add(this.getString(R.string.draw_eraser))
                    icons.add(R.drawable.draw_eraser_icon)
                    extras.add("NULL")
                }

                3 -> {
                    ids.add("3")
                    titles.add(this.getString(R.string.draw_poly))
                    icons.add(R.drawable.draw_poly_icon)
                    extras.add("NULL")
                }

                4 -> {
                    ids.add("4")
                    titles.add(this.getString(R.string.draw_elevation))
                    icons.add(R.drawable.draw_elevation_icon)
                    extras.add("NULL")
                }

                5 -> {
                    ids.add("5")
                    titles.add(this.getString(R.string.draw_obstacle))
                    icons.add(R.drawable.draw_obstacle_icon)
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
     * Needs Android 8.0 (API 26) or later; older devices only get a toast. With the camera
     * permission granted, the scanner activity starts through activityResultLauncher and
     * numQRscans is counted. Without it, the permission is requested.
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
     * On every call, deletes ch_names.db and ch_trails.db from the storage root if they exist,
     * then returns the geonames file name for the default country. Without a storage root nothing
     * is deleted.
     */
    override fun getGeoNamesDbName(): String {
        val baseDir = AppStorage.getStorageRoot(this)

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
     * Opens the timetable database on the first call and returns the same instance afterwards.
     */
    fun getDatabase(): SbbTimetableDatabase {
        if (database == null) {
            database = SbbTimetableDatabase(this, "sbb.db", "\u00d6V/TP/PT")
        }
        return database!!
    }

    /**
     * Both tips accessors only read or write firstRun.
     */
    fun getTipsEnabled(): Boolean {
        return firstRun
    }

    fun setTipsEnabled(enabled: Boolean) {
        this.firstRun = enabled
    }


    fun getNextRefreshTime(): Long {
        return nextRefreshTime
    }


    fun setNextRefreshTime(refreshTime: Long) {
        nextRefreshTime = refreshTime
    }

    /**
     * Between 2 and 6 full point objects queue the hide-POIs tip and show a contextual tip, unless
     * the tip_hidepois preference is true. The overlay settings are closed. In hide-all mode the
     * selection only restores the map and is not shown.
     */
    override fun showSelection(list: MutableList<out GeoObject?>, fromLongPress: Boolean) {
        val numPointObjects = list.count { it is PointObjectFull }

        if (numPointObjects in 2..6 && this.tipManager != null && !this.prefs.getBoolean(
                "tip_hidepois",
                false
            )
        ) {
            this.tipManager!!.enqueueTip("tip_hidepois")
            this.tipManager!!.showContextualTip()
        }

        overlaySettingsContainer.visibility = View.GONE
        if (mapView.hideAllButMaps) {
            mapView.hideAllButMaps = false
            mapView.redrawMapBuffer(null, null, reason = "objects touched")
        } else {
            super.showSelection(list, fromLongPress)
        }
    }

    fun getSettingsVisible(): Boolean {
        return settingsVisible
    }

    /**
     * After a zoom the overview tip is queued. When the map scale differs from the last call, an
     * open OfflineMapFragment refreshes its list.
     */
    override fun setZoomControls(afterZoom: Boolean) {
        if (afterZoom) {
            this.tipManager?.enqueueTip("tip_overview")
        }

        if (lastMapScale != mapView.level.mapScale) {
            val currentFragment = this.currentFragment
            if (currentFragment is OfflineMapFragment) {
                currentFragment.refreshList()
            }
            lastMapScale = mapView.level.mapScale
        }
    }

    /**
     * Created on the first call with the sheet-name CSV and initialised with the map view. Later
     * calls return the same loader.
     */
    override fun getOrCreateTileDownloader(): MapSheetNameLoader {
        if (this.tileDownloader == null) {
            this.tileDownloader = MapSheetNameLoader()
            this.tileDownloader!!.fileName = "ch_sheet_name_encoding.csv"
            this.tileDownloader!!.init(this.mapView)
        }
        return this.tileDownloader!!
    }

    /**
     * Runs after the base class has moved the centre. The overlay button is updated, an active
     * route overlay follows, startdashing gets the current time, and an open MapZoomFragment moves
     * its crosshair.
     */
    override fun updateCenter(newCenter: PointF?, lastPixelOffsets: Float?) {
        super.updateCenter(newCenter, lastPixelOffsets)

        updateOverlayButtonVisibility()


        // An active route overlay follows the new centre.
        if (this.routeOverlay != null && this.routeOverlay!!.active) {
            if (this.routeOverlay != null) this.routeOverlay!!.updatePosition()
        }
        val mapBuffer = mapView.mapBuffer
        mapBuffer?.startdashing = System.currentTimeMillis()
        val zoomFragment =
            this.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? MapZoomFragment
        if (zoomFragment != null) zoomFragment.moveCrosshair()
    }

    /**
     * Collects the tracks near the pressed point. In drawing mode it shows the drawing options;
     * while editing a track it offers undo or inserts a point; otherwise it builds the map action
     * menu, whose positions must match the branches of onMapActionSelected.
     */
    override fun onLongPressAt(latLng: PointF) {
        val tracks = mutableListOf<Track>()
        // The touch tolerance grows with the scale. At scale 25000 it is 25000 / 100 / 111000 ≈
        // 0.00225, in the units isNearTrack receives.
        val touchDistance = mapView.level.mapScale / 100f / 111000f
        // first check, if track has been touched
        if (mapView.tracks.isNotEmpty()) {
            for (track in mapView.tracks) {
                if (track.isNearTrack(latLng, touchDistance)) {
                    if (!tracks.contains(track)) {
                        tracks.add(track)
                    }
                }
            }
        }

        // 1. In "Draw Track" mode only the toolbar buttons are updated
        if (mapView.isMeasuring && mapView.measuringTrack != null) {
            // The undo entry (code 5) is offered only when points have names or the drawing has
            // more than 3 points.
            val nPoints = (mapView.storeNamesDrawing!!.size > 0 ||
                        mapView.measuringTrack!!.trackPoints.size > 3)
            if (nPoints)
                showDrawingOptions(arrayOf(0, 1, 2, 3, 4, 5), mapView.measuringTrack!!.color)
            else
                showDrawingOptions(arrayOf(0, 1, 2, 3, 4), mapView.measuringTrack!!.color)
            return
        }

        // 2. the first touched track is used
        val touchedTrack = if (tracks.size > 0) tracks[0] else null

        // While a track is being edited, any undo history opens the undo dialog; otherwise the map
        // centre is inserted as a point.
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
        // Positions 0 to 4 are fixed. The touched-track entries follow at 5 and 6, and the weather
        // entry comes last.
        val options = mutableListOf(
            getString(R.string.map_menu_route_start),
            getString(R.string.map_menu_route_goal),
            getString(R.string.map_menu_new_waypoint),
            getString(R.string.map_menu_tracks_in_view),
            getString(R.string.map_menu_overview_map)
        )
        val icons = mutableListOf(
            R.drawable.track,
            R.drawable.gpx_file,
            R.drawable.new_track,
            R.drawable.question,
            R.drawable.new_marker_at_map
        )

        // One help address per entry. The tracks-in-view entry and the entries added later get an
        // empty string, and each address ends with "&lang=" plus the language string.
        val extraIcons = mutableListOf<String>("", "", "", "", "")

        // create URL string:
        extraIcons[0] = "https://help-center.example/support/?faq=routes_planhikingroute"+languageSpecificFunctionLo
        extraIcons[1] = "https://help-center.example/support/?faq=routes_planhikingroute"+languageSpecificFunctionLo
        extraIcons[2] = "https://help-center.example/support?faq=tracks_markplace"+languageSpecificFunctionLo
        extraIcons[4] = "https://help-center.example/support/?faq=objects_quickmove"+languageSpecificFunctionLo

        if (touchedTrack!=null) {
            val shorten = 15    // shorten long text
            val trackLang = getString(R.string.language)
            // Names over 15 characters are cut to 15 plus "...". Word order depends on the
            // language: for "de" the name comes before the edit label, and for every language
            // except "en" it comes before the copy label.
            var strDelete = touchedTrack.name.take(shorten) + if (touchedTrack.name.length > shorten) "..." else ""
            if (trackLang=="de") {
                options.add("'$strDelete'" + " " + getString(R.string.map_menu_edit_track))
            } else {
                options.add(getString(R.string.map_menu_edit_track) + " '" + strDelete + "'")
            }
            val strSavegpx = if (trackLang == "en")
                getString(R.string.map_menu_copy_track) + " '" + strDelete + "'"
            else
                "'" + strDelete + "'" + " "+ getString(R.string.map_menu_copy_track)
            options.add(strSavegpx)
            icons.add(R.drawable.question)
            icons.add(R.drawable.save_track)
            extraIcons.add("")
            extraIcons.add("")
        }

        // With an active weather calibration and a network connection, a "..." entry is added and
        // the forecast is requested for the pressed point. The callback replaces that last entry
        // with forecast HTML if it is still "...", and refreshes the open menu through adapter.
        if (WeatherReport.isCalibrationActive(prefs) && DownloadManager.getNetworkType(this) != DownloadManager.NetworkType.NONE) {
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
                    true
                )
                if (!options.isEmpty() && options.last() == "...") {
                    options[options.size - 1] = html
                }
                this@MainActivity.adapter?.notifyDataSetChanged()
            }
        } // build list:
        // The same mutable options list goes to the menu, which is what lets the weather callback
        // change an entry in the shown list.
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
                center = null,
                level = null,
                reason = "three finger"
            )
        }
    }

    /**
     * The value stored under pref_trial_start is compared as an end time: the trial is active
     * while now is before it. When nothing is stored, the end is set to a fixed calendar day or,
     * once that day has passed, to 14 days from now (1,209,600,000 ms), and saved.
     * extendSubscription moves the same value.
     */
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

            // When the title view exists, this also rewrites aboTextView, so updateMenu must have
            // bound that view before this runs for the first time.
            val titleView = findViewById<TextView>(R.id.title_tv)
            if (titleView != null) {
                this.titleView = titleView
                aboTextView.text = subscriptionStatusText()
            }
        }
        return currentDate < startDate
    }

    /**
     * True while the stored calibration lies in the future; 0, meaning never set, gives false.
     */
    fun isWeatherCalibrated(): Boolean {
        return prefs.getLong("weatherCalibration", 0L) > System.currentTimeMillis()
    }

    /**
     * The subscription is checked first, then the trial. isTrialActive may store the trial end on
     * its first call.
     */
    fun isPremium(): Boolean {
        if (subscriptionActive) return true
        if (isTrialActive()) return true
        return false
    }


    /**
     * Assigned by loadMapTypes in onCreate. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var mapTypes: List<MapType>

    /**
     * The order matters. Map types are loaded before mapView.getJsonFile and setupMapLayers read
     * them. The 7-day grace check sets subscriptionActive before billing answers. setupMapLayers
     * runs before updateMapObjects, and markMapUpdateCompleted before showOnboarding. News are
     * checked 2 s later, and stale weather calibrations are expired last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // An empty builder installs a VM policy with no checks and no penalties.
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
        // A grace period based on lastPurchasedOK: a purchase seen 3 days ago counts as active
        // until billing answers, and a missing key gives no grace.
        if (daySinceLastPayment < 7) {
            subscriptionActive = true
            logError(this, { "last purchase $daySinceLastPayment days ago" })
        }

        // Setup BillingClient
        billingClient = BillingClient.newBuilder(this)
            .setListener(purchaseListener)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts()
                    .build()
            )
            .build()

        // On successful setup, StartBillingAction is launched on the main dispatcher. On failure
        // or disconnect, a purchase seen within the last 30 days only sets settingsVisible, and
        // the logged day count is the value computed earlier in onCreate.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == 0) {
                    CoroutineScope(Dispatchers.Main).launch(block =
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
            override fun onBillingServiceDisconnected() {
                logError(this, { "billing service disconnected" })
                // paid within the last 30 days:
                if (((System.currentTimeMillis() - prefs.getLong("lastPurchasedOK", 0L)) / (1000L * 60 * 60 * 24)) < 30) {
                    setSettingsVisible(true)
                    logError(this, { "last purchase $daySinceLastPayment days ago" })
                    return
                }
            }
        })

        // Receives the list that loadMapTypes produced above.
        mapView.getJsonFile(mapTypes)
        // show_zip is reset to false on every start.
        prefs.edit().putBoolean("show_zip", false).apply()

        setupMapLayers()

        // The overlay settings fragment is placed into its container once here;
        // toggleOverlaySettings afterwards only changes its visibility.
        overlaySettingsContainer = findViewById(R.id.overlay_settings_container)
        overlaySettingsView = OverlayAlphaFragment()

        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.overlay_settings_container, overlaySettingsView)
        transaction.commit()

        val mainActivity = this
        overlayButton = findViewById(R.id.toggle_top_layer_settings)
        overlayButton.setOnClickListener { view -> toggleOverlaySettings(mainActivity, view) }
        outdoorButton = findViewById(R.id.toggle_outdoor_info)
        outdoorButton.setOnClickListener { view -> onInfoButtonClicked(mainActivity, view) }
        outdoorButton.visibility = View.INVISIBLE

        // Enables the layers marked as shown, which can open download dialogs.
        updateMapObjects()

        // Elevation tiles come from the map server's ch_dhm path in the Swiss projection, limited
        // to the given coordinate bounds.
        DhmTileCache.baseUrl = mapView.mapServer + "ch_dhm/"
        DhmTileCache.mapType = MapView.Projection.SWISS
        DhmTileCache.minX = 470000f
        DhmTileCache.maxX =  870000f
        DhmTileCache.minY =  80000f
        DhmTileCache.maxY =  310000f

        markMapUpdateCompleted()

        showOnboarding()

        Handler(Looper.getMainLooper()).postDelayed({
            mainActivity.checkNewsOnStartup()
        }, 2000)

        // clean it up at startup:
        expireWeatherCalibration()
    }

    override fun onDownloadFailed(download: com.ralsaria.mapslibrary.DownloadManager.Download) {
        logWarning(this, { "download failed: $download" })
    }

    /**
     * Handles the server reply of a redeem-code download. A JSON "error" shows a 3 s authorisation
     * notice. A "result" extends the subscription by "duration" days, 365 when that key is absent,
     * but only when GeoUtils.rot13 of the result equals the download's path. A reply that is not
     * JSON makes the JSONObject constructor throw.
     */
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

    /**
     * Removing all callbacks stops the periodic loop; onResume starts it again.
     */
    override fun onPause() {
        handler.removeCallbacksAndMessages(null)
        super.onPause()
    }

    /**
     * When billing is ready, refreshes the subscription state from a purchase query. It then
     * restarts the periodic loop and applies a new view intent once.
     */
    override fun onResume() {
        if (billingClient.isReady) {
            // query the subscription purchases
            val params = QueryPurchasesParams.newBuilder().setProductType("subs").build()
            billingClient.queryPurchasesAsync(params) { billingResult, purchases ->
                onYearlyPurchasesUpdated(this, billingResult, purchases)
            }
        }
        startPeriodicTasks()

        handleIncomingIntent()
        super.onResume()
    }

    // the intent whose link was applied, so that a resume does not apply it again
    private var handledIntent: Intent? = null

    /**
     * An identity comparison: each new intent object is handled once, and a resume with the same
     * intent does nothing.
     */
    private fun handleIncomingIntent() {
        if (intent === handledIntent) return
        handledIntent = intent
        handleViewIntent()
    }

    // Extends the trial / subscription end date by the given days
    fun extendSubscription(extendInDays: Long) {
        val trialStartKey = getString(R.string.pref_trial_start)
        var startDate = prefs.getLong(trialStartKey, 0L)
        val currentDate = Date().time

        // The extension starts from the later of the stored end and now. An end 5 days ahead
        // extended by 365 days lands 370 days ahead, and an expired end lands 365 days from now.
        // The subscription page is shown afterwards.
        if (startDate < currentDate)
            startDate = currentDate

        val extensionInMs = extendInDays * 24 * 60 * 60 * 1000L
        val newDate = startDate + extensionInMs

        prefs.edit().putLong(trialStartKey, newDate).apply()
        // show the subscription info
        val info = InfoWebFragment()
        info.directory = "aboinfo"
        info.titleResId = R.string.info_txt
        showFragment(info)
    }


    // shows a message in an InfoWebFragment
    fun showMessageFragment(fixedTitle: String, message: String) {
        val fragment = InfoWebFragment()
        fragment.fixedTitle = fixedTitle
        fragment.directory = "data://" + message

        // Find current top fragment
        val currentTopFragment = supportFragmentManager.fragments
            .lastOrNull { it.isVisible }

        // Replace in the bottom sheet container if the sheet is expanded or an InfoWebFragment is already shown
        if (bottomSheetBehavior.state == 3
            || currentTopFragment is InfoWebFragment) {

            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.bottom_sheet_fragment_container, fragment)
            transaction.setReorderingAllowed(true)
            transaction.addToBackStack("message" + fixedTitle)
            transaction.commit()
        } else {
            showFragment(fragment)
        }
    }

    /**
     * Offers undo of the last step or of all steps. undoTrackToEdit(true) undoes the last step and
     * false undoes all of them, matching the labels. A track with fewer than 3 points offers only
     * the undo-all entry, so there position 0 maps to false.
     */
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
                            0 ->mapView.undoTrackToEdit(false)
                            1 ->mapView.undoTrackToEdit(undoLast)
                    }
                }.show()
        } else {
            AlertDialog.Builder(this, R.style.OverlayDialogTheme)
                .setAdapter(TouchObjectListAdapter(applicationContext, dialogList, iconResourceIds, jobStates, Color.BLACK)) { dialog, i ->
                    when (i) {
                        0 ->mapView.undoTrackToEdit(true)
                        1 ->mapView.undoTrackToEdit(undoLast)
                    }
                }.show()
        }
    }

    /**
     * Only the first layer with that file name is checked. It counts as open when it is loaded and
     * its database exists and is open.
     */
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
        mapView.mapBuffer!!.computeSunDate = 0L
        // Turns off both SRTM cache options that startShadowCalculation enabled.
        SrtmElevation.configureCache(false, false)
        val mapBuffer = mapView.mapBuffer!!

        mapBuffer.shadowOverlay.clear()
        mapBuffer.temporaryshadowOverlay.clear()
        mapView.redrawMapBuffer(reason = "ShadowCalc stopped")

        // reset UI elements to default
        LoadingOverlay.setSpinnerVisible(false)
        mapView.messageBar.removeMessage("shadow")
        // The action buttons are shown again after the calculation ends.
        if (toggleActionButtons(doShow = true))
            getAppKey()
    }


    /**
     * Brings mapView.mapObjectsList, keyed by file name, in line with the showObjects flags of
     * mapObjects. A newly shown layer is enabled directly when checkForUpdate reports nothing to
     * fetch. Otherwise most layers open their download dialog and are enabled at once, while the
     * ways and MTB layers ask first and are enabled only after Download. Hidden layers are removed
     * and their databases closed. After any change, all layers reload 15 s later.
     */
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
                    // Tips are suppressed while this question is open; "not now" enables them
                    // again through onTipsDialogCancelled.
                    val mDialog = AlertDialog.Builder(this, R.style.OverlayDialogTheme)
                        .setMessage(R.string.download_data)
                        .setCancelable(false)
                        .setPositiveButton(resources.getString(R.string.download)) { _, _ ->
                            mapObj.showDownloadDialog()
                            activeObjects.put(mapObj.dbName, mapObj)
                            mapObj.applyVisibility()}
                        .setNegativeButton(resources.getString(R.string.not_now)) { di, i ->
                            onTipsDialogCancelled(activity, di, i)}
                        .create()
                    mDialog.show()
                    val textColor = ContextCompat.getColor(this, R.color.weatherHeaderColor)
                    val btnColor = ContextCompat.getColor(this, R.color.btnOrange)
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
                activity.refreshLayersOnUiThread()
            }, 15000)
        }
        return neededUpdate
    }

    /**
     * An open overlay swallows Back. Hide-all mode is restored and handling continues. A web page
     * with history goes back inside the page; otherwise the base class handles Back.
     */
    override fun handleBackPress() {
        if (isOverlayOpen) return

        if (mapView.hideAllButMaps) {
            mapView.hideAllButMaps = false
            // Back restores map state
            mapView.redrawMapBuffer(
                center = null,
                level = null,
                false,
                reason = "back button"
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
        updateOverlayButtonVisibility()
        super.refreshViews()
    }

    /**
     * Shows a prompt to download additional POI databases covering the current map view center.
     *
     * Entries are skipped when their download is disabled in the preferences, already asked for
     * in this session, or not to be fetched. At most one download dialog is shown.
     *
     * @param isOsmPois when true, databases whose name contains "osm_ways" are skipped,
     * otherwise those whose name contains "osm_mtb".
     */
    fun setPoisPrompt(isOsmPois: Boolean) {
        val center = mapView.center
        val mapType = getString(R.string.MAPTYPE_OSM)
        val downloadList = mapTypes.flatMap {
            it.db_downloads?.get(mapType) ?: emptyList()
        }.filter {
            // Entries are filtered by the R.string.MAPTYPE_OSM key, not by country, and must
            // contain the centre: a centre at (8.5, 47.4) lies inside bounds of lon 8 to 9 and lat
            // 47 to 48.
            val isInView =
                (center.x >= it.minLon && center.x <= it.maxLon && center.y >= it.minLat && center.y <= it.maxLat)
            isInView && when (isOsmPois) {
                true -> !it.db.contains("osm_ways")
                false -> !it.db.contains("osm_mtb")
            }
        }
        // Entries with an empty name are skipped. The first entry that may still be asked about
        // and is flagged for fetching gets its dialog posted to the main looper, and the method
        // returns.
        downloadList.forEach {
            val ask = prefs.getBoolean(getString(R.string.pref_OSMAdditionalAskDB) + it.db, true)
            if (it.db == "") return@forEach
            val shouldFetch = mapView.additionalPoisMutableSet("fetch", it.db)
            if (ask && !mapView.additionalPoisDialogSession.contains(it.db) && shouldFetch) {
                val activity = this
                Handler(Looper.getMainLooper()).post {
                    activity.showDbDownloadDialog(it)
                }
                return
            }
        }
    }

    /**
     * Called when a map type is selected.
     * Updates the map to reflect the newly selected type.
     *
     * @param position The index of the selected map type in the list of available map types.
     */
    override fun onMapTypeSelected(position: Int) {
        // position must be valid for both mapTypes and mapTypeNames.
        val type = mapTypes[position]
        mapView.changeMapType(type)
        // The same position indexes both getMapTypes() and mapTypeNames, so the two lists
        // must stay in the same order.
        mapLayerName = mapTypeNames[position]
        mapTypeTextView = findViewById(R.id.mapTypeTextView)
        // The name is read through the Translation getter named after the language code
        mapTypeTextView.text = type.names?.let {
            // The getter name is "get" plus the language code with its first letter capitalised,
            // e.g. "en" gives "getEn". Without type.names the name is empty.
            Translation::class.java.getMethod(
                "get${getString(R.string.language_code).replaceFirstChar { c -> if (c.isLowerCase()) c.uppercaseChar() else c }}"
            )?.invoke(it)
        } as String? ?: ""
        // The chosen name is saved and flagged downloads are dropped. The map then redraws at the
        // zoom level of the new type closest to the current scale, and the overlay button and the
        // map-update hint follow the new type.
        prefs.edit().putString(getString(R.string.prefs_mapLayerName), mapLayerName).apply()
        DownloadManager.removeFlaggedDownloads()
        mapView.redrawMapBuffer(
            null,
            type.getClosestZoomLevel(mapView.level.mapScale.toFloat()),
            false,
            "change map type"
        )
        updateOverlayButtonVisibility()
        checkForMapUpdates()
    }

    /**
     * Called when an object on the map is selected.
     * Opens the settings or list fragment that belongs to the database of the selected object.
     *
     * @param mapObjects The selected map objects.
     */
    override fun onMapObjectSelected(mapObjects: MapObjectList) {
        // Language suffixes are stripped so that each database has one name: "ch_wiki_de.db"
        // becomes "ch_wiki.db".
        val mapSourceName = mapObjects.dbName
            .replace("_de.db", ".db")
            .replace("_en.db", ".db")
            .replace("_fr.db", ".db")
            .replace("_it.db", ".db")
        logDebug(this, IconTouchLog(mapSourceName))
        val mapTypeOsm = getString(R.string.MAPTYPE_OSM)
        val osmAdditional = prefs.getStringSet(
            "com.ralsaria.smma.pref_OSMAdditional",
            setOf()
        )?.toTypedArray()
        // Becomes the stripped file name when this layer's file is among the selected additional
        // databases. The nested loops run only while some map type offers OSM downloads.
        var osmTempAdditional = "NULL"
        mapTypes.forEach {
            it.db_downloads?.get(mapTypeOsm)?.forEach { _ ->
                osmAdditional?.forEach { entry ->
                    if (entry == mapObjects.dbName) {
                        osmTempAdditional = entry.replace("_de.db", ".db")
                            .replace("_en.db", ".db")
                            .replace("_fr.db", ".db")
                            .replace("_it.db", ".db")
                    }
                }
            }
        }
        // The listed databases and a selected additional one open MapObjectsFragment, with the
        // file name as argument. "bazl.db" opens LegendFragment, and ch_herden.db,
        // ch_communities.db and ch_schiess.db open MapListFragment. Any other name does nothing.
        if (mapSourceName in arrayOf(
                "ch_ways.db",
                "ch_wiki.db",
                "chm.db",
                "osm_wetland.db",
                "ch_osm_forest.db",
                "osm_pois.db",
                "ch_oev.db",
                "closedways.db",
                "osm_mtb.db"
            ) || mapSourceName == osmTempAdditional
        ) {
            val args = Bundle().apply {
                putString("mapobjectname", mapObjects.dbName)
            }
            supportFragmentManager.commit {
                replace<MapObjectsFragment>(R.id.fragment_container_view, args = args)
                setReorderingAllowed(true)
                addToBackStack("MapObjectSettings")
            }
        } else if (mapSourceName == "bazl.db") {
            supportFragmentManager.commit {
                replace<LegendFragment>(R.id.fragment_container_view)
                setReorderingAllowed(true)
                addToBackStack("AviationSettings")
            }
        } else if (mapSourceName in arrayOf(
                "ch_herden.db",
                "ch_communities.db",
                "ch_schiess.db"
            )
        ) {
            showFragment(MapListFragment())
            isFragmentOpened = true
        }
    }

    override fun onDownloadProgress(downloaded: Long?, total: Long, url: String) {
    }
}
