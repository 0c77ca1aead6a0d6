/*
 * Shows an info panel for the current map center: zoom level, projected or plain coordinates with
 * height, place name, WGS position and map sheet, plus a WebView with weather. updateCenter is the
 * entry point. It starts a place-name lookup on an IO coroutine, redraws the text, and schedules
 * weather. Until the user touches the weather view, weather requests are debounced and go through
 * refreshMapInfo. After a touch, every center change loads a multi-hour forecast for selectedDate.
 * Elevation tiles that finish loading redraw the text through a listener that is added in
 * onCreateView and removed in onDestroyView.
 */
package app.ui

import android.app.AlertDialog
import android.graphics.PointF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spanned
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.ralsaria.mapslibrary.AppStorage
import com.ralsaria.mapslibrary.AppStrings
import com.ralsaria.mapslibrary.ColorRes
import com.ralsaria.mapslibrary.DhmTileCache
import com.ralsaria.mapslibrary.DownloadManager
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.LayoutIds
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.MapView
import com.ralsaria.mapslibrary.R
import com.ralsaria.mapslibrary.SrtmElevation
import com.ralsaria.mapslibrary.StyleIds
import com.google.android.material.bottomsheet.BottomSheetBehavior
import io.github.g0dkar.qrcode.QRCode
import java.io.File
import java.io.FileOutputStream
import java.util.Date
import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.weather.WeatherReport

/**
 * The fragment is its own CoroutineScope backed by an IO scope, so a plain launch inside it runs
 * off the main thread.
 */
open class MapInfoFragment : Fragment(), CoroutineScope {

    /**
     * Receives the level name followed by the zoom percentage.
     */
    lateinit var titleTextView : TextView

    /**
     * Holds the HTML-formatted text built in updateInfoView.
     */
    lateinit var infoTextView: TextView
    lateinit var infoTextViewTitle: TextView

    /**
     * JavaScript and DOM storage are enabled in onCreateView before any weather HTML is loaded.
     */
    private lateinit var showWeatherInfo: WebView

    lateinit var mainActivity: MapActivity
    lateinit var dhm: DhmTileCache
    lateinit var srtm: SrtmElevation

    /**
     * fetchInfo's launch runs on this dispatcher, so name lookups block an IO thread and never the
     * UI thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    override val coroutineContext: CoroutineContext get() = scope.coroutineContext

    /**
     * Together with the bounds below, this picks the output of updateInfoView: projected
     * coordinates inside the box and raw lon/lat outside it (x is lon, y is lat).
     */
    var mapType: MapView.Projection = MapView.Projection.BEV
    var minLon: Double = 8.3
    var maxLon: Double = 17.25
    var minLat: Double = 46.25
    var maxLat: Double = 49.2

    /**
     * Written by the fetchInfo coroutine and read by updateInfoView; it is shown only when it is
     * longer than one character.
     */
    var extraInfo = ""
    /**
     * Set by the first touch on the weather view and never reset; from then on
     * scheduleForecastUpdate calls loadForecast directly.
     */
    private var userTouched = false
    /**
     * Last place name returned by getPlaceName, reused when no new lookup is made.
     */
    private var infoText = ""
    /**
     * Start time of the forecast series; it begins as now and is replaced by the date picker.
     */
    private var selectedDate = Date()
    lateinit var center: PointF
    /**
     * (0,0) marks that no weather has been fetched yet; refreshMapInfo treats it as "always
     * fetch".
     */
    private var lastFetchedCenter = PointF(0f, 0f)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept so that a newer center can cancel a refresh that is still waiting.
     */
    private var pendingRunnable: Runnable? = null
    /**
     * The most recent fetchInfo coroutine; onDestroyView cancels it.
     */
    private var job: Job = Job()
    /**
     * loading and refreshQueued are only changed inside synchronized(this) blocks.
     */
    private var loading = false
    private var refreshQueued = false
    // shows the height once the elevation tile asked for has loaded
    private val showLoadedHeight: () -> Unit = { updateInfoView() }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Throws ClassCastException if the host activity is not a MapActivity.
        mainActivity = activity as MapActivity

        val root = inflater.inflate(LayoutIds.mapInfoFragment, container, false)

        titleTextView = root.findViewById(R.id.titleTextView)
        infoTextView = root.findViewById(R.id.infoTextView)
        infoTextViewTitle = root.findViewById(R.id.infoTextViewTitle)
        showWeatherInfo = root.findViewById(R.id.showWeatherInfo)
        showWeatherInfo.settings.javaScriptEnabled = true
        showWeatherInfo.settings.domStorageEnabled = true

