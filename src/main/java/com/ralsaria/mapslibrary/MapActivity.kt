package com.ralsaria.mapslibrary

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.SharedPreferences
import android.graphics.PointF
import android.location.Geocoder
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.data.ProfileManager
import app.data.Track
import app.data.TrackDatabase
import app.data.TrackFileParser
import app.data.Waypoint
import app.search.OfflineMapFragment
import app.ui.SearchFragment
import app.ui.ActionListFragment
import app.ui.InfoFragment
import app.ui.MapInfoFragment
import app.ui.MenuEntry
import app.ui.StatusMessageBar
import app.ui.TrackEditFragment
import app.ui.WaypointFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.navigation.NavigationView
import com.ralsaria.smma.TrackingMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.InputStream
import java.util.Date
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref

/**
 * The map screen: hosts the MapView, the action buttons, the message bar, the drawer and the bottom
 * sheet in which fragments are shown. It imports tracks, shares files and plans routes; the app's
 * activity extends it and overrides the open members.
 */
open class MapActivity : AppCompatActivity(), MapDelegate, SelectionDialog.Listener,
    GooglePlayLocationController.LocationDelegate {

    val prefs: SharedPreferences by lazy { getSharedPreferences(packageName + "_preferences", MODE_PRIVATE) }
    lateinit var mapView: MapView
    lateinit var drawerLayout: DrawerLayout
    lateinit var navigationView: NavigationView
    lateinit var bottomSheetBehavior: BottomSheetBehavior<View>
    lateinit var locationButton: ImageButton
    lateinit var outdoorButton: ImageButton
    // the place-name layer, used for names of positions and for the place search
    lateinit var nameObjects: MapObjectList
    val mapObjects = mutableListOf<MapObjectList>()
    val mapDAO: TrackDatabase get() = TrackDatabase
    val actionButtons = mutableListOf<MenuEntry>()
    // the waypoints shown on the map
    var visibleTracks = mutableListOf<Waypoint>()
    var currentFragment: Fragment? = null
    var isRoutePlanning = false
    // 0: no route companion, 1: companion button shown, 2: companion in use; the track editor starts with the button
    var mapMode = 1
    var tileDownloader: MapSheetNameLoader? = null
    override var isDragging = false
    open var mapLayerName = ""
    open var mapTypes: List<MapType> = emptyList()
    open var mapTypeNames: List<String> = emptyList()
    // the "Waypoints" row of the layer list switches the waypoints on the map
    var isPoiVisible = true
    var isFragmentOpened = false
    // the overlay settings panel is open
    val isOverlayOpen: Boolean get() = findViewById<View>(R.id.overlay_settings_container).visibility == View.VISIBLE
    // the track that grows from the positions while recording
    private var recordingTrack: Track? = null
    val isRecording: Boolean get() = recordingTrack != null
    private var trackingMode = TrackingMode.OFF
    private var navigationMode = false
    private var locationServiceBound = false
    private var pendingImports = 0
    private var profileRequired = false
    private var returnRequested = false
    private lateinit var menuEntry: MenuEntry

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.mapact_main)
        TrackDatabase.initialize(this)
        drawerLayout = findViewById(R.id.mapact_drawer_layout)
        drawerLayout.addDrawerListener(DrawerListener())
        navigationView = findViewById(R.id.nav_view)
        findViewById<View>(R.id.mapact_drawer_button).setOnClickListener { drawerLayout.openDrawer(GravityCompat.START) }
        mapView = findViewById(R.id.mapact_map_view)
        mapView.delegate = this
        DownloadManager.mapView = mapView
        val messageBar = StatusMessageBar(this, mapView)
        messageBar.id = R.id.message_bar
        findViewById<FrameLayout>(R.id.mapact_message_frame).addView(messageBar)
        locationButton = findViewById(R.id.locationButton)
        locationButton.setOnClickListener {
            setTrackingMode(if (trackingMode == TrackingMode.OFF) TrackingMode.LOCATION else TrackingMode.OFF)
        }
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById<View>(R.id.bottom_sheet_fragment_container))
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        supportFragmentManager.addOnBackStackChangedListener {
            currentFragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        }

        // the last position, as ProfileManager stores it: "lat" holds x (longitude), "lon" holds y
        val center = getDefaultCenter()
        mapView.setCenterAndScale(PointF(prefs.getFloat("lat", center.x), prefs.getFloat("lon", center.y)),
            prefs.getInt("mapScale", getDefaultScale()))

        nameObjects = MapObjectList(this, getGeoNamesDbName(), getGeoNamesDbName(), "")
        menuEntry = MenuEntry("menu", AppStrings.actions, R.drawable.ic_menu, View.generateViewId()) {
            showFragment(ActionListFragment())
        }
        createActionButtons()
        if (prefs.getInt("appStarts", 0) == 0) loadDemoContent()
        reloadTracks()
    }

    /** Runs after the app's onCreate, so its map types and map server are set. */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        updateMenu()
        if (nameObjects.hasLocalFile()) nameObjects.open(mapView, MapView.Projection.MERCATOR, nameObjects.localDir!!)
        else nameObjects.showDownloadDialog()
        if (savedInstanceState == null) importFromIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        importFromIntent(intent)
    }

    override fun onDestroy() {
        // the shared location controller lets go of this activity; the started service goes on
        if (locationServiceBound) GooglePlayLocationController.getInstance().run {
            removeDelegate(this@MapActivity)
            removeActiveDelegate(this@MapActivity)
            unbindService(this@MapActivity)
        }
        super.onDestroy()
    }

    @Deprecated("Back is handled by handleBackPress")
    override fun onBackPressed() {
        handleBackPress()
    }

    /** A file opened or shared from another app (content: or file: URI) is imported. */
    private fun importFromIntent(intent: Intent?) {
        if (intent == null || (intent.action != Intent.ACTION_VIEW && intent.action != Intent.ACTION_SEND)) return
        @Suppress("DEPRECATION")
        val uri = intent.data ?: intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) ?: return
        if (uri.scheme != "content" && uri.scheme != "file") return
        val importIntent = Intent(intent).setData(uri)
        val mimeType = contentResolver.getType(uri) ?: intent.type ?: ""
        val detected = Ref.ObjectRef<String?>()
        mapView.messageBar.showMessage("import", 1200, uri.lastPathSegment ?: "")
        lifecycleScope.launch(Dispatchers.IO) { FileImportCoroutine(importIntent, this@MapActivity, mimeType, detected)(this) }
    }

    /** Shows the fragment in the bottom sheet; the back key returns to the fragment shown before. */
    fun showFragment(fragment: Fragment) {
        currentFragment = fragment
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .setReorderingAllowed(true)
            .addToBackStack(fragment.javaClass.simpleName)
            .commit()
        if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_HIDDEN)
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    fun showMessage(text: String) {
        mapView.messageBar.showMessage("message", 1000, text)
        mapView.messageBar.setMessageExpiry("message", 4000)
    }

    open fun handleBackPress() {
        if (profileRequired) return
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else if (bottomSheetBehavior.state != BottomSheetBehavior.STATE_HIDDEN) {
            if (supportFragmentManager.backStackEntryCount > 1) {
                supportFragmentManager.popBackStack()
            } else {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                if (returnRequested) drawerLayout.openDrawer(GravityCompat.START)
                returnRequested = false
            }
        } else {
            finish()
        }
    }

    /** Reads the stored waypoints and the shown tracks again; unsaved tracks stay as they are. */
    fun reloadTracks() {
        val waypoints = mapDAO.getWaypoints().toMutableList()
        val stored = mapDAO.getTracks().associateBy { it.id }
        runOnUiThread {
            visibleTracks = waypoints
            val shown = mapView.tracks.mapNotNull {
                if (it.id <= 0 || it.modifiedTrack || it.modifiedCoors) it else stored[it.id]
            }
            mapView.tracks.clear()
            mapView.tracks.addAll(shown)
            mapView.recompute()
        }
    }

    /**
     * Stores the tracks and waypoints of a GPX text and shows the tracks; returns the first coordinate.
     * A name ending in ".kml" (a KML URL) is read as KML; it returns null, so the caller fits the tracks.
     */
    fun importFileData(name: String, content: String): PointF? {
        if (name.lowercase().endsWith(".kml")) {
            importStream(this, content.byteInputStream())
            return null
        }
        val gpx = TrackFileParser().parseGpx(content)
        var first: PointF? = null
        val trackId = Ref.IntRef()
        for (track in gpx.tracks + gpx.routes) {
            logDebug(GpxTrackInsertMessage(track))
            addImportedTrack(this, track)
            trackId.element = track.id
            if (first == null && track.trackPoints.isNotEmpty()) first = track.trackPoints[0].coor
        }
        for (waypoint in gpx.waypoints) {
            logDebug(GpxWaypointInsertMessage(waypoint, trackId))
            waypoint.trackId = trackId.element
            waypoint.id = mapDAO.insertWaypoint(waypoint).toInt()
            if (first == null) first = waypoint.coor
        }
        logDebug { "imported $name" }
        return first
    }

    companion object {
        private const val LOCATION_REQUEST = 4711

        fun getPendingImports(activity: MapActivity): Int = activity.pendingImports

        fun setPendingImports(activity: MapActivity, count: Int) {
            activity.pendingImports = count
        }

        /** Imports a KML stream: tracks and waypoints into the database, ground overlays onto the map. */
        fun importStream(activity: MapActivity, input: InputStream) {
            val reader = TrackFileParser().parseKml(input)
            val center = Ref.ObjectRef<Any?>()
            loadGroundOverlays(reader, activity, center)
            activity.importKmlOnUiThread(reader)
            // centred on the (last) ground overlay, else on the first imported point
            val first = reader.tracks.firstOrNull { it.trackPoints.isNotEmpty() }?.trackPoints?.get(0)?.coor ?: reader.waypoints.firstOrNull()?.coor
            activity.runOnUiThread { (center.element as? PointF ?: first)?.let { activity.mapView.center = it } }
        }

        private fun addImportedTrack(activity: MapActivity, track: Track) {
            activity.uniqueTrackName(track)
            track.id = activity.mapDAO.insertTrack(track).toInt()
            activity.runOnUiThread { activity.mapView.tracks.add(track) }
        }
    }

    /** Stores the tracks and waypoints of a parsed KML file and shows the tracks. */
    fun importKmlOnUiThread(reader: TrackFileParser.KmlReader) {
        runOnUiThread {
            for (track in reader.tracks) addImportedTrack(this, track)
            for (waypoint in reader.waypoints) waypoint.id = mapDAO.insertWaypoint(waypoint).toInt()
            reloadTracks()
        }
    }

    /** Gives the track a name no stored track has, e.g. "Bern (2)". */
    fun uniqueTrackName(track: Track): Track {
        val names = mutableSetOf<String>()
        mapDAO.queryTracks().use { c -> while (c.moveToNext()) names.add(c.getString(c.getColumnIndexOrThrow("name"))) }
        var name = track.name
        var n = 2
        while (name in names) name = track.name + " (" + n++ + ")"
        track.name = name
        return track
    }

    open fun shareFile(file: File, subject: String) {
        val uri = FileProvider.getUriForFile(this, "$packageName.provider", file)
        val sendIntent = Intent(Intent.ACTION_SEND)
            .setType(contentResolver.getType(uri) ?: "*/*")
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(sendIntent, subject))
    }

    /** Looks up the locality at a position (x longitude, y latitude) with the system geocoder. */
    suspend fun getPlaceName(pos: PointF): String {
        val geocoder = Geocoder(this)
        if (Build.VERSION.SDK_INT < 33) {
            @Suppress("DEPRECATION")
            val address = geocoder.getFromLocation(pos.y.toDouble(), pos.x.toDouble(), 1)?.firstOrNull()
            return address?.locality ?: address?.adminArea ?: ""
        }
        return suspendCoroutine { continuation ->
            val name = Ref.ObjectRef<String>()
            name.element = ""
            geocoder.getFromLocation(pos.y.toDouble(), pos.x.toDouble(), 1, LocalityGeocodeListener(name, continuation))
        }
    }

    // --- action buttons ---

    /** Shows the favourite actions and the menu button; with save the favourites are stored first. */
    fun refreshActionButtons(save: Boolean) {
        if (save) {
            val editor = prefs.edit()
            for (entry in actionButtons) editor.putBoolean("isActionFavorite." + entry.name, entry.selected)
            editor.apply()
            ProfileManager.saveProfileConfig(this)
        }
        val bar = findViewById<LinearLayout>(R.id.mapact_action_buttons)
        bar.removeAllViews()
        val large = prefs.getBoolean(getString(AppStrings.pref_large_icon), false)
        for (entry in actionButtons) if (entry.visible && entry.selected) bar.addView(entry.createView(this, bar, large))
        bar.addView(menuEntry.createView(this, bar, large))
    }

    fun toggleActionButtons(doShow: Boolean): Boolean {
        val bar = findViewById<View>(R.id.mapact_action_buttons)
        val changed = (bar.visibility == View.VISIBLE) != doShow
        bar.visibility = if (doShow) View.VISIBLE else View.GONE
        return changed
    }

    /** Closes the action list if it is open. */
    fun hideActionMenu() {
        if (currentFragment is ActionListFragment) bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    /** 2: the action list is open, 1: the action buttons are shown, 0: they are hidden. */
    fun getMenuState(): Int {
        if (currentFragment is ActionListFragment && bottomSheetBehavior.state != BottomSheetBehavior.STATE_HIDDEN) return 2
        return if (findViewById<View>(R.id.mapact_action_buttons).visibility == View.VISIBLE) 1 else 0
    }

    /** Ends manual editing without keeping its changes. */
    fun discardTrackChanges() {
        val track = mapView.trackToEdit ?: return
        mapView.undoTrackToEdit(false)
        mapView.trackToEdit = null
        mapView.undoTrack = null
        mapView.messageBar.removeMessage("manualTrack")
        if (track.id <= 0) mapView.tracks.remove(track)
        updateControls()
        mapView.recompute()
    }

    fun startManualEditing() {
        hideActionMenu()
        toggleActionButtons(false)
    }

    /** The action buttons are shown unless a track is being edited or measured. */
    fun updateControls() {
        toggleActionButtons(mapView.trackToEdit == null && !mapView.isMeasuring)
    }

    // --- routes ---

    /**
     * Routes from mapView.start through mapView.goals and hands the route to the track editor.
     * speedChange weights slopes, helpOption asks for points of that type along the way (with
     * useCurrentRouteMode it limits the search steps instead), useGeoForest prefers forest ways, and
     * deferTrackMapRedraw merges the points into the shown track.
     */
    fun planRoute(speedChange: Double = 0.0, helpOption: Int = 0, useCurrentRouteMode: Boolean = false,
                  deferTrackMapRedraw: Boolean = false, useGeoForest: Boolean = false) {
        val start = mapView.start ?: return
        val goals = mapView.goals?.toList() ?: return
        isRoutePlanning = true
        lifecycleScope.launch(Dispatchers.Default) {
            val finder = RouteFinder(mapView)
            var route: MutableList<PointF>? = mutableListOf()
            var from = start
            for (goal in goals) {
                val part = finder.findRoute(from, goal,
                    stepLimit = if (useCurrentRouteMode) helpOption else 500_000,
                    heuristicWeight = speedChange,
                    poiType = if (useCurrentRouteMode) 0 else helpOption,
                    preferCycle = useGeoForest)
                if (part == null) {
                    route = null
                    break
                }
                route!!.addAll(part)
                from = goal
            }
            withContext(Dispatchers.Main) {
                mapView.messageBar.removeMessage("searchRoute")
                isRoutePlanning = false
                val points = Ref.ObjectRef<List<PointF>?>()
                points.element = route
                routePlanning(this@MapActivity, points, deferTrackMapRedraw)
            }
        }
    }

    /** Start or goal changed: with both set the route is planned. */
    fun updateRouteView() {
        if (shouldRecalculate(false)) recalculateRoute()
    }

    override fun shouldRecalculate(force: Boolean): Boolean =
        mapView.start != null && mapView.goals != null && (force || !isRoutePlanning)

    override fun recalculateRoute() {
        planRoute()
    }

    override fun setRoutePoints(points: List<MapView.RoutePoint>, flag: Boolean) {
        for (point in points) {
            // the search panel's modes: 2 sets the start, 1 adds a goal
            if (point.mode == 2) mapView.start = point.point
            else mapView.goals = (mapView.goals ?: mutableListOf()).also { it.add(point.point) }
        }
        mapView.recompute()
        if (shouldRecalculate(flag)) recalculateRoute()
    }

    override fun reset() {
        mapView.start = null
        mapView.goals = null
        mapView.recompute()
    }

    // --- map delegate ---

    /**
     * Stores the position and scale, so the next start opens the map where it was left, and hands
     * the centre on to an open information panel.
     */
    override fun updateCenter(newCenter: PointF?, lastPixelOffsets: Float?) {
        val center = newCenter ?: return
        prefs.edit().putFloat("lat", center.x).putFloat("lon", center.y).putInt("mapScale", mapView.level.mapScale).apply()
        val panel = currentFragment
        if (panel is MapInfoFragment && panel.isAdded) panel.updateCenter(center)
    }

    override fun showInfo(text: String) {
        if (text.isEmpty()) mapView.messageBar.removeMessage("info")
        else mapView.messageBar.showMessage("info", 500, text)
    }

    open fun showInfo() {
        showFragment(InfoFragment())
    }

    /** Manual editing of a track ended: the track is shown in the track editor, and taps no longer draw. */
    override fun onTrackEdited(track: Track) {
        mapView.trackToEdit = null
        mapView.messageBar.removeMessage("manualTrack")
        mapView.tracks.remove(track)
        mapView.tracks.add(0, track)
        track.modifiedCoors = true
        updateControls()
        showFragment(TrackEditFragment())
    }

    override fun addTrack(track: Track) {
        if (!mapView.tracks.contains(track)) mapView.tracks.add(track)
        mapView.recompute()
    }

    /** Counted offline tiles were stored: the offline map list shows the new state. */
    override fun onTilesUpdated() {
        runOnUiThread { (currentFragment as? OfflineMapFragment)?.refreshList() }
    }

    override fun unselectAll(buffer: MapMovingBuffer?) {
        buffer?.setSelectedWaypoint(null)
        buffer?.selectedMapObject = null
        buffer?.postInvalidate()
    }

    override fun onLongPressAt(latLng: PointF) {
        logDebug(LongPressMessage)
    }

    override fun onGestureIdle() {
        logDebug(ThreeFingerTapMessage)
    }

    override fun onObjectTouched(touchedObject: Any) {
        when (touchedObject) {
            is Waypoint -> showFragment(WaypointFragment().also { it.waypoint = touchedObject })
            // a point picked from a list opens as the tapped point does
            is PointObjectFull -> onObjectTouched(PointObject(touchedObject.id, touchedObject.coor, touchedObject.pointType, null, touchedObject.mapObjects))
            is Track -> onTrackEdited(touchedObject)
            is MapView.MarkerTag -> logDebug(TouchedTagMessage(touchedObject))
        }
    }

    /** Several objects were touched: the user picks one. */
    override fun showSelection(list: MutableList<out GeoObject?>, fromLongPress: Boolean) {
        if (list.size == 1) list[0]?.let { onObjectTouched(it) }
        else SelectionDialog(this, list).show()
    }

    override fun setZoomControls(afterZoom: Boolean) {
        mapView.mapFixedBuffer.showScaleBar()
    }

    override fun onMapLoaded() {
    }

    // --- layers and settings ---

    /** Makes the map show exactly the layers whose objects are switched on. */
    open fun updateMapObjects(): Boolean {
        var changed = false
        for (layer in mapObjects) {
            if (layer.showObjects == mapView.mapObjectsList.containsValue(layer)) continue
            if (layer.showObjects) mapView.mapObjectsList[layer.dbName] = layer
            else mapView.mapObjectsList.remove(layer.dbName)?.closeDatabase()
            layer.applyVisibility()
            changed = true
        }
        return changed
    }

    fun refreshMap() {
        updateMapObjects()
        mapView.redrawMapBuffer(reason = "refreshMap")
    }

    /** Loads the objects of every shown layer again. */
    fun reloadMapData() {
        for (layer in mapView.mapObjectsList.values) layer.reload()
        mapView.redrawMapBuffer(reason = "reloadMapData")
    }

    fun refreshSettings() {
        mapView.recompute()
    }

    fun refreshLayout() {
        refreshActionButtons(false)
        drawerLayout.requestLayout()
    }

    /** With toggle the map switches between full screen (map only) and the normal view; returns full screen. */
    fun updateFullscreen(toggle: Boolean): Boolean {
        if (toggle) mapView.hideAllButMaps = !mapView.hideAllButMaps
        findViewById<View>(R.id.mapact_controls).visibility = if (mapView.hideAllButMaps) View.GONE else View.VISIBLE
        return mapView.hideAllButMaps
    }

    fun invalidate() {
        mapView.redrawMapBuffer(reason = "invalidate")
    }

    /** While a profile must be chosen the sheet cannot be closed. */
    fun setProfileRequired(required: Boolean) {
        profileRequired = required
    }

    fun dismissTrackView() {
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    /** The layer of a touched object is shown on the map. */
    fun selectMapObjectList(list: MapObjectList) {
        if (list.showObjects) return
        list.showObjects = true
        refreshMap()
    }

    fun prepareDetailView() {
        unselectAll(mapView.mapBuffer)
    }

    /** A shown detail leaves the map visible above the sheet. */
    fun setDetailShown(shown: Boolean) {
        bottomSheetBehavior.state = if (shown) BottomSheetBehavior.STATE_COLLAPSED else BottomSheetBehavior.STATE_EXPANDED
    }

    /** The next time the sheet is closed with the back key, the drawer opens again. */
    fun requestReturn(value: Boolean) {
        returnRequested = value
    }

    /** Outdoor mode: the centre pin and the position info of the map centre. */
    fun toggleOutdoorMode() {
        val pin = findViewById<View>(R.id.mapCenterPin)
        if (pin.visibility == View.VISIBLE) {
            pin.visibility = View.GONE
            outdoorButton.visibility = View.INVISIBLE
            if (currentFragment is MapInfoFragment) bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        } else {
            pin.visibility = View.VISIBLE
            outdoorButton.visibility = View.VISIBLE
            showFragment(MapInfoFragment())
        }
    }

    // --- drawer rows ---

    fun onProfileButtonClick(view: View) {
        drawerLayout.closeDrawer(GravityCompat.START)
        ProfileManager.openPanel(this)
    }

    fun onProfileLabelClick(view: View) {
        onProfileButtonClick(view)
    }

    fun onProfileNameClick(view: View) {
        onProfileButtonClick(view)
    }

    fun onSearchClick(view: View) {
        drawerLayout.closeDrawer(GravityCompat.START)
        showFragment(SearchFragment())
    }

    /** The position info offers to share the map centre. */
    fun onShareClick(view: View) {
        drawerLayout.closeDrawer(GravityCompat.START)
        showFragment(MapInfoFragment())
    }

    // --- location: following, navigation, recording ---

    /** Starts the location updates; without the permission it is asked for first. */
    fun requestLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_REQUEST)
            return
        }
        val controller = GooglePlayLocationController.getInstanceFor(this)
        if (!locationServiceBound) {
            controller.bindService(this)
            locationServiceBound = true
        }
        // the map hears every position; a recorded track keeps the updates running
        controller.addDelegate(this)
        controller.requestLocationUpdates(recordingTrack ?: this, true)
    }

    fun removeLocationUpdates() {
        if (trackingMode != TrackingMode.OFF || navigationMode) return
        GooglePlayLocationController.getInstanceFor(this).removeActiveDelegate(this)
    }

    @Deprecated("Permission results come here from ActivityCompat.requestPermissions")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LOCATION_REQUEST && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            logDebug(PermissionGrantedMessage)
            requestLocationUpdates()
        }
    }

    override fun onLocationChanged(location: Location?) {
        if (location == null) return
        logDebug(LocationLogMessage(location))
        val position = PointF(location.longitude.toFloat(), location.latitude.toFloat())
        runOnUiThread {
            mapView.lastLocation = position
            if (location.hasBearing()) mapView.heading = Math.toRadians(location.bearing.toDouble()).toFloat()
            if (trackingMode == TrackingMode.LOCATION) mapView.center = position
            // navigation speaks the directions along the shown track nearest to the position; the
            // accuracy debounces them
            if (navigationMode) mapView.tracks.filter { it != recordingTrack }
                .minByOrNull { it.findClosestSegment(position, Float.MAX_VALUE).second }
                ?.provideDirections(position, location.accuracy.toDouble(), this, "navigationVolume")
            mapView.recompute()
            // the open waypoint panel points from the position to its waypoint
            mapView.heading?.let { (currentFragment as? WaypointFragment)?.updateDistanceAndBearing(position, it) }
        }
    }

    fun setTrackingMode(mode: TrackingMode) {
        trackingMode = mode
        refreshTrackingMode()
        updateLocationIcon()
    }

    /** Follows the position while tracking, and stops the updates when nothing needs them. */
    fun refreshTrackingMode() {
        if (trackingMode == TrackingMode.LOCATION || navigationMode || isRecording) {
            requestLocationUpdates()
            mapView.lastLocation?.let { if (trackingMode == TrackingMode.LOCATION) mapView.center = it }
        } else {
            removeLocationUpdates()
        }
    }

    /** Follows the position again, e.g. to get the heading for the way to a waypoint. */
    fun resetTrackingMode() {
        setTrackingMode(TrackingMode.LOCATION)
    }

    fun updateLocationIcon() {
        locationButton.alpha = if (trackingMode == TrackingMode.LOCATION) 1f else 0.6f
    }

    fun isNavigationMode(): Boolean = navigationMode

    fun setNavigationMode(on: Boolean) {
        navigationMode = on
    }

    /** The navigation button is shown full while navigating and faded otherwise. */
    fun updateNavButtonTint() {
        val entry = actionButtons.findLast { it.name == "navi" } ?: return
        findViewById<View>(entry.id)?.alpha = if (navigationMode) 1f else 0.6f
    }

    /** Following a route: navigation along a shown track. */
    fun isRouting(): Boolean = navigationMode && mapView.tracks.isNotEmpty()

    /** Records a new track from the positions; it grows on the map. */
    fun startRecording() {
        val track = Track(name = "Track " + GeoUtils.formatIsoDateTime(Date()), timestamp = System.currentTimeMillis())
        recordingTrack = track
        mapView.tracks.add(0, track)
        requestLocationUpdates()
    }

    /** Goes on recording into the track being recorded, or starts a new one. */
    fun resumeRecordingTrack() {
        if (recordingTrack == null) startRecording() else requestLocationUpdates()
    }

    /** Asks whether to stop; stopping saves the recorded track. */
    fun showStopRecordingDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.record)
            .setMessage(R.string.tap_to_stop)
            .setPositiveButton(R.string.save_track) { _, _ -> stopRecording() }
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
            .show()
    }

    private fun stopRecording() {
        val track = recordingTrack ?: return
        recordingTrack = null
        GooglePlayLocationController.getInstanceFor(this).removeActiveDelegate(track)
        refreshTrackingMode()
        if (track.trackPoints.isNotEmpty()) track.id = mapDAO.insertTrack(uniqueTrackName(track)).toInt()
        else mapView.tracks.remove(track)
        reloadTracks()
    }

    /** Before the map moves to other tracks: it stops following the position, the drawer closes. */
    fun resetTrackingAndDrawer() {
        runOnUiThread {
            setTrackingMode(TrackingMode.OFF)
            drawerLayout.closeDrawer(GravityCompat.START)
        }
    }

    // --- members the app's activity overrides ---

    open fun setCompanionEnabled(enabled: Boolean) {
    }

    open fun resetTips() {
    }

    open fun getOrCreateTileDownloader(): MapSheetNameLoader {
        val loader = tileDownloader ?: MapSheetNameLoader()
        if (tileDownloader == null) {
            loader.init(mapView)
            tileDownloader = loader
        }
        return loader
    }

    open fun createActionButtons() {
    }

    open fun updateMenu() {
        refreshActionButtons(false)
    }

    open fun updateTitle() {
    }

    open fun refreshViews() {
        updateTitle()
        updateMenu()
    }

    open fun showUndoDialog() {
        mapView.undoTrackToEdit(true)
    }

    open fun onMapTypeSelected(position: Int) {
        mapLayerName = mapTypeNames[position]
        mapView.changeMapType(mapTypes[position])
    }

    open fun onMapObjectSelected(mapObjects: MapObjectList) {
        mapObjects.showObjects = true
        refreshMap()
    }

    open fun getCurrentMapTypeName(): String = mapLayerName

    open fun getDefaultCenter(): PointF = PointF(0f, 0f)

    open fun getDefaultScale(): Int = 25000

    open fun getGeoNamesDbName(): String = "geonames.db"

    open fun getAppKey(): String? = null

    open fun showTip(tip: String) {
    }

    open fun showObjectList(stringList: List<String>, objectList: List<Any>, imageList: List<Any>, index: Int,
                            urlLinks: List<String>) {
        AlertDialog.Builder(this)
            .setItems(stringList.toTypedArray()) { _, which -> onObjectTouched(objectList[which]) }
            .show()
    }

    open fun onShareTrackPdf(sharePDF: android.widget.Button, track: Track, trackFragment: TrackEditFragment) {
    }

    open fun onHelpRequested(advance: Boolean) {
    }

    open fun loadDemoContent() {
    }

    open fun updateMaps() {
    }

    open fun onDbDownloadsChanged() {
    }

    open fun hideQueryPanel() {
    }

    open fun getQueryPanelMode(): Int = 0

    open fun refreshWeatherPanel() {
    }

    open fun startQrScan() {
    }

    open fun showDrawingOptions(selectListElements: Array<Int>, gravity: Int) {
    }
}
