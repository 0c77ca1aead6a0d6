/*
 * Drives the search sheet by reading the text field as coordinates, plus codes or maintenance
 * commands, and otherwise querying the local map databases chosen by searchType. Database reads
 * run on a one-thread dispatcher, and Places predictions are added when mapView.isMapCh is false.
 * Results land in parsedPoint, resultItems or coordinateResults. SearchResultAdapter reads these
 * in a fixed priority: pending hint, parsed point, database rows, Places rows. Tapping a row moves
 * the map, while the route controls snap a route point to the cycling network from the map target
 * or a location broadcast. stopLocationUpdates runs on stop, view destruction and detach.
 */
package app.search

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.graphics.Typeface
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.ProfileManager
import com.ralsaria.mapslibrary.DhmTileCache
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.MapObjectList
import com.ralsaria.mapslibrary.MapView
import com.ralsaria.mapslibrary.OfflineTileDownloader
import com.ralsaria.mapslibrary.PointObjectFull
import com.ralsaria.mapslibrary.PointType
import com.ralsaria.mapslibrary.SrtmElevation
import com.ralsaria.mapslibrary.logDebug
import com.ralsaria.mapslibrary.logError
import com.ralsaria.smma.MainActivity
import com.ralsaria.smma.R
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.util.GregorianCalendar
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchFragment : Fragment() {
    private var placesClient: PlacesClient? = null
    lateinit var llmCalculation: View
    lateinit var searchEditText: EditText
    private lateinit var searchTypeButton: Button
    private lateinit var searchCheckBox: CheckBox
    private lateinit var routeStart: TextView
    private lateinit var routeEnd: TextView
    lateinit var searchResults: TextView
    lateinit var listView : RecyclerView
    lateinit var mainActivity: MainActivity
    /**
     * 0 place names, 1 addresses, 2 POIs, any other value postcodes; the index matches radioItems
     * and the radio buttons in showSearchTypeDialog.
     */
    var searchType = 0
        private set
    /**
     * Last normalized query, rerun when the search type or the checkbox changes.
     */
    private var searchQuery = ""
    /**
     * True after setRouteViews with setStart; it makes startLocationSearch wait for a location fix
     * instead of using the map target.
     */
    private var routeMode = false
    private var searchChecked = false
    /**
     * While true the list holds one "searching" row, and tapping it starts the address database
     * download.
     */
    var resultsPending = false
    /**
     * Holds lon in x and lat in y; while non-null the list shows one row with
     * parsedCoordinateText.
     */
    var parsedPoint: PointF? = null
    var parsedCoordinateText: String? = null
    lateinit var mapObjectsToSearch : MutableList<MapObjectList>
    /**
     * Places results as arrays of "lon|||lat", title and detail; shown only when resultItems is
     * empty and isMapCh is false.
     */
    var coordinateResults: MutableList<Array<String>> = ArrayList()
        private set
    private var appContext: Context? = null
    var resultItems: List<PointObjectFull> = ArrayList()
    /**
     * Backed by one thread, so the database reads of separate searches never run in parallel;
     * closed in onDestroy.
     */
    val scope = Executors.newFixedThreadPool(1).asCoroutineDispatcher()
    /**
     * Remembers the last query sent to Places so an identical one is not sent again.
     */
    private var lastPlacesQuery = ""
    /**
     * Each broadcast clears the "location" message. The first non-null fix while attached becomes
     * a mode 2 route point and stops updates. When detached it only stops updates, and a null
     * location keeps listening.
     */
    private val locationReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            mainActivity.mapView.messageBar.removeMessage("location")
            val location: Location? =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra("com.ralsaria.mapslibrary.locationupdatesforegroundservice.location", Location::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra("com.ralsaria.mapslibrary.locationupdatesforegroundservice.location")
                }
            val pointf = location?.let { PointF(location.longitude.toFloat(), location.latitude.toFloat()) }
            if (pointf != null && isAdded) {
                setRoutePoint(2, pointf)
                stopLocationUpdates()
            } else if (!isAdded) {
                stopLocationUpdates()
            }
        }
    }

    /**
     * Turns on the "ch_ways.db" layer, then snaps the point to the first link within 0.005 in a
     * loaded cycling-network list and sends it as one RoutePoint. last throws if
     * mainActivity.mapObjects has no such layer.
     */
    private fun setRoutePoint(mode : Int, point: PointF?) {
        if (point == null) return

        mainActivity.tipManager?.enqueueTip("tip_planroute")
        val mapObjects = mainActivity.mapObjects.last { it.dbName == "ch_ways.db" }
        mapObjects.showObjects = true
        // The tip is shown directly only when updateMapObjects changed no layer.
        if (!mainActivity.updateMapObjects())
            mainActivity.tipManager?.showNextPendingTip()
        val mapObjectsPos = mutableListOf<MapView.RoutePoint>()
        // Mode 1 before any start exists shows the start row with the current query.
        if ((mode==1) && (mainActivity.mapView.start==null)) {
            setRouteViews(true,true)
        }
        // PointF(0,0) marks "not found"; only the first list with a close link is used, and its
        // first coordinate becomes the route point.
        var routeDb = PointF(0F,0F)
        for (entry in MapObjectList.instances) {
            val valueObjects = entry.value
            if ((routeDb == PointF(0F,0F)) &&
                (valueObjects.isLoaded) && (valueObjects.isCyclingNetwork)) {
                val nearest = valueObjects.findCloseLink(point, "", 0.005f)
                if (nearest!=null) {
                    routeDb = nearest.coors[0][0]
                }
            }
        }
        // Nothing is sent when no loaded cycling list has a link close enough.
        if (routeDb!=PointF(0F,0F)) {
            val pointObject = MapView.RoutePoint(mode, routeDb)
            mapObjectsPos.add(pointObject)
            mainActivity.mapView.delegate.setRoutePoints(mapObjectsPos, false)
        }
    }

    /**
     * Radio buttons and labels share their index with searchType. Picking one stores that index,
     * reruns the last query, relabels the type button and closes the dialog.
     */
    private fun showSearchTypeDialog() {
        val dialogLayout = View.inflate(context, R.layout.dialog_search_type, null)

        val radioItems: Array<String> = arrayOf(resources.getString(R.string.place_names), resources.getString(R.string.addresses), "POIs", resources.getString(R.string.postcodes))

        val types: Array<RadioButton> = arrayOf(
            dialogLayout.findViewById(R.id.radio_search_ch),
            dialogLayout.findViewById(R.id.radio_search_address),
            dialogLayout.findViewById(R.id.radio_search_pois),
            dialogLayout.findViewById(R.id.radio_search_zipcode)
        )

        val rgx = dialogLayout.findViewById<RadioGroup>(R.id.radio_group_search)

        val dialog: AlertDialog = AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
            .setView(dialogLayout)
            .create()

        fun getRadioButtonForPosition(list: Array<RadioButton>, checkedId: Int): RadioButton? {
            return list.firstOrNull { radioButton -> radioButton.id == checkedId }
        }

        // getOrNull leaves all buttons unchecked instead of throwing when searchType is outside
        // the four buttons.
        types.getOrNull(searchType)?.isChecked = true
        rgx.setOnCheckedChangeListener { _, checkedId ->
            searchType = types.indexOf(getRadioButtonForPosition(types, checkedId))
            runSearch(searchQuery)
            searchTypeButton.text = radioItems[searchType]
            dialog.cancel()
        }

        dialog.show()
    }

    /**
     * In route mode it waits for a location broadcast; otherwise it uses the map's target position
     * at once, if one is set.
     */
    private fun startLocationSearch() {

        if (routeMode) {

            // Add a broadcast receiver for receiving the location
            mainActivity.requestLocationUpdates()
            // LocalBroadcastManager keeps one instance per process, so stopLocationUpdates can
            // unregister through appContext.
            LocalBroadcastManager.getInstance(mainActivity).registerReceiver(
                locationReceiver,
                IntentFilter("com.ralsaria.mapslibrary.locationupdatesforegroundservice.broadcast")
            )
        } else {
            if (mainActivity.mapView.targetPos != null) {
                setRoutePoint(2,mainActivity.mapView.targetPos!!)
            }
        }
    }

    /**
     * Runs several times per lifecycle, from onStop, onDestroyView, onDetach and the receiver. It
     * also drops placesClient, which onResume creates again; an IllegalArgumentException ends it
     * early.
     */
    private fun stopLocationUpdates() {
        try {
            mainActivity.removeLocationUpdates()
            placesClient = null

            appContext?.let { ctx ->
                LocalBroadcastManager.getInstance(ctx).unregisterReceiver(locationReceiver)
            }
        } catch (e: IllegalArgumentException) {
            return
        }
    }

    /**
     * Route rows and the checkbox are shown alternately. setStart hides the end row, labels the
     * start row with the query and enters route mode; otherwise the start row reads "route here"
     * and route mode ends. Skipped once the state is saved.
     */
    private fun setRouteViews(setVisible: Boolean, setStart: Boolean = false) {
        if (!isAdded || isStateSaved) return
        routeEnd.visibility = if (setVisible) {
            View.VISIBLE
        } else {
            View.GONE
        }
        routeStart.visibility = if (setVisible) {
            View.VISIBLE
        } else {
            View.GONE
        }
        searchCheckBox.visibility = if (!setVisible) {
            View.VISIBLE
        } else {
            View.GONE
        }

        if (setStart) {
            routeEnd.visibility = View.GONE
            routeStart.text = getString(R.string.route_start_at) + " " + searchQuery
            routeMode = true
        }
        else {
            routeStart.text = getString(R.string.route_here)
            routeMode = false
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The application context outlives the activity, so the receiver can still be unregistered
        // from onDetach.
        appContext = context.applicationContext
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mainActivity = activity as MainActivity
        // Place names are searched until a search type is chosen.
        mapObjectsToSearch = mutableListOf(mainActivity.nameObjects)
        mainActivity.isAddressDbMissing()

        val view = inflater.inflate(R.layout.fragment_search_places, container, false)
        val supportButton = view.findViewById<ImageView>(R.id.support_button)
        routeStart = view.findViewById(R.id.route_start)
        routeEnd = view.findViewById(R.id.route_end)
        searchCheckBox = view.findViewById(R.id.search_check)
        searchEditText  = view.findViewById(R.id.search_edit_text)
        llmCalculation = view.findViewById(R.id.button_calculate)

        val linlayoutmgr = LinearLayoutManager(mainActivity)
        linlayoutmgr.orientation = RecyclerView.VERTICAL
        listView = view.findViewById(R.id.list_view)
        listView.adapter = SearchResultAdapter()
        listView.layoutManager = linlayoutmgr

        // Match the calculation view height to the map view height
        llmCalculation.layoutParams.height = mainActivity.mapView.height

        // A 240 dp peek height keeps the field and a few rows visible when the sheet collapses.
        mainActivity.bottomSheetBehavior.peekHeight = GeoUtils.dpToPx(240f, requireContext()).toInt()

        searchTypeButton = view.findViewById(R.id.search_type_button)
        searchResults = view.findViewById(R.id.search_results_count)
        searchResults.text = "0"
        supportButton.visibility = View.VISIBLE
        supportButton.setOnClickListener { onSupportClick() }

        // Places is initialized once per process with the key resource, and a client is created
        // only if none exists.
        if (!Places.isInitialized()) {
            Places.initialize(mainActivity, getString(R.string.places_api_key))
        }
        if (placesClient == null) {
            placesClient = Places.createClient(mainActivity)
        }

        searchEditText.setOnClickListener { onSearchFieldClick() }

        var inputMethodManager = mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The listener returns true, so touches on the root are consumed here.
        view.setOnTouchListener { _, motionEvent -> onTouchHideKeyboard(motionEvent, inputMethodManager) }
        listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                inputMethodManager.hideSoftInputFromWindow(recyclerView.windowToken, 0)
            }
        })
        searchTypeButton.setOnClickListener { onSearchTypeButtonClick() }
        routeStart.setOnClickListener { onSearchModeClick() }
        routeEnd.setOnClickListener { onRouteEndClick() }
        searchCheckBox.setOnCheckedChangeListener { _, isChecked -> onSearchCheckChanged(isChecked) }
        // On focus the keyboard is shown and the captured manager is replaced.
        searchEditText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                val imm = mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager = imm
                imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT)
            }
        }
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Any edit leaves route mode and shows the checkbox again.
                setRouteViews(false)
                if (parsedPoint != null) {
                    // When the edit produced a coordinate, the list and empty state are refreshed
                    // on the main thread.
                    viewLifecycleOwner.lifecycleScope.launch(scope) {
                        withContext(Dispatchers.Main) {
                            listView.adapter!!.notifyDataSetChanged()
                            updateEmptyState(llmCalculation)
                        }
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Count and parse state are reset before each parse, so a stale point never
                // outlives the text that made it.
                searchResults.text = "0"
                parsedPoint = null
                parsedCoordinateText = null

                // Try to read the input as a pair of coordinates
                val cleaned = s.toString().replace(", ", " ").replace("\u00B0", " ").replace("'", " ")
                    .replace("\"", " ").replace("/ ", " ").replace(",", ".")
                val numbers = StringBuilder()
                for (c in cleaned) {
                    if (c.isWhitespace() || c.isDigit() || c == '.' || c == '-') {
                        numbers.append(c)
                    }
                }
                var parts = numbers.toString().replace("  ", " ").split(" ")
                // Fallback for slash pairs such as "46.9/7.4": spaces are removed and the text is
                // split on "/".
                if (parts.size < 2) {
                    val slashed = s.toString().replace(" ", "").replace(",", ".")
                    val slashNumbers = StringBuilder()
                    for (c in slashed) {
                        if (c.isDigit() || c == '.' || c == '-' || c == '/') {
                            slashNumbers.append(c)
                        }
                    }
                    parts = slashNumbers.toString().split("/")
                }
                // Last fallback splits the raw text on commas, e.g. "7.44,46.95" gives 7.44 and
                // 46.95, which the first pass had merged into one number.
                if (parts.size < 2) {
                    val commaNumbers = StringBuilder()
                    for (c in s.toString()) {
                        if (c.isWhitespace() || c.isDigit() || c == '.' || c == '-' || c == ',') {
                            commaNumbers.append(c)
                        }
                    }
                    parts = commaNumbers.toString().split(",")
                }
                run coordinates@{
                    // Coordinates are parsed only for the place-name search type.
                    if (searchType == 0 && parts.size >= 2) {
                        var first = parts[0].toFloatOrNull()
                        var second = parts[1].toFloatOrNull()
                        try {
                            // Six or more parts are read as degree, minute and second triples, and
                            // four or five as degree and minute pairs. Six parts 46 57 5 7 26 40
                            // give about 46.9514 and 7.4444. A failing part stops the conversion
                            // and keeps the values assigned so far.
                            if (parts.size >= 6) {
                                first = parts[0].toFloat() + parts[1].toFloat() / 60.0F + parts[2].toFloat() / 3600.0F
                                second = parts[3].toFloat() + parts[4].toFloat() / 60.0F + parts[5].toFloat() / 3600.0F
                            } else if (parts.size >= 4) {
                                first = parts[0].toFloat() + parts[1].toFloat() / 60.0F
                                second = parts[2].toFloat() + parts[3].toFloat() / 60.0F
                            }
                        } catch (e: NumberFormatException) {
                        }
                        if (first != null && second != null) {
                            // Values of 1000 or less are tried as degrees; larger values fall
                            // through to the projected ranges below.
                            if (!(first > 1000.0F) && !(second > 1000.0F)) {
                                // Lon-first inside the Swiss box is taken as is; "7.44 46.95"
                                // yields x 7.44 and y 46.95.
                                if (first > 5.7 && first < 11.2 && second > 45.5 && second < 47.8) {
                                    parsedPoint = PointF(first, second)
                                    parsedCoordinateText = "WGS84:  " + formatCoordinate(second) + " N " + formatCoordinate(first) + " E"
                                    listView.adapter!!.notifyDataSetChanged()
                                    return
                                }
                                // Lat-first inside the Swiss box goes on to the general case
                                // below. Any other pair is accepted only when isMapCh is false and
                                // first is within ±90 and second within ±180. Otherwise control
                                // leaves the block and moves on to commands and plus codes.
                                if (!(second > 5.7 && second < 11.2 && first > 45.5 && first < 47.8)) {
                                    if (mainActivity.mapView.isMapCh || !(first > -90.0F && first < 90.0F && second > -180.0F && second < 180.0F)) {
                                        return@coordinates
                                    }
                                }
                                // A capital S or W anywhere in the text negates a positive value,
                                // so "33.9 S 18.4 E" gives lat -33.9.
                                if (first > 0.0F && s.toString().contains("S")) {
                                    first = -first
                                }
                                if (second > 0.0F && s.toString().contains("W")) {
                                    second = -second
                                }
                                parsedPoint = PointF(second, first)
                                val latText = formatCoordinate(first)
                                val lonText = formatCoordinate(second)
                                val latPart = latText + if (first < 0.0F) " S" else " N"
                                val lonPart = lonText + if (second < 0.0F) " W" else " E"
                                parsedCoordinateText = "WGS84:  $latPart $lonPart"
                                listView.adapter!!.notifyDataSetChanged()
                                return
                            }
                            // Projected pairs are recognized by range in either order and
                            // converted with the map projection. For example, "600000 200000" is
                            // labelled CH1903 and "2600000 1200000" is labelled LV95.
                            if (first > 350000.0F && first < 900000.0F && second > 20000.0F && second < 350000.0F) {
                                parsedCoordinateText = "CH1903:  " + first.toInt() + " " + second.toInt()
                                parsedPoint = GeoUtils.toWgs84(PointF(first, second), mainActivity.mapView.projection)
                                listView.adapter!!.notifyDataSetChanged()
                                return
                            }
                            if (second > 350000.0F && second < 900000.0F && first > 20000.0F && first < 350000.0F) {
                                parsedCoordinateText = "CH1903:  " + second.toInt() + " " + first.toInt()
                                parsedPoint = GeoUtils.toWgs84(PointF(second, first), mainActivity.mapView.projection)
                                listView.adapter!!.notifyDataSetChanged()
                                return
                            }
                            if (first > 2E06F && first < 3E06F && second > 1E06F && second < 2E06F) {
                                parsedCoordinateText = "LV95:  " + first.toInt() + " " + second.toInt()
                                parsedPoint = GeoUtils.toWgs84(PointF(first, second), mainActivity.mapView.projection)
                                listView.adapter!!.notifyDataSetChanged()
                                return
                            }
                            if (second > 2E06F && second < 3E06F && first > 1E06F && first < 2E06F) {
                                parsedCoordinateText = "LV95:  " + second.toInt() + " " + first.toInt()
                                parsedPoint = GeoUtils.toWgs84(PointF(second, first), mainActivity.mapView.projection)
                                listView.adapter!!.notifyDataSetChanged()
                                return
                            }
                        }
                    }
                }

                val text = s.toString()
                // The locator is decoded before the commands are checked, but the result is only
                // used after them.
                val triple = GeoUtils.decodeLocator(text, "8FVCFPXQ+2C    ")

                // Maintenance commands
                if (text == "@expire") {
                    // Writes a fixed expiry timestamp to the preferences, refreshes the
                    // subscription text, and hides the keyboard and the sheet.
                    val time = GregorianCalendar(2022, 0, 1).time.time
                    mainActivity.prefs.edit().putLong(mainActivity.getString(R.string.pref_subscription_expiry), time).apply()
                    mainActivity.aboTextView.text = mainActivity.subscriptionStatusText()
                    inputMethodManager = mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(this@SearchFragment.view?.windowToken, 0)
                    mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                    searchEditText.setText("")
                    return
                }
                if (text == "@dhmpurge") {
                    DhmTileCache.clearDiskCache()
                    searchEditText.setText("")
                    return
                }
                if (text == "@srtmpurge") {
                    SrtmElevation.recreateTileDir()
                    searchEditText.setText("")
                    return
                }
                if (text == "@movingmap") {
                    // Flips the stored "nomovingmap" flag.
                    mainActivity.prefs.edit().putBoolean("nomovingmap", !mainActivity.prefs.getBoolean("nomovingmap", false)).apply()
                    searchEditText.setText("")
                    return
                }
                if (text == "@buy") {
                }
                if (text == "@weather") {
                }
                if (text == "@config") {
                    // Builds the configuration string and writes it to the debug log.
                    val config = ProfileManager.buildConfigString(mainActivity)
                    searchEditText.setText("")
                    logDebug { config }
                    return
                }
                // Needs API 26 and leaves the typed text in the field.
                if (text == "@clean" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    OfflineTileDownloader(mainActivity.mapView).cleanupSuspiciousTiles(mainActivity)
                    return
                }
                // substring(10) drops "@download" and the separator after it, so "@download x.db!"
                // gives "x.db" and "@download x.test" gives "x". An unknown name registers and
                // shows a new layer, while a known name is downloaded again.
                if (text.startsWith("@download") && (text.endsWith(".test") || text.endsWith(".db!"))) {
                    val dbName = text.substring(10).replace(".test", "").replace("!", "")
                    val existing = MapObjectList.instances[dbName]
                    if (existing == null) {
                        mainActivity.mapView.additionalPoisMutableSet("add", dbName)
                        val newObjects = MapObjectList(mainActivity, dbName, dbName, "unknown_exp")
                        newObjects.mapLevel = R.drawable.profile_default
                        newObjects.mapView = mainActivity.mapView
                        newObjects.showObjects = true
                        mainActivity.mapObjects.add(newObjects)
                        mainActivity.refreshMap()
                        // The notice text re-enters this watcher and is searched as a query.
                        searchEditText.setText("DB was added")
                    } else {
                        existing.download(dbName)
                        searchEditText.setText("")
                    }
                    return
                }
                // "@download foo.json" yields "foo". The field is cleared on the main thread, then
                // JsonDownloadCoroutine runs in the IO scope.
                if (text.startsWith("@download") && text.endsWith(".json")) {
                    val typeName = text.substring(10).replace(".json", "")
                    CoroutineScope(Dispatchers.IO).launch {
                        withContext(Dispatchers.Main) {
                            searchEditText.setText("")
                            logDebug { typeName }
                        }
                        JsonDownloadCoroutine(this@SearchFragment, typeName)(this)
                    }
                    return
                }

                // Plus codes, full or relative to a place name
                if (triple != null) {
                    // A third value of 8 uses the decoded point directly. Otherwise the second
                    // word is looked up as a place name, and the text is decoded again against the
                    // locator of that place's coordinates.
                    if (triple.third == 8) {
                        parsedPoint = PointF(triple.first, triple.second)
                        parsedCoordinateText = "WGS84: " + triple.first + " " + triple.second
                        listView.adapter!!.notifyDataSetChanged()
                        return
                    }
                    val words = text.split(" ")
                    if (words.size > 1) {
                        val cursor = mainActivity.nameObjects.searchByName(words[1])
                        // use closes the cursor on the early return as well.
                        cursor.use {
                            if (cursor != null && cursor.moveToNext()) {
                                val lat = cursor.getFloat(cursor.getColumnIndex("lat"))
                                val lon = cursor.getFloat(cursor.getColumnIndex("lon"))
                                val localTriple = GeoUtils.decodeLocator(text, GeoUtils.encodeLocator(PointF(lon, lat)))
                                if (localTriple != null) {
                                    parsedPoint = PointF(localTriple.first, localTriple.second)
                                    parsedCoordinateText = "WGS84: " + localTriple.first + " " + localTriple.second
                                    listView.adapter!!.notifyDataSetChanged()
                                    return
                                }
                            }
                        }
                    }
                }
                // Text that no parser or command consumed is searched in the databases.
                runSearch(text)
            }
        })
        searchEditText.requestFocus()

        return view
    }

    override fun onDestroyView() {
        // Unregister observer
        (listView.adapter as? SearchResultAdapter)?.let { adapter ->
            adapter.dataObserver.let { key ->
                (listView.adapter as? SearchResultAdapter)?.unregisterAdapterDataObserver(key)
            }
        }
        coordinateResults.clear()
        stopLocationUpdates()
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        stopLocationUpdates()
        appContext = null
    }

    override fun onResume() {
        super.onResume()
        // ADJUST_NOTHING lets the keyboard cover the sheet without resizing the window.
        mainActivity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        // Recreates the client that stopLocationUpdates dropped.
        if (placesClient == null) {
            placesClient = Places.createClient(mainActivity)
        }
    }

    override fun onStop() {
        stopLocationUpdates()
        super.onStop()
    }

    override fun onDestroy() {
        // Closing shuts down the single executor thread behind the dispatcher.
        scope.close()
        super.onDestroy()
    }

    /* ListView adapter */
    inner class SearchResultAdapter : RecyclerView.Adapter<SearchResultAdapter.ResultViewHolder>() {

        /**
         * Every notifyDataSetChanged reaches onChanged, which refreshes the empty-state hint.
         */
        val dataObserver: RecyclerView.AdapterDataObserver = object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                updateEmptyState(llmCalculation)
            }
        }

        init {
            registerAdapterDataObserver(dataObserver)
        }

        /**
         * Same priority as onBindViewHolder and the click handler: pending hint, parsed point,
         * database rows, then Places rows, which are never counted when isMapCh is true.
         */
        override fun getItemCount(): Int {
            if (resultsPending) {
                return 1
            }
            if (parsedPoint!=null) {
                return 1
            }
            val resultCount: Int =
                if (resultItems.isNotEmpty()) {
                    resultItems.size
                } else {
                    if (mainActivity.mapView.isMapCh) {
                        return 0
                    } else {
                        coordinateResults.size
                    }
                }
            return resultCount
        }

        override fun onCreateViewHolder(parent: ViewGroup, position: Int): ResultViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.search_place_row, parent, false)

            // One listener per created row; the position is read at click time because recycled
            // views move between rows. Every tap first shows the route controls and stops location
            // updates.
            view.setOnClickListener {
                setRouteViews(true)
                mainActivity.removeLocationUpdates()
                val pos = listView.getChildAdapterPosition(it)
                if (resultsPending) {
                    val imm = mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                    // The pending row starts the address database download and leaves the
                    // half-expanded sheet.
                    mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
                    mainActivity.downloadAddressDb()
                    resultsPending = false
                    listView.adapter!!.notifyDataSetChanged()
                } else if (parsedPoint!=null) {
                    // The parsed point becomes both center and target, and the tip follows 500 ms
                    // later on the main looper.
                    mainActivity.mapView.center = parsedPoint!!
                    mainActivity.mapView.targetPos = parsedPoint!!
                    mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                    val imm = mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        postRouteTipOnUi()
                    }, 500)
                } else {
                    if (resultItems.isNotEmpty()) {
                        val obj = resultItems[pos]
                        val resultPoint = obj.coor
                        mainActivity.mapView.center = resultPoint
                        mainActivity.mapView.targetPos = resultPoint
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed({
                            postSearchTipOnUi()
                        }, 500)

                        mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                        val imm = mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(view.windowToken, 0)

                    } else {
                        if (!mainActivity.mapView.isMapCh) {
                            if (coordinateResults.isNotEmpty())
                            {
                                // A (0,0) result from parsePoint leaves the map where it is but
                                // still collapses the sheet.
                                val resultPoint = parsePoint(coordinateResults[pos][0])
                                if (resultPoint!=PointF(0F,0F)) {
                                    mainActivity.mapView.targetPos = resultPoint
                                    mainActivity.mapView.center = resultPoint
                                }
                                mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                                val imm = mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                imm.hideSoftInputFromWindow(view.windowToken, 0)

                                val handler = Handler(Looper.getMainLooper())
                                handler.postDelayed({
                                    postNearbyTipOnUi()
                                }, 500)

                            }
                        }
                    }
                }
            }

            return ResultViewHolder(view)
        }

        private fun showRouteTip() {
            // Each helper queues the tip and then asks for the next pending one; the post helpers
            // run it on the UI thread.
            mainActivity.tipManager?.enqueueTip("tip_route_search")
            mainActivity.tipManager?.showNextPendingTip()
        }

        /** Shows the route tip on the UI thread.  */
        private fun postRouteTipOnUi() {
            mainActivity.runOnUiThread({showRouteTip()})
        }

        private fun showSearchTip() {
            mainActivity.tipManager?.enqueueTip("tip_route_search")
            mainActivity.tipManager?.showNextPendingTip()
        }

        /** Shows the search tip on the UI thread.  */
        private fun postSearchTipOnUi() {
            mainActivity.runOnUiThread({showSearchTip()})
        }

        private fun showNearbyTip() {
            mainActivity.tipManager?.enqueueTip("tip_route_search")
            mainActivity.tipManager?.showNextPendingTip()
        }

        /** Shows the nearby tip on the UI thread.  */
        private fun postNearbyTipOnUi() {
            mainActivity.runOnUiThread({showNearbyTip()})
        }

        override fun onBindViewHolder(viewHolder: ResultViewHolder, position: Int) {
            // Icons are shown only for place names and POIs.
            if ((searchType != 2) && (searchType != 0))
                viewHolder.iconView.visibility = View.GONE
            else
                viewHolder.iconView.visibility = View.VISIBLE

            // Priority matches getItemCount, so position 0 of a single-row list shows the hint or
            // the parsed point.
            if (resultsPending) {
                viewHolder.titleView.text = resources.getString(R.string.searching)
                viewHolder.titleView.setTextColor(ContextCompat.getColor(mainActivity, R.color.colorAccent))
                viewHolder.detailView.text = ""
                return
            }

            if (parsedPoint!=null) {
                viewHolder.titleView.text = parsedCoordinateText
                viewHolder.detailView.text = ""
                return
            }

            if (resultItems.isNotEmpty() && position<resultItems.size) {
                try {
                    val obj: PointObjectFull = resultItems[position]
                    viewHolder.titleView.text = (obj.name)
                    // The detail reads "region, parm1 (distance)". For example, parm2 "Bern",
                    // parm1 "Bahnhof" and parm10 "1234.5" give "Bern, Bahnhof (…)" with the
                    // formatted 1234.5 m. Exceptions, such as a non-numeric parm10, are logged.
                    var detail = obj.parm1
                    val region: String = obj.parm2
                    if (region != "") detail = "$region, $detail"
                    if (obj.parm10 != "")
                        detail += " ("+GeoUtils.formatDistance(obj.parm10.toFloat())+")"
                    viewHolder.detailView.text = detail

                    if (((searchType == 2) || (searchType == 0)) && (obj.pointType.icon != null))
                        viewHolder.iconView.setImageBitmap(obj.pointType.icon)
                } catch (e : java.lang.Exception) {
                    logDebug { e.toString() }
                }
            } // the list might also contain coordinates and address details
            // Places rows need at least three fields: point, title and detail.
            if (resultItems.isEmpty() && !mainActivity.mapView.isMapCh && coordinateResults.isNotEmpty() && position<coordinateResults.size) {
                val resultLine = coordinateResults[position]
                if (resultLine.size>2) {
                    viewHolder.titleView.text = (resultLine[1])
                    viewHolder.detailView.text = (resultLine[2])
                    viewHolder.iconView.setImageBitmap(
                        BitmapFactory.decodeResource(
                            resources,
                            R.drawable.coordinate_result)
                    )
                }
            }
        }

        inner class ResultViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val titleView: TextView = view.findViewById(R.id.search_item_title)
            val detailView: TextView = view.findViewById(R.id.search_item_detail)
            val iconView: ImageView = view.findViewById(R.id.search_item_icon)
        }
    }

    /**
     * Reads lat, lon, name, type, parm1 and parm2 from each row, and closes the cursor when done.
     * It runs on the search thread but reads the current map center there.
     */
    fun readCursorResults(newcursor : Cursor, mapObjects : MapObjectList): MutableList<PointObjectFull> {
        val rows : MutableList<PointObjectFull> = mutableListOf()

        while (newcursor.moveToNext()) {
            val lat = newcursor.getFloat(newcursor.getColumnIndex("lat"))
            val lon = newcursor.getFloat(newcursor.getColumnIndex("lon"))
            val resultPoint = PointF(lon, lat)
            val name: String = newcursor.getString(newcursor.getColumnIndex("name"))
            val typeId = newcursor.getInt(newcursor.getColumnIndex("type"))

            // type is 1-based. For example, type 3 uses pois[2]. A value of 0, a value out
            // of range or an empty list gets a default PointType.
            val type : PointType = if ((mapObjects.pois.isNotEmpty()) && (typeId >= 1) && (mapObjects.pois.size > (typeId - 1))) {
                mapObjects.pois[(typeId - 1)]
            } else {
                PointType()
            }
            var parm1 = newcursor.getString(newcursor.getColumnIndex("parm1"))
            if (parm1 == null) parm1 = ""
            var parm2 = newcursor.getString(newcursor.getColumnIndex("parm2"))
            if (parm2 == null) parm2 = ""
            // An empty region falls back to the point type's name.
            if (parm2 == "") parm2 = type.name

            val mapCenter = mainActivity.mapView.center
            val distance = GeoUtils.distanceMeters(mapCenter, resultPoint)
            // Distance in metres from the map center, kept as text in parm10; searchDatabases
            // sorts by it and the adapter formats it.
            val distanceText = distance.toString()

            val element = PointObjectFull(coor = resultPoint, pointType = type, name = name, parm1 = parm1, parm2 = parm2, parm10 = distanceText, mapObjects = mapObjects)
            rows.add(element)
        }

        newcursor.close()
        return rows
    }

    fun formatCoordinate(coord: Float) : String {
        // Equals coord × 3600 arcseconds with the sign dropped; callers add N/S or E/W themselves.
        var arcsec = coord.toDouble() / 100 * 36 * 10000.0
        if (arcsec < 0.0) {
            arcsec = -arcsec
        }

        // For 46.95 (169020 arcsec), "0" gives 46° 57.000', "2" gives 46° 57' 0.00" and "1" gives
        // 46.950000°; any other stored value gives "?". String.format uses the default locale for
        // the decimal mark.
        when (mainActivity.prefs.getString(mainActivity.getString(R.string.pref_coordinate_format), "1")) {
            "0" -> {
                val degree = (arcsec / 3600.0).toInt()
                val minute = (arcsec - degree * 3600.0) / 60.0

                return String.format("%d\u00B0 %02.3f'", degree, minute)
            }
            "2" -> {
                val degree = (arcsec / 3600.0).toInt()
                val rest = arcsec - degree * 3600.0
                val minutes = (rest / 60.0).toInt()
                val seconds = rest - minutes * 60.0

                return String.format("%d\u00B0 %02d' %2.2f\"", degree, minutes, seconds)
            }
            "1" -> {
                return String.format("%6f\u00B0", arcsec / 3600.0)
            }
            else -> return "?"
        }
    }

    /*
    Manage Empty State
     */
    fun updateEmptyState(mainView: View) {
        val adapter = listView.adapter
        val itemCount = adapter!!.itemCount

        val queryString = getString(R.string.no_results)
        val resultZero : TextView = mainView.findViewById(R.id.search_results_zero)

        // With no rows it shows "no results" over the current type label: 18 sp bold for the first
        // line and 14 sp for the label. Tapping it opens the type dialog; otherwise the default
        // text colour is restored and the hint is hidden.
        if (itemCount == 0) {
            resultZero.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorAccent))
            resultZero.visibility = View.VISIBLE
            val resultZeroText = queryString + "\n" + searchTypeButton.text
            val ss = SpannableString(resultZeroText)
            ss.setSpan(AbsoluteSizeSpan(18, true), 0, queryString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            ss.setSpan(StyleSpan(Typeface.BOLD), 0, queryString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            ss.setSpan(AbsoluteSizeSpan(14, true), queryString.length, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            resultZero.text = ss
            resultZero.setOnClickListener{
                onEmptyResultClick()
            }
        } else {
            val tv = TextView(requireContext())
            resultZero.setTextColor(tv.textColors)
            resultZero.visibility = View.GONE
        }
    }

    private fun searchPlaces(query: String) {
        // Skips the request when the query matches the previous one.
        if (query == lastPlacesQuery) return
        lastPlacesQuery = query
        // Only location, display name and formatted address are fetched per place.
        val placeFields = listOf(Place.Field.LOCATION, Place.Field.DISPLAY_NAME, Place.Field.FORMATTED_ADDRESS)
        val token = AutocompleteSessionToken.newInstance()
        // Predictions are limited to landmarks, natural features and localities, with a new
        // session token for each query.
        val request = FindAutocompletePredictionsRequest.builder()
            .setQuery(query)
            .setTypesFilter(listOf("landmark", "natural_feature", "locality"))
            .setSessionToken(token)
            .build()
        // placesClient is null after stopLocationUpdates and is created again in
        // onCreateView or onResume. Until then this call does nothing.
        placesClient?.findAutocompletePredictions(request)
            ?.addOnSuccessListener { response ->
                coordinateResults.clear()
                // One fetchPlace per prediction; rows are appended and the list is refreshed as
                // each answer arrives, so row order follows arrival order.
                for (prediction in response.autocompletePredictions) {
                    val placeRequest = FetchPlaceRequest.newInstance(prediction.placeId, placeFields)
                    placesClient?.fetchPlace(placeRequest)?.addOnSuccessListener { placeResponse ->
                        val place = placeResponse.place
                        val location = place.location
                        if (location != null) {
                            // Entries hold "lon|||lat", title and detail
                            coordinateResults.add(arrayOf(
                                location.longitude.toString() + "|||" + location.latitude.toString(),
                                place.displayName ?: "",
                                place.formattedAddress ?: ""))
                            listView.adapter!!.notifyDataSetChanged()
                        }
                    }
                }
            }
            ?.addOnFailureListener { exception ->
                logError { exception.toString() }
            }
    }

    fun runSearch(searchString: String) {
        var normalizeQuery = searchString
        if (searchType == 1) {
            // The address database is missing: show a single hint entry instead of results
            if (mainActivity.isAddressDbMissing()) {
                resultsPending = true
                CoroutineScope(scope).launch{
                    withContext(Dispatchers.Main) {
                        clearResults()
                    }
                }
                return
            }
        } else {
            resultsPending = false
        }

        when (searchType) {
            0 -> mapObjectsToSearch = mutableListOf(mainActivity.nameObjects)
            1 -> {
                mapObjectsToSearch = mutableListOf(mainActivity.addressLayer)
                // "Bahnhofstr. 1" becomes "Bahnhofstrasse 1" before the address lookup.
                normalizeQuery = normalizeQuery.replace("str.", "strasse")
            }
            2 -> {
                // POI layers are transit, the language's OSM POIs and wiki. The list also takes
                // any additional database that is listed in the preference set and offered for the
                // current language by some map type.
                val poiList : MutableList<MapObjectList> = mutableListOf()
                val wholeList = MapObjectList.instances

                val mapOev    = wholeList["ch_oev.db"]
                if (mapOev!=null) poiList.add(mapOev)

                val mapCommonPois    = wholeList["osm_pois_${getString(R.string.language_code)}.db"]
                if (mapCommonPois!=null) poiList.add(mapCommonPois)

                val mapWiki    = wholeList["ch_wiki.db"]
                if (mapWiki!=null) poiList.add(mapWiki)

                val category = getString(R.string.language_code)
                val pref_SearchDb = mainActivity.prefs.getStringSet("com.ralsaria.smma.pref_OSMAdditional", emptySet())
                val gpkgNames = pref_SearchDb?.toTypedArray()

                for (mapType in mainActivity.mapTypes) {
                    val databases = mapType.db_downloads
                    if (databases != null) {
                        val entryListc = databases[category]
                        if (entryListc != null) {
                            for (entry in entryListc) {
                                if (gpkgNames != null) {
                                    for (s in gpkgNames) {
                                        if (entry.db == s) {
                                            val mapCommonPoisA = wholeList[s]
                                            if (mapCommonPoisA != null) {
                                                poiList.add(mapCommonPoisA)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                mapObjectsToSearch = poiList
                // An empty list shows a notice, and the search still runs and returns no rows.
                if (mapObjectsToSearch.isEmpty()) {
                    val dialog = AlertDialog.Builder(mainActivity, R.style.AlertDialogTheme)
                        .setMessage(R.string.no_poi_layer)
                        .setPositiveButton(resources.getString(R.string.ok)) { dialog, id ->
                            onDialogOkClick(dialog, id)
                        }
                    dialog.show()
                }
            }
            else -> {
                // Postcodes come from "ch_communities.db". When it is absent a notice is shown and
                // "show_zip" is stored.
                val ziplist = MapObjectList.instances
                val mapZip    = ziplist["ch_communities.db"]
                mapObjectsToSearch = if (mapZip != null) mutableListOf(mapZip) else ArrayList()
                if (mapObjectsToSearch.isEmpty()) {
                    val dialog = AlertDialog.Builder(mainActivity, R.style.AlertDialogTheme)
                        .setMessage(R.string.no_postcode_layer)
                        .setPositiveButton(resources.getString(R.string.ok)) { dialog, id ->
                            onDialogCancelClick(dialog, id)
                        }
                    dialog.show()
                    val pref_SearchType = mainActivity.prefs
                    pref_SearchType.edit().putBoolean("show_zip", true).apply()
                }
            }
        }
        searchQuery = normalizeQuery
        // A new list per call, filled on the search thread and only then handed to the adapter.
        val results : MutableList<PointObjectFull> = ArrayList()
        CoroutineScope(scope).launch{
            searchDatabases(normalizeQuery, results)
        }
    }

    private fun clearResults() {
        resultItems = ArrayList()
        listView.adapter!!.notifyDataSetChanged()

        // The hint is refreshed only while the view is resumed.
        if (viewLifecycleOwner.lifecycle.currentState == Lifecycle.State.RESUMED) {
            updateEmptyState(llmCalculation)
        }
    }

    private suspend fun searchDatabases(query: String, results: MutableList<PointObjectFull>) {
        // An empty query returns before touching the list, so previous results stay shown.
        if (query == "")
            return

        for (mapObjects in mapObjectsToSearch) {
            // With the checkbox ticked, POIs are queried around the current map center.
            val cursor = (if (searchChecked) mapObjects.getCursorForPois(query, mainActivity.mapView.center)
                else mapObjects.searchByName(query)) ?: continue
            results.addAll(readCursorResults(cursor, mapObjects))
        }
        if (searchChecked) {
            // With the checkbox ticked, rows are sorted nearest first, so parm10 "120.5" comes
            // before "900.0", and unparseable distances go last.
            results.sortBy { it.parm10.toFloatOrNull() ?: Float.MAX_VALUE }
        }

        withContext(Dispatchers.Main) {
            // The results are dropped when the view is already gone.
            if (!isAdded || view == null) return@withContext
            resultItems = results
            searchResults.text = results.size.toString()
            if (!mainActivity.mapView.isMapCh) {
                // Places suggestions are requested after the local rows, and only when isMapCh is
                // false.
                searchPlaces(query)
            }
            listView.adapter!!.notifyDataSetChanged()
            updateEmptyState(llmCalculation)
        }
    }

    private fun onDialogOkClick(dialog: DialogInterface, id: Int) {

    }

    private fun onDialogCancelClick(dialog: DialogInterface, id: Int) {

    }

    // This event is triggered soon after onCreateView().
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    private fun onSearchFieldClick() {
        mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /** Hides the keyboard on any touch that is not a press */
    private fun onTouchHideKeyboard(motionEvent: MotionEvent, inputMethodManager: InputMethodManager): Boolean {
        // Hides the keyboard on every action except ACTION_DOWN and always consumes the event.
        if (motionEvent.action != MotionEvent.ACTION_DOWN) {
            inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)
        }
        return true
    }

    private fun onRouteEndClick() {
        routeEnd.visibility = View.GONE
        routeStart.visibility = View.GONE
        searchCheckBox.visibility = View.VISIBLE
        if (mainActivity.mapView.targetPos != null) {
            // The map target becomes a mode 1 route point.
            setRoutePoint(1, mainActivity.mapView.targetPos)
        }
    }

    fun parsePoint(query: String): PointF
    {
        // "7.44|||46.95" gives PointF(7.44, 46.95). Empty text or any other field count gives
        // (0,0), which callers treat as no point.
        if (query.isEmpty()) return PointF(0F,0F)
        val coordinates = query.split("|||")
        var coordinate = PointF(0F,0F)
        if (coordinates.size == 2) {
            val p1 = coordinates[0].trim().toFloat()
            val p2 = coordinates[1].trim().toFloat()
            coordinate = PointF(p1,p2)
        }

        return coordinate
    }

    private fun onSearchModeClick() {
        routeEnd.visibility = View.GONE
        routeStart.visibility = View.GONE
        searchCheckBox.visibility = View.VISIBLE
        // Hides the route rows before the location search picks a point.
        startLocationSearch()
    }
    private fun onSearchCheckChanged(isChecked: Boolean) {
        searchChecked = isChecked
        // Switches between name search and nearby POI search and reruns the last query.
        runSearch(searchQuery)
    }
    private fun onSupportClick() {
        // The help page gets the current language code.
        val url = "https://help.example/support?faq=search_fieldname&lang=" + getString(R.string.language_code)
        val ctx = context
        if (ctx != null) {
            ProfileManager.openUrl(url, ctx)
        }
    }
    private fun onSearchTypeButtonClick() {
        this.showSearchTypeDialog()
    }
    private fun onEmptyResultClick() {
        showSearchTypeDialog()
    }

}