        // DhmTileCache is a shared object, so the listener keeps a reference to this fragment
        // until onDestroyView removes it.
        dhm = DhmTileCache
        dhm.loadedListeners.add(showLoadedHeight)
        srtm = SrtmElevation

        updateCenter(mainActivity.mapView.center)

        val getCoordsQR: ImageView = root.findViewById(R.id.getCoordsQR)
        // The icon is visible only for the "SPM" app key; the click listener is attached either
        // way.
        if (mainActivity.getAppKey() == "SPM") getCoordsQR.visibility = View.VISIBLE
        getCoordsQR.setOnClickListener {
            showShareDialog(it)
        }


        showWeatherInfo.isFocusable = true
        showWeatherInfo.isClickable = true

        scheduleForecastUpdate(center)

        return root
    }

    override fun onDestroyView() {

        if (job.isActive) job.cancel()

        // Removing the listener first stops a late tile load from redrawing a view that is being
        // destroyed.
        dhm.loadedListeners.remove(showLoadedHeight)
        dhm.clearCache()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // Expands the bottom sheet whenever this panel's view is created.
        mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        showWeatherInfo.setOnTouchListener { v, event ->
            onWeatherTouch(v, event)
        }

    }

    fun updateCenter(center: PointF?) {
        // A null argument falls back to the map view's current center.
        this.center = center ?: mainActivity.mapView.center
        fetchInfo(this.center)
        updateInfoView()

        scheduleForecastUpdate(this.center)
    }

    /**
     * Builds one request per hour offset from selectedDate and merges the returned HTML snippets
     * into the WebView.
     */
    private fun loadForecast(center: PointF) {

        var timeLocal = 0L

        val altitude = DhmTileCache.getAltitude(mainActivity.mapView.centerPos, true)

        val weatherRequests = mutableListOf<WeatherReport.WeatherRequest>()

        val currentTimeMillis = System.currentTimeMillis()
        val selectedTimeMillis = selectedDate.time
        // Selections more than three days ahead get fewer steps. Example: now gives six requests
        // at +0, 1, 2, 4, 6 and 8 h; five days ahead gives three requests at +0, 4 and 8 h.
        val selectedIsInFuture = selectedTimeMillis > currentTimeMillis + (3 * 24 * 60 * 60 * 1000L)

        timeLocal = selectedTimeMillis

        // Erzeuge automatische Zeit-Offsets, je nach Bereichsstart
        val hourOffsets = if (!selectedIsInFuture) {
            listOf(0, 1, 2, 4, 6, 8)
        } else {
            listOf(0, 4, 8)
        }


        // ++i yields sort 1..N and keys key1..keyN; the callback rebuilds the same keys with its
        // own counter to read the results in order.
        var i = 0
        for (offset in hourOffsets) {
            weatherRequests.add(
                WeatherReport.WeatherRequest(
                    sort = ++i,
                    key = "key$i",
                    coor = center,
                    elevation = altitude,
                    time = (timeLocal + offset * 60 * 60 * 1000)
                )
            )
        }

        WeatherReport.loadWeatherRequests(
            requests = weatherRequests,
            mainActivity = mainActivity,
            showDate = true,
            plainText = false,
            compact = true
        ) { weatherDataMap ->

            mainActivity.runOnUiThread {

                val mergedHtml = StringBuilder()
                mergedHtml.append(
                    "<style>" +
                            "body { margin: 0 auto; padding-left:16px !important; padding: 0; font-family: Arial, sans-serif; font-size: 14px; line-height: 14px; text-align: left; max-width: 100%; }" +
                            "</style>"
                )

                // Starting from "" lets the first result through, and a result equal to the
                // previous one is skipped. Example: A, A, B becomes A, B.
                var lastWeather : String? = ""


                i = 0

                for (key in weatherRequests) {
                    val weatherHtml = weatherDataMap["key${++i}"] as String?

                    if (weatherHtml != null) {

                        if (weatherHtml != lastWeather) mergedHtml.append(
                            "<div style='display: flex; align-items: center;'>$weatherHtml</div>",
                        )
                        lastWeather = weatherHtml
                    }
                }

                // Adds an ellipsis paragraph when the last received snippet is shorter than 30
                // characters, or when none arrived and lastWeather is still "".
                if (lastWeather!!.length < 30) mergedHtml.append(
                    "<p style='margin:0; text-align:center; padding:0; color:#FFFFFF;'>...</p>",
                )


                showWeatherInfo.loadDataWithBaseURL(null, mergedHtml.toString(), "text/html", "UTF-8", null)

            }
        }
    }

    /**
     * Before any touch, calls are debounced. Each call removes the previously posted runnable, so
     * a burst of center changes refreshes only the last center, 300 ms after the final call.
     */
    private fun scheduleForecastUpdate(center: PointF) {

        if (userTouched) {
            loadForecast(center)
        } else {
            pendingRunnable?.let { handler.removeCallbacks(it) }
            val runnable = Runnable { refreshMapInfo(center) }
            pendingRunnable = runnable
            handler.postDelayed(runnable, 300)
        }
    }

    private fun refreshMapInfo(mapCenter: PointF) {
        // Fetches only while calibration is active, and only the first time or after moving more
        // than 100 m. A 60 m pan therefore sends no request.
        if ((lastFetchedCenter == PointF(0f, 0f) && WeatherReport.isCalibrationActive(mainActivity.prefs)) ||
            (GeoUtils.distanceMeters(mapCenter, lastFetchedCenter) > 100f && WeatherReport.isCalibrationActive(mainActivity.prefs))) {

            // Updated before the response arrives, so calls that follow within 100 m do not
            // request again.
            lastFetchedCenter = mapCenter

            val elevation = DhmTileCache.getAltitude(mapCenter, true)
            WeatherReport.requestWeather(mapCenter, elevation) { weatherData ->

                mainActivity.runOnUiThread {

                    val weatherHtmlWebView =
                        WeatherReport.buildWeatherHtml(weatherData, GeoUtils.isDarkTheme(mainActivity), false, false, mainActivity)

                    showWeatherInfo.loadDataWithBaseURL(null, weatherHtmlWebView, "text/html", "UTF-8", null)

                    // Sets the background after the HTML load, on the UI thread.
                    showWeatherInfo.setBackgroundColor(ContextCompat.getColor(mainActivity, ColorRes.weatherBackground))
                }
            }
        }
    }

    /**
     * Allows one lookup at a time. Calls made while one is running only set refreshQueued. When
     * the lookup finishes, it runs once more with the newest this.center, so many calls during one
     * lookup collapse into a single rerun.
     */
    private fun fetchInfo(center: PointF) {
        synchronized(this) {
            if (loading) {
                // zweiten Request-Wunsch merken und nach Abschluss ausführen
                refreshQueued = true
                return
            }
            loading = true
        }
        job = launch {
            extraInfo = mainActivity.nameObjects.getNameAt(center)

            // Falls keine Namensdaten vorliegen und noch keine Abfrage erfolgt ist: Ortsnamen abfragen
            if (!mainActivity.mapView.isMapCh && extraInfo.length < 2 && mainActivity.mapView.infoFragmentCounter == 0) {

                // 1. prüfen, ob eine WLAN-Verbindung besteht
                val isWifi = DownloadManager.getNetworkType(mainActivity) ==
                    DownloadManager.NetworkType.WIFI

                // 2. Wert aus Preferences lesen
                val saved = mainActivity.prefs.getString(
                    mainActivity.getString(AppStrings.prefMobileDataMode), "0"
                )

                // 3. effektiven Modus bestimmen
                val mode = if (isWifi) "0" else saved

                // 4. nur im Modus "0" abfragen, sonst keinen Namen anzeigen
                if (mode == "0") {
                    extraInfo = infoText                // letzten bekannten Info-Text behalten

                    extraInfo = mainActivity.getPlaceName(center)
                    infoText = extraInfo

                    mainActivity.mapView.infoFragmentCounter ++
                } else {
                    extraInfo = ""
                }
            } else if (!mainActivity.mapView.isMapCh) {
                extraInfo = infoText
            }

            // Reading and clearing the flag under the same lock as loading=false means a request
            // that arrives in between is either queued or starts its own fetch.
            val rerun = synchronized(this@MapInfoFragment) {
                loading = false
                refreshQueued.also { refreshQueued = false }
            }
            if (rerun) {
               fetchInfo(this@MapInfoFragment.center)
            } else {
                // updateInfoView touches views, so it is switched to Main.
                withContext(Dispatchers.Main) { updateInfoView() }
            }
        }
    }

    /**
     * Opening the dialog already copies "lat, lon" to the clipboard. Each option then overwrites
     * the clipboard with its own string, writes a QR image to the export directory and shares it.
     */
    private fun showShareDialog(anchor: View) {

        GeoUtils.copyToClipboard(mainActivity, mainActivity.mapView.center.y.toString() + ", " + mainActivity.mapView.center.x.toString())

        val builder = AlertDialog.Builder(mainActivity, StyleIds.dialogTheme)
        builder.setTitle(getString(AppStrings.shareDialogTitle))

        val option1 = getString(AppStrings.shareGeo)
        val option2 = getString(AppStrings.shareSpmConfig)
        val option3 = getString(AppStrings.shareLocationCode)

        builder.setItems(arrayOf(option1, option2, option3)) { _, which ->
            when (which) {
                0 -> {
                    // geo: URI

                    val fileDestination = File(AppStorage.getExportDir(mainActivity).toString() + "/" + AppStorage.sanitizeFileName("SPM-QR") + ".png")
                    // y is latitude and x is longitude, giving "geo:lat,lon".
                    val uri = "geo:" + mainActivity.mapView.center.y + "," + mainActivity.mapView.center.x

                    GeoUtils.copyToClipboard(mainActivity, uri)
                    val qrFile = writeQrFile(fileDestination, uri)

                    mainActivity.shareFile(qrFile, requireContext().getString(AppStrings.shareQrCode))

                }
                1 -> {
                    // spmconfig

                    val fileDestination = File(AppStorage.getExportDir(mainActivity).toString() + "/" + AppStorage.sanitizeFileName("SPM-QR") + ".png")
                    val uri = "spmconfig://" + mainActivity.mapLayerName +
                            ".json-scale-" + mainActivity.mapView.level.mapScale + "-lat-" + mainActivity.mapView.center.y + "-lon-" + mainActivity.mapView.center.x

                    GeoUtils.copyToClipboard(mainActivity, uri)
                    val qrFile = writeQrFile(fileDestination, uri)

                    mainActivity.shareFile(qrFile, requireContext().getString(AppStrings.shareQrCode))
                }
                2 -> {

                    val fileDestination = File(AppStorage.getExportDir(mainActivity).toString() + "/" + AppStorage.sanitizeFileName("PLUS-QR") + ".png")
                    // Encodes the map center with GeoUtils.encodeLocator and shares that string
                    // under the PLUS-QR file name.
                    val maidenhead = GeoUtils.encodeLocator(mainActivity.mapView.center)
                    GeoUtils.copyToClipboard(mainActivity, maidenhead)
                    val qrFile = writeQrFile(fileDestination, maidenhead)

                    mainActivity.shareFile(qrFile, requireContext().getString(AppStrings.shareQrCode))

                }
            }
        }

        builder.setNeutralButton(getString(AppStrings.cancel)) { _, _ ->
        }

        val dialog = builder.create()
        dialog.setCancelable(true)



        dialog.show()

    }

    /**
     * Writes the QR image of the given text into the file, closing the stream through use, and
     * returns the same File. Write failures propagate to the dialog handler.
     */
    private fun writeQrFile (fileDestination: File, intent: String) : File {


        FileOutputStream(fileDestination).use { out ->
            QRCode(intent).render(50, 25).writeImage(out)
        }

        return fileDestination
    }


    /**
     * Any touch event sets userTouched, but the picker opens only on ACTION_UP. Returning false
     * leaves the event unconsumed, so the WebView still handles it.
     */
    private fun onWeatherTouch(v: View, event: MotionEvent): Boolean {
        userTouched = true
        if (event.action == MotionEvent.ACTION_UP) {

            mainActivity.mapView.messageBar.showDateTimePicker(mainActivity.mapView, false, selectedDate, false) { newDate ->

                val altitude = DhmTileCache.getAltitude(mainActivity.mapView.centerPos, true)

                val weatherRequests = mutableListOf<WeatherReport.WeatherRequest>()

                val selectedTimeMillis = newDate.time
                val currentTimeMillis = System.currentTimeMillis()
                // The same three-day test as in loadForecast, written as a difference.
                val selectedIsInFuture = (selectedTimeMillis - currentTimeMillis) > (3 * 24 * 60 * 60 * 1000L)


                // Stored so that later center changes, which go through loadForecast, keep using
                // the chosen date.
                selectedDate = newDate

                val hourOffsets = if (!selectedIsInFuture) {
                    listOf(0, 1, 2, 4, 6, 8)
                } else {
                    listOf(0, 4, 8)
                }

                var i = 0
                for (offset in hourOffsets) {
                    weatherRequests.add(
                        WeatherReport.WeatherRequest(
                            sort = ++i,
                            key = "key$i",
                            coor = mainActivity.mapView.centerPos,
                            elevation = altitude,
                            time = (newDate.time + offset * 60 * 60 * 1000)
                        )
                    )
                }

                WeatherReport.loadWeatherRequests(
                    requests = weatherRequests,
                    mainActivity = mainActivity,
                    showDate = true,
                    plainText = false,
                    compact = true
                ) { weatherDataMap ->

                    mainActivity.runOnUiThread {

                        val mergedHtml = StringBuilder()
                        mergedHtml.append(
                            "<style>" +
                                    "body { margin: 0 auto; padding-left:16px !important; padding: 0; font-family: Arial, sans-serif; font-size: 14px; line-height: 14px; text-align: left; max-width: 100%; }" +
                                    "</style>"
                        )

                        var lastWeather : String? = ""

                        i = 0

                        for (key in weatherRequests) {
                            val weatherHtml = weatherDataMap["key${++i}"] as String?

                            if (weatherHtml != null) {

                                if (weatherHtml != lastWeather) mergedHtml.append(
                                    "<div style='display: flex; align-items: center;'>$weatherHtml</div>",
                                )
                                lastWeather = weatherHtml
                            }
                        }

                        if (lastWeather!!.length < 30) mergedHtml.append(
                            "<p style='margin:0; text-align:center; padding:0; color:#FFFFFF;'>...</p>",
                        )

                        showWeatherInfo.loadDataWithBaseURL(null, mergedHtml.toString(), "text/html", "UTF-8", null)
                    }
                }
            }
        }
        return false
    }

    /**
     * Called from the tile listener and from the fetchInfo coroutine, which can fire after the
     * fragment is detached; the isAdded check prevents getString and view access in that state.
     */
    open fun updateInfoView() {
        if (!isAdded) return

        var text = ""

        // The zoom factor is truncated to a percentage, for example 1.25 becomes "(125%)".
        val levelText = mainActivity.mapView.level.levelString + " (" + (mainActivity.mapView.zoomScale * 100).toInt() + "%)"
        titleTextView.setText(levelText)

        val pos = GeoUtils.projectLonLat(center, mapType) // LV03 oder UTM

        // Inside map bounds
        var coordText = ""
        // The bounds are strict, so a point exactly on an edge uses the outside branch.
        if (center.x > minLon && center.x < maxLon && center.y > minLat && center.y < maxLat) {

            val referenceSystem = if (mapType == MapView.Projection.SWISS) "CH1903" else "UTM"

            val height = dhm.getAltitude(center, true).roundToInt()

            // A height of zero or below is left out of the line.
            val heightInfo = if (height > 0) "${height}m" else ""

            coordText += "<b>$referenceSystem:</b> E ${pos.x.toInt()} N ${pos.y.toInt()} $heightInfo<br/>"

        } else {

            // Outside map bounds: plain lon/lat with SRTM elevation

            val height = srtm.getElevation(center)
            // When getElevation returns -900 or less, no coordinate line is added at all.
            if (height > -900f) {
                val heightInfo = "${height.roundToInt()}m"
                coordText += "E ${center.x} N ${center.y} $heightInfo<br/>"
            }
        }

        val infoText =
            if (extraInfo.length > 1)
                "<b>${getString(AppStrings.locationName)}:</b> $extraInfo<br>"
            else ""

        val mapSheet : String = mainActivity.getOrCreateTileDownloader().getNameAt(center)

        // Map Sheet number for BEV and CH
        val mapSheetText =
            if (mapSheet.length > 1 && (mainActivity.mapLayerName == "BEV" ||
                        (mainActivity.mapLayerName == "CH_Landeskarte" && mainActivity.mapView.level.mapScale == 25000)))
                "<b>Kartenblatt:</b> $mapSheet"
            else ""

        text += infoText + coordText

        // Falls back to format "1" when the preference is missing or null.
        val gpsPositionFormat = mainActivity.prefs.getString(requireContext().getString(AppStrings.prefPositionFormat), "1")
        val wgsText = "<b>WGS:</b> ${GeoUtils.formatPosition(center, gpsPositionFormat ?: "1")}<br/>"

        text += wgsText + mapSheetText

        // Legacy mode turns the <b> and <br> tags built above into spans and line breaks.
        val formattedSpannable: Spanned = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
        infoTextView.text = formattedSpannable
    }

}
