package com.ralsaria.smma

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.PointF
import android.net.Uri
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryPurchasesParams
import com.ralsaria.mapslibrary.DhmTileCache
import com.ralsaria.mapslibrary.DownloadManager
import com.ralsaria.mapslibrary.LineObject
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.MapProjection
import com.ralsaria.mapslibrary.logDebug
import com.ralsaria.mapslibrary.logError
import com.ralsaria.mapslibrary.logWarning
import app.data.ProfileManager
import app.data.Track
import app.data.TrackDatabase
import app.data.Waypoint
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.search.MapZoomFragment
import app.search.OverlayAlphaFragment
import app.ui.TouchObjectListAdapter
import app.ui.TrackEditFragment
import app.ui.WaypointFragment

class MainActivity :
    MapActivity(),
    DownloadManager.DownloadListener {
    lateinit var titleView: TextView
    lateinit var mapTypes: List<*>

    private var adapter: TouchObjectListAdapter? = null
    private var overlaySettingsView: OverlayAlphaFragment? = null
    private var busy = false
    private var mapTypeNames: List<*> = defaultMapTypeNames
    private var gpsLatText = "???"
    private var gpsLonText = "???"
    private lateinit var billingClient: BillingClient
    private var subscriptionActive = false

    private var lastActionTime: Long = 0L
    private var lastCheckTime: Long = System.currentTimeMillis()

    private val pendingPurchases = mutableMapOf<String, ProductDetails>()
    private val qrCodeResultCode: Int


    private fun requestCameraPermission() {
        ActivityCompat.requestPermissions(this, arrayOf("android.permission.CAMERA"), permissionRequestCode)
    }

    // Resets the weather calibration if it is older than six months and there never was a weather subscription
    private fun expireWeatherCalibration() {
        val calibration = prefs.getLong("weatherCalibration", 0L)
        // A value of 0 means no calibration, so it is never reset. Once any weather subscription
        // has existed, the calibration never expires here.
        if (!prefs.getBoolean("hasOrHadWeatherSubscription", false) && calibration != 0L) {
            val sixMonthsAgo = Calendar.getInstance()
            sixMonthsAgo.add(Calendar.MONTH, -6)
            // Calendar subtracts calendar months, not a fixed day count. A calibration taken on 31
            // August expires after the last day of February.
            if (calibration < sixMonthsAgo.timeInMillis) {
                prefs.edit().putLong("weatherCalibration", 0L).apply()
            }
        }
    }

    private fun applyTextScaleLayout() {
        val density = MapProjection.dpToPx (1f, this)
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
        // A margin of -3 dp pulls the list slightly past the parent's left edge.
        objectListParams.marginStart = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -3f, resources.displayMetrics).toInt()
        val gpsStatusIconParams = gpsstatusicon.layoutParams as ConstraintLayout.LayoutParams
        val locationButtonParams = locationButton.layoutParams as ConstraintLayout.LayoutParams
        if (largeText) {
            // With large text, the location button's bottom margin grows by the cube of the scale
            // and the other margins by its square. At density 2 and scale 1.4: 8*2*2.744 = 43 px
            // and 8*2*1.96 = 31 px.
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
        // These are raw pixels, not scaled by density like the margins above.
        val ps = if (largeText) 40 else 8
        centerPinParams.marginEnd = ps
        // Reassigning the layout params makes each view request a new layout with the changed
        // margins.
        locationButton.layoutParams = locationButtonParams
        gpsstatusicon.layoutParams = gpsStatusIconParams
        objectList.layoutParams = objectListParams
        mapCenterPin.layoutParams = centerPinParams
    }

    private fun sendSupportMail(theSubject: String, theText: String) {
        val featureIndicator =
            when (subscriptionActive) {
                // The check mark before the version tells support that a subscription was active.
                true -> "\u2713"
                else -> ""
            }
        val text =
            theText +
                "Version: " + featureIndicator + "7.9.1" + "\n" +
                "Android: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")\n" +
                "Devicename: ${MapProjection.deviceName()}"

        // The mailto selector limits the chooser to mail apps, while ACTION_SEND carries the
        // recipient, subject and text extras.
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

    private fun showMapActionMenu(
        texts: List<String>,
        images: List<Int>,
        latLon: PointF,
        theWpNames: MutableList<String>,
        selectedTrack: Track?,
    ) {
        val alertBuilder: AlertDialog.Builder
        val mainActivity = this
        // A null adapter means no action menu is showing. Every branch of onMapActionSelected
        // clears it, so the next call builds a new dialog. While it is set, only the list data is
        // refreshed.
        if (adapter == null) {
            adapter =
                TouchObjectListAdapter(
                    applicationContext, texts, images, emptyList(),
                    Color.BLACK, theWpNames,
                )

            alertBuilder = AlertDialog.Builder (this, R.style.DarkBlue)
            alertBuilder.setAdapter(adapter)
                { di, which ->
                    onMapActionSelected(mainActivity, latLon, selectedTrack, di, which)
                }
                .show()
                .setOnCancelListener
                { dialog : DialogInterface ->
                    onMapActionMenuCancelled(mainActivity, dialog)
                }
        } else {
            adapter?.notifyDataSetChanged()
        }
    }


    private fun handleViewIntent() {
        val intent = intent
        if (intent == null) return
        if (intent.action == Intent.ACTION_VIEW) {
            val d = intent.data

            // A null URI gives a null scheme, which matches none of the branches, so nothing is
            // applied.
            if (d?.scheme.equals("spmconfig")) {
                val configuration = d!!.host
                ProfileManager.applyConfig (
                    this,
                    configuration!!,
                )
            } else if (d?.scheme.equals("swisspos")) {
                // The host must be exactly two parts split on '-', e.g. "2600000-1200000". Any
                // other count, including one from a negative value, is ignored.
                val xy = d!!.host!!.split("-")
                if (xy.size == 2) {
                    val cH = PointF(xy[0].toFloat(), xy[1].toFloat())
                    val wgs = MapProjection.swissToWgs(cH)
                    val configuration = "lat-" + wgs.y + "-lon-" + wgs.x
                    ProfileManager.applyConfig (
                        this,
                        configuration,
                    )
                }
            } else if (d?.scheme.equals("geo")) {
                // The path is "lat,lon" or "lat,lon,alt". The altitude is dropped, and PointF
                // holds lon as x and lat as y. Example: "46.95,7.44" becomes "lat-46.95-lon-7.44".
                // Non-numeric parts throw NumberFormatException.
                val xy = d!!.path!!.replace("//", "").split(",")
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

    companion object {
        private fun onProductDetailsResponse(a: MainActivity, billingResult: BillingResult, productDetailsList: List<ProductDetails>): Unit {
            logDebug(a) { "product details response: $billingResult" }

            // An empty product list is the only case that can grant a subscription without a
            // purchase. It stays active if the last successful purchase was under 30 days ago.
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
                productDetails.subscriptionOfferDetails!!.forEach {
                    it.pricingPhases.pricingPhaseList.forEach {
                        // Each pricing phase overwrites the stored text, so the last phase of the
                        // last offer wins. gpsLatText takes the first product's price and
                        // gpsLonText the second's.
                        if (productId == "com.example.swisspromap.yearly_a") {
                            a.gpsLatText = it.formattedPrice
                        } else if (productId == "com.example.swisspromap.weather.y_a") {
                            a.gpsLonText = it.formattedPrice
                        }
                        logWarning(a) { "$productId: ${a.gpsLatText} / ${a.gpsLonText}" }
                    }
                }

                // This query sits inside the loop, so it runs once per returned product and never
                // when the list is empty.
                a.billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                ) { _, purchaseList ->
                    for (purchase in purchaseList) {
                        // Each purchase is handled in its own coroutine on the main dispatcher.
                        CoroutineScope(Dispatchers.Main).launch { a.handlePurchase(purchase) }
                    }
                    // With no purchases, the subscription flag is cleared. If the weather
                    // subscription was ever owned and "ECMWFactivated" is unset,
                    // weatherCalibration is set to one second before now. Because
                    // "hasOrHadWeatherSubscription" is then true, expireWeatherCalibration leaves
                    // that value alone.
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
         * Handles the result of the QR code scanner.
         */
        private fun onQrCodeResult(a: MainActivity, result: ActivityResult) {
            // Only results with qrCodeResultCode are handled. Missing data shows a toast, and a
            // missing text extra is silently ignored.
            if (result.resultCode == a.qrCodeResultCode) {
                val data: Intent? = result.data
                if (data != null) {
                    val qrText: String? = data.getStringExtra("qrcodetext")
                    if (qrText != null) a.handleMapUri(qrText)
                } else {
                    Toast.makeText(a, "Nicht unterstützter QR-Code. Mit dieser App können nur einige geöffnet werden.", Toast.LENGTH_LONG).show()
                }
            }
        }

        private fun onMapActionSelected (a: MainActivity, latLon: PointF, selectedTrack: Track?, di: DialogInterface, which: Int) {
            val mainActivity = a
            when (which) {
                0 -> {
                    // last() throws if no map object with this dbName exists. The start is the
                    // first coordinate of the tapped line.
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
                        pp.add(line.coors[0][0])
                        a.mapView.goals = pp
                        a.mapView.recompute (reason = "goal set")
                        a.updateRouteView()
                    }
                    a.adapter = null
                }

                2 -> {
                    a.mapView.setCenter(latLon)
                    var wpName = a.nameObjects.getNameAt (latLon)
                    // A point with no name gets a timestamp name. A name lookup runs in the
                    // background only outside the map for which isMapCh is true.
                    val setLater = wpName == ""
                    if (setLater) wpName = "POI " + MapProjection.formatIsoDateTime(Date())
                    val alt = DhmTileCache.getAltitude(
                        latLon,
                        determineIfMissing = true,
                    )
                    // Altitudes below -900 are treated as unknown and stored as 0.
                    val elevation = if (alt < -900F) 0F else alt
                    val theWpin =
                        Waypoint(coor = latLon, elevation = elevation, name = wpName, timestamp = Date().time)
                    val wpKey = a.mapDAO.insertWaypoint(theWpin)
                    a.reloadTracks()
                    a.mapView.recompute(withInternet = true, reason = "new wp")
                    val wpFragment = WaypointFragment()
                    wpFragment.setWaypoint (theWpin)
                    a.showFragment (wpFragment)
                    if (!a.mapView.isMapCh() && setLater) {
                        CoroutineScope(Dispatchers.IO).launch { mainActivity.lookUpPoiName(latLon, wpKey, wpFragment) }
                    }
                    a.adapter = null
                }

                3 -> {
                    val ul = a.mapView.pixelToLonLat(PointF(0f, 0f))
                    // The lower-right corner mirrors the upper-left through the map center.
                    // Example: center (8, 47) and upper-left (7.5, 47.3) give (8.5, 46.7).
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
                    a.mapView.hideAllButMaps = true
                    val alt = MapZoomFragment()
                    a.showFragment(alt)
                    a.mapView.redrawMapBuffer(null, null, reason = "hide all")
                    a.adapter = null
                }

                5 -> {
                    if (selectedTrack != null) {
                        // The selected track replaces all shown tracks. Its first and last points
                        // become start and goal, so the track needs at least one point.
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
                        val t1 = a.mapView.tracks[0] as Track
                        // The id is cleared before the name is made unique. The id returned by
                        // insertTrack then identifies the stored copy.
                        t1.id = 0
                        val tout = a.uniqueTrackName(t1)
                        tout.id = a.mapDAO.insertTrack(tout).toInt()
                        a.mapView.tracks[0] = tout
                        a.mapView.recompute(withInternet = true, reason = "routing")
                        val alt = TrackEditFragment()
                        a.showFragment(alt)
                    }
                    a.adapter = null
                }
            }
        }
    }
}
