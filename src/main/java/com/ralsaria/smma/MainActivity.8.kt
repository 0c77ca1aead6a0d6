package com.ralsaria.smma

import android.graphics.PointF
import android.os.Handler
import android.util.Log
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.ralsaria.mapslibrary.AddressObjects
import com.ralsaria.mapslibrary.LineObject
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.MapType
import com.ralsaria.mapslibrary.PointObject
import com.ralsaria.mapslibrary.SelectionDialog
import com.ralsaria.mapslibrary.Storage
import com.ralsaria.mapslibrary.Translation
import com.ralsaria.mapslibrary.showAlert
import fragments.DetailFragment
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import app.data.ProfileManager
import persistence.TrackParser
import persistence.Waypoint
import ui.HelpOverlay
import ui.InfoFragment
import ui.LineDetailFragment
import app.search.MapUpdater
import ui.PointDetailFragment
import util.AssetCopier
import util.Subscriptions
import java.io.File
import java.io.FileNotFoundException
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Scanner

class MainActivity : MapActivity(), SelectionDialog.Listener {
    lateinit var addressObjects: AddressObjects
    private lateinit var mapTypeTextView: TextView
    private lateinit var mapDetailTextView: TextView
    lateinit var aboTextView: TextView
    lateinit var aboTextViewWeather: TextView
    var helpOverlay: HelpOverlay? = null
        private set
    private lateinit var billingClient: BillingClient
    private var hasActiveSubscription = false
    private var startScale = 1000000
    private var startPosition = PointF(8.720757f, 47.239635f)
    private val builtInMapTypeNames = listOf(
        "CH_Landeskarte", "CH_Orthophoto", "OSM", "OSMTopo",
        "MapTilerSat", "CH_Winter", "CH_Aviation", "CH_History", "CH_Orthophoto1946", "CH_Landeskarte25000",
        "OSM_cadasat", "CH_Geologie", "CH_Relief"
    )
    override var mapTypeNames: List<String> = builtInMapTypeNames
    private var selectedMapTypeName = "CH_Landeskarte"
    private val productList: List<QueryProductDetailsParams.Product>
    private val productDetailsMap: MutableMap<String, ProductDetails>
    val handler: Handler
    private val initialMenuState: Int

    fun loadMapTypes() {
        val mapTypeList = ArrayList<MapType>()
        // Unknown keys are tolerated so that definitions with extra fields still decode.
        val json = Json { ignoreUnknownKeys = true }
        val dir = getDir("data", 0)
        // The stored value is a space-separated list of extra map names; when it was never stored,
        // only the built-in names are used.
        val additionalMaps = settings.getString("additionalMapJSONs", null)?.split(" ")
        if (additionalMaps != null) {
            // Built-in names come first and additional maps are appended after them.
            mapTypeNames = builtInMapTypeNames + additionalMaps
        }
        for (name in mapTypeNames) {
            val file = File(dir, "$name.json")
            if (file.exists()) {
                val content = file.readText()
                try {
                    mapTypeList.add(json.decodeFromString(MapType.serializer(), content))
                } catch (e: RuntimeException) {
                    Log.e("JSON", "**** Could not decode $name.json")
                    Log.e("JSON", e.toString())
                }
                // A definition in the app's data directory takes precedence over the bundled
                // asset, and the asset is not tried even when that file fails to decode.
                continue
            }
            try {
                val content = assets.open("data/$name.json").bufferedReader().use { it.readText() }
                mapTypeList.add(json.decodeFromString(MapType.serializer(), content))
            } catch (e: FileNotFoundException) {
                Log.e("FileContent", "File $name.json not found")
                // drop an additional map whose definition no longer exists
                if (additionalMaps != null && additionalMaps.contains(name)) {
                    val saved = settings.getString("additionalMapJSONs", "") ?: ""
                    // The entry is removed together with its leading space; the second replace
                    // covers a name stored first, which has no space before it.
                    val cleaned = saved.replace(" $name", "").replace(name, "")
                    settings.edit().putString("additionalMapJSONs", cleaned).apply()
                }
            }
        }
        // Names whose definition is missing or fails to decode are left out, so mapTypes can hold
        // fewer entries than mapTypeNames.
        mapTypes = mapTypeList.toList()
    }

    fun resetAddressObjects() {
        addressObjects.reset()
    }

    override fun showInfo() {
        showFragment(InfoFragment())
    }

    override fun onHelpRequested(advance: Boolean) {
        // Advancing only steps an existing overlay while the menu state is 2; otherwise the
        // overlay is created once, reused, shown again and the menu is closed.
        if (advance && helpOverlay != null && getMenuState() == 2) {
            helpOverlay!!.next()
        } else {
            if (helpOverlay == null) {
                helpOverlay = HelpOverlay(this)
            }
            helpOverlay?.show()
            closeMenu()
        }
    }

    override fun getDefaultCenter(): PointF {
        return startPosition
    }

    override fun getDefaultScale(): Int {
        return startScale
    }

    override fun loadDemoContent() {
        val trackFiles = assets.list("tracks")
        if (trackFiles != null) {
            for (fileName in trackFiles) {
                val destination = Storage.tracksDirectory(this).toString() + "/" + fileName
                AssetCopier.getInstance(this).copy("tracks/$fileName", destination)
                try {
                    // The "\A" delimiter makes next() return the whole file as a single token.
                    val content = Scanner(File(destination), "UTF-8").useDelimiter("\\A").next()
                    for (track in TrackParser().parse(content).tracks) {
                        database.saveTrack(track)
                        // The track whose name starts with "Staefa" replaces slot 0 of the shown
                        // tracks, or is inserted there when the list is empty, and the map is
                        // centred at scale 100000.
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
        parliament.position = PointF(7.44425f, 46.94654f)
        parliament.altitude = 540.0f
        database.saveWaypoint(parliament)
        val centre = Waypoint()
        centre.name = "Mittelpunkt der Schweiz"
        centre.description = "Fl\u00e4chenschwerpunkt des Landes. W\u00fcrde man eine Schweizerkarte auf Karton aufkleben und entlang der Landesgrenze ausschneiden, so w\u00e4re sie dort auf einer Nadelspitze im Gleichgewicht."
        centre.timestamp = System.currentTimeMillis()
        centre.position = PointF(8.2318f, 46.79848f)
        centre.altitude = 1641.0f
        database.saveWaypoint(centre)
        val waypoints = database.allWaypoints()
        setWaypoints(waypoints as MutableList<Waypoint>)
    }

    fun subscriptionStatusText(): String {
        if (hasActiveSubscription) {
            return "Aktiv"
        }
        // The expiry is epoch milliseconds; when it was never stored, 0 formats as the epoch date.
        val expiry = settings.getLong(getString(2131820985), 0L)
        val date = Date(expiry)
        val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
        return dateFormat.format(date)
    }

    fun purchase(prodID: String) {
        val productDetails = productDetailsMap[prodID]
        if (productDetails == null) {
            showAlert(this) { setMessage("Product not available") }
            return
        }
        // Only the first subscription offer of the product is used.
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
        // An already owned item re-queries the subscriptions to refresh the purchase state instead
        // of raising an alert; OK means only that the billing flow was started.
        if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType("subs").build()
            ) { result, purchases -> onPurchasesQueried(result, purchases) }
        } else if (responseCode != BillingClient.BillingResponseCode.OK) {
            showAlert(this) { setMessage("Billing error $responseCode") }
        }
    }

    override fun updateMaps() {
        val mapUpdater = MapUpdater(this, mapView, Storage.mapsDirectory())
        // The update runs in the updater's own coroutine scope.
        mapUpdater.scope.launch {
            mapUpdater.update()
        }
    }

    fun weatherSubscriptionStatusText(view: TextView?): String {
        // The default colour is set first so that a warning colour from an earlier call does not
        // stay on the reused view.
        view?.setTextColor(ContextCompat.getColor(this, 2131034190))
        // "Aktiv" needs both an active weather subscription and the stored flag.
        if (Subscriptions.isWeatherActive(settings) && settings.getBoolean("hasOrHadWeatherSubscription", false)) {
            return "Aktiv"
        }
        val calibration = settings.getLong("weatherCalibration", 0L)
        var text = ""
        // A value of 0 means no calibration is stored, and nothing is shown.
        if (calibration == 0L) {
            return ""
        }
        val date = Date(calibration)
        val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
        val oneMonthAgo = Calendar.getInstance()
        oneMonthAgo.add(Calendar.MONTH, -1)
        // Only calibrations from the last month produce text; for example, one from five weeks ago
        // returns an empty string, and one from two weeks ago shows its date in the warning
        // colour.
        if (calibration >= oneMonthAgo.timeInMillis) {
            if (calibration < System.currentTimeMillis()) {
                view?.setTextColor(ContextCompat.getColor(this, 2131034901))
                text = dateFormat.format(date)
            } else {
                text = dateFormat.format(date)
            }
        }
        return text
    }

    override fun onObjectTouched(touchedObject: Any) {
        closeMenu()
        // While everything but the maps is hidden, a touch only restores the overlays and opens no
        // detail.
        if (mapView.hideAllButMaps) {
            mapView.hideAllButMaps = false
            mapView.redrawMapBuffer(null, null, reason = "object touched")
            return
        }
        val backStackCount = supportFragmentManager.backStackEntryCount
        // Every back stack entry is popped so that a new detail fragment does not stack on an
        // earlier one.
        for (i in 0 until backStackCount) {
            supportFragmentManager.popBackStack()
        }
        if (touchedObject is PointObject) {
            // Point details open only when no filter is active or the point belongs to the
            // filtered list.
            if (mapView.mapObjectListFiltered == null || mapView.mapObjectListFiltered == touchedObject.parentList) {
                val fragment: DetailFragment = PointDetailFragment()
                fragment.setMapObject(touchedObject)
                showFragment(fragment)
            }
        } else if (touchedObject is LineObject) {
            val fragment = LineDetailFragment()
            fragment.setLine(touchedObject)
            showFragment(fragment)
        } else {
            super.onObjectTouched(touchedObject)
        }
    }

    fun queryProductDetails() {
        val params = QueryProductDetailsParams.newBuilder().setProductList(productList)
        // The result is handled in onProductDetailsQueried; purchase() finds a product only after
        // that result has filled productDetailsMap.
        billingClient.queryProductDetailsAsync(params.build()) { billingResult, productDetailsList ->
            onProductDetailsQueried(billingResult, productDetailsList)
        }
    }

    override fun getCurrentMapTypeName(): String {
        return selectedMapTypeName
    }

    override fun updateMenu() {
        super.updateMenu()
        closeMenu()
        ProfileManager.applyProfile(this)
        val profile = settings.getString("currentProfile", "none")
        val profileTextView = findViewById<TextView>(2131231305) ?: return
        val identifier = resources.getIdentifier("profile_$profile", "string", packageName)
        var profileName = settings.getString(profile, null)
        // A stored name of one character or less counts as unset and falls back to the
        // profile_<profile> string resource, or to that key text when no such resource exists.
        if (profileName == null || profileName.length <= 1) {
            profileName = if (identifier == 0) {
                "profile_$profile"
            } else {
                getString(identifier)
            }
        }
        profileTextView.text = profileName
        val profileLabel = findViewById<TextView>(2131231306)!!
        profileLabel.text = getString(2131821010)
        findViewById<TextView>(2131231166)!!.text = getString(2131820839)
        findViewById<TextView>(2131231160)!!.text = getString(2131820844)
        findViewById<TextView>(2131231167)!!.text = getString(2131820849)
        findViewById<TextView>(2131231157)!!.text = getString(2131820842)
        findViewById<TextView>(2131231164)!!.text = getString(2131820847)
        val index = mapTypeNames.indexOf(getCurrentMapTypeName())
        // When the current map type name is not in the list, the first map type is used.
        val mapType = mapTypes[if (index < 0) 0 else index]
        mapTypeTextView = findViewById(2131231097)
        // the localized name is read through the Translation getter for the current language
        val localizedName: Any? = if (mapType.names != null) {
            // The language string is capitalised to form a getter name, for example "de" becomes
            // "getDe".
            var language = getString(2131820783)
            if (language.isNotEmpty()) {
                language = language.replaceFirstChar { if (it.isLowerCase()) it.uppercaseChar() else it }
            }
            val method = Translation::class.java.getMethod("get$language")
            method?.invoke(mapType.names)
        } else {
            null
        }
        mapTypeTextView.text = localizedName as String
        mapTypeTextView.setTextColor(ContextCompat.getColor(this, 2131034145))
        findViewById<TextView>(2131231158)!!.text = getString(2131820841)
        mapDetailTextView = findViewById<TextView>(2131231159)!!
        findViewById<TextView>(2131231163)!!.text = getString(2131820846)
        findViewById<TextView>(2131231161)!!.text = getString(2131820845)
        findViewById<TextView>(2131231162)!!.text = getString(2131820850)
        aboTextView = findViewById<TextView>(2131231436)!!
        aboTextView.setTextColor(ContextCompat.getColor(this, 2131034190))
        val expiry = settings.getLong(getString(2131820985), 0L)
        aboTextView.text = subscriptionStatusText()
        // Only a stored expiry that lies in the past gets the warning colour; 0 means none is
        // stored.
        if (expiry != 0L && expiry < System.currentTimeMillis()) {
            aboTextView.setTextColor(ContextCompat.getColor(this, 2131034901))
        }
        aboTextViewWeather = findViewById(2131231437)
        aboTextViewWeather.text = weatherSubscriptionStatusText(aboTextViewWeather)
        findViewById<TextView>(2131231165)!!.text = getString(2131820848)
        findViewById<TextView>(2131231156)!!.text = getString(2131820838)
        val profileButton = findViewById<ImageButton>(2131231304)
        val drawableId = resources.getIdentifier("profile_$profile", "drawable", packageName)
        // getIdentifier returns 0 when no profile-specific drawable exists, and the generic icon
        // is used instead.
        profileButton.setImageDrawable(AppCompatResources.getDrawable(this, if (drawableId == 0) 2131165468 else drawableId))
        profileButton.setOnClickListener { onProfileButtonClick(it) }
        profileLabel.setOnClickListener { onProfileLabelClick(it) }
        profileTextView.setOnClickListener { onProfileNameClick(it) }
        findViewById<ConstraintLayout>(2131231146).setOnClickListener { onMapTypeClick(it) }
        findViewById<ConstraintLayout>(2131231149).setOnClickListener { onTracksClick(it) }
        findViewById<ConstraintLayout>(2131231155).setOnClickListener { onWaypointsClick(it) }
        findViewById<ConstraintLayout>(2131231147).setOnClickListener { onOfflineMapsClick(it) }
        findViewById<ConstraintLayout>(2131231153).setOnClickListener { onSearchClick(it) }
        findViewById<ConstraintLayout>(2131231148).setOnClickListener { onSettingsClick(it) }
        findViewById<ConstraintLayout>(2131231152).setOnClickListener { onWeatherClick(it) }
        findViewById<ConstraintLayout>(2131231150).setOnClickListener { onSubscriptionClick(it) }
        findViewById<ConstraintLayout>(2131231151).setOnClickListener { onHelpClick(it) }
        findViewById<ConstraintLayout>(2131231154).setOnClickListener { onShareClick(it) }
        findViewById<ConstraintLayout>(2131231145).setOnClickListener { onAboutClick(it) }
    }
}
