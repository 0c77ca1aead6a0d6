/*
 * Shows a tiled map in an image view, converts between lon/lat and screen pixels from the centre
 * tile and zoomScale, and turns touches into panning, pinch zoom, taps and track editing. Each
 * touch goes first to onMotionEvent, which marks one-finger drags and feeds two-finger events to
 * the rotation detector. It then goes to the scale detector, whose ScaleListener scales the moving
 * buffer live, and then to the gesture detector, whose onScroll translates that buffer and whose
 * confirmed single taps reach onTap. recompute later folds the buffer's translation into
 * centerLonLat, steps to a nearer or farther level while zoomScale lies above 2 or below 0.7,
 * stores centre and scale in the preferences and has redrawMapBuffer rebuild the buffer. level is
 * lateinit, so a map type must be applied through getJsonFile or changeMapType before the
 * coordinate methods run, and the buffers join the layout only after the first size change.
 */
package com.ralsaria.mapslibrary

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import app.data.Polygon
import app.data.Track
import app.data.TrackDatabase
import app.data.Trackpoint
import app.data.Waypoint
import app.ui.MeasurementFragment
import app.ui.StatusMessageBar
import app.weather.WeatherReport
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonBuilder
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.floor

// layerGeographics while no layer of geographic lines is chosen
const val WO_MAP_NOT_SET = -1

/**
 * A custom view to render interactive maps. It handles the touch input for panning and zooming.
 */
@SuppressLint("SoonBlockedPrivateApi", "UseCompatLoadingForDrawables", "NewApi")
class MapView : androidx.appcompat.widget.AppCompatImageView, MapGestureListener, MapTouchListener, Logger {

    /**
     * Reset to the origin in onMotionEvent when a two-finger touch reports ACTION_UP.
     */
    @Transient
    var mathOffset: Point = Point(0, 0)

    /**
     * Some methods check ::delegate.isInitialized first, but onTouchEvent, onLongPress, onTap and
     * ScaleListener call it directly, so it must be assigned before touch input arrives or a
     * lateinit exception is thrown.
     */
    @Transient
    lateinit var delegate : MapDelegate

    @field: Transient
    /**
     * Created in startup outside edit mode and placed by placeBuffers between the moving buffer
     * and this view; it is invalidated to redraw the scale bar and the point being dragged.
     */
    lateinit var mapFixedBuffer: MapOverlayView
    /**
     * The moving buffer: between recomputes, its translation carries the drag and its scaleX and
     * scaleY carry the pinch zoom; recompute then folds both into center and level. It stays null
     * in the layout editor.
     */
    var mapBuffer: MapMovingBuffer? = null
    /**
     * Cleared by refreshLocation.
     */
    private var lastUpdatePosition: PointF? = null
    /**
     * Both detectors are created in startup; onTouchEvent dereferences them with !!, so touch
     * handling assumes the view is not in edit mode.
     */
    private var gestureDetector: GestureDetector? = null
    private var scaleGestureDetector: ScaleGestureDetector? = null
    /**
     * Fed only from onMotionEvent, with the moving buffer's position as offset; reset on every
     * ACTION_UP in onTouchEvent.
     */
    var rotationGestureDetector: RotationGestureDetector? = null
    var levelScales = arrayOf<String>()

    /**
     * Recorded on a one-pointer ACTION_DOWN; a later move more than 10 px away horizontally marks
     * a pan.
     */
    var touchStartX = 0f
    var touchStartY = 0f
    /**
     * Set by the first two-pointer event, which starts the rotation detector; cleared on ACTION_UP
     * so the next two-finger touch starts it again.
     */
    var rotationStarted = false
    /**
     * Set in onMotionEvent and cleared on ACTION_UP; isOneFinger is cleared in onSingleTapUp.
     */
    var isTwoFingers = false
    var isOneFinger = false
    /**
     * While non-null, taps add or toggle the selection of its points and a drag starting at the
     * selected point moves that point; routeColor follows its colour.
     */
    var trackToEdit: Track? = null

    /**
     * Scale of the moving buffer relative to the current level. ScaleListener keeps it within 0.5
     * to 4 (0.6 to 4 at the 1:1000000 level), and recompute steps to another level to bring it
     * back to 0.7 to 2 when such a level exists.
     */
    var zoomScale: Float = 1.0f
    /**
     * Handed to the rotation detector each time a touch ends.
     */
    var currentRotationDegrees = 0

    /**
     * Its scale is set to zoomScale on every two-pointer event.
     */
    var objectFilter = MapObjectFilter()
    val areaFilters = mutableMapOf<String, AreaObjectsFilter?>()

    /*
        A flag to handle the scaling that is implemented in here.
     */
    private var isSwipeDetected = false

    /**
     * The full-view bitmap that mapBufferSquareSnapshot keeps before cutting it to the square.
     */
    @Transient
    var lastScreenSnapshotOriginal: Bitmap? = null

    /**
     *  list of the overlays that must disappear
     */
    val overlaysDisappear = mutableListOf<Overlay>()

    /**
     * the layer of geographic lines
     */
    @field: Transient
    var layerGeographics = WO_MAP_NOT_SET

    /**
     * Each constructor asserts a non-null context with !!, so a null context throws
     * NullPointerException; then startup runs.
     */
    constructor(context: Context?) : super(context!!) {
        this.startup()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {
        this.startup()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(
        context!!,
        attrs,
        defStyle
    ) {
        this.startup()
    }

    // the message bar the activity puts into the window
    val messageBar: StatusMessageBar get() = this.rootView.findViewById(R.id.message_bar)

    /**
     * Initializes internal variables & state
     */
    private fun startup() {
        // In the layout editor preview, none of the detectors and none of the buffers are created.
        if (!isInEditMode) {

            // This view is the listener, so scroll, long-press and tap callbacks arrive at the
            // overrides further down.
            gestureDetector = GestureDetector(this.context, this)
            gestureDetector!!.setIsLongpressEnabled(true)
            // ScaleListener holds this view and changes its zoomScale directly.
            scaleGestureDetector = ScaleGestureDetector(this.context,
                ScaleListener(this)
            )
            rotationGestureDetector = RotationGestureDetector(
                RotateListener(this)
            )
            // Makes the view focusable, also in touch mode.
            isFocusable = true
            isFocusableInTouchMode = true
            // The view is drawn on a hardware layer.
            setLayerType(LAYER_TYPE_HARDWARE, null)

            // The buffers only exist here; they are added to the parent later by placeBuffers,
            // once the size is known.
            mapFixedBuffer = MapOverlayView(this, context)
            mapBuffer = MapMovingBuffer(this)
            // step runs after each two-pointer event has gone to the rotation detector, and it
            // shows the scale bar.
            step = FixedBufferRefresh(this)
        }
    }

    /**
     * Projections of the map types: Swiss grid, the UTM zones of LGL (9°) and BEV (15°), and web
     * Mercator.
     */
    enum class Projection { SWISS, LGL, BEV, MERCATOR }

    enum class ElevationApiType { SWISS }

    data class RoutePoint(val mode: Int, val point: PointF)

    data class MarkerTag(val tag: String, val point: PointF)

    /**
     * The default preferences file of the app (package name plus "_preferences"), holding the
     * centre, map scale, overlay alphas and the settings read below.
     */
    val sharedPref: SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
    /**
     * Screen density; it turns the 20 dp touch tolerance into pixels and gives the default
     * scaleCorr of 1 / pixelScale.
     */
    val pixelScale = resources.displayMetrics.density
    val bitmapFactoryOptions = BitmapFactory.Options()
    /**
     * Gives the file path of a cached tile; loadOrDelTiles deletes through it.
     */
    val tileHandler = TileDownloader(this)
    /**
     * A plain cast, so it throws ClassCastException when the view's context is not an Activity.
     */
    val activity: Activity get() = context as Activity

    // the map server's base URL; a setting, so that a run can point it at another server
    val mapServer: String get() = sharedPref.getString("mapServer", "https://mapdata.example/")!!

    // 0.5 when the "scale" setting asks for twice as large tiles
    val userZoom: Float get() = if (sharedPref.getString(context.getString(AppStrings.pref_scale), "0") == "1") 0.5f else 1f

    // the "labels" setting: names beside the waypoints and objects; the icon size enlarges symbols up to twice
    val showLabels: Boolean get() = sharedPref.getString(context.getString(AppStrings.pref_label), "0") == "1"
    /**
     * For a stored value of 50 the result is 1 + 50 / 100f = 1.5; the default 0 leaves icons
     * unscaled.
     */
    val iconScale: Float get() = 1 + sharedPref.getInt(context.getString(AppStrings.pref_icon_size), 0) / 100f

    /**
     * Set by changeMapType, setScaleOfMap, setCenterAndScale, recompute and redrawMapBuffer; read
     * it only after hasLevel() returns true.
     */
    lateinit var level: ZoomLevelDesc
    /**
     * Taken from the map type's projection name by valueOf, which throws IllegalArgumentException
     * for a name outside the enum.
     */
    var projection = Projection.SWISS
    /**
     * Keyed by the map scale as text, so lookups use mapScale.toString(), such as "25000".
     */
    val levels: Map<String, ZoomLevelDesc> get() = level.mapType.levels
    val zoomRange: IntArray get() = level.mapType.range
    val isMapCh: Boolean get() = projection == Projection.SWISS

    // lon/lat of the screen centre; "lat" holds x and "lon" y, as ProfileManager stores them
    private var centerLonLat = PointF(sharedPref.getFloat("lat", 0f), sharedPref.getFloat("lon", 0f))
    /**
     * Setting center notifies the delegate and redraws without reloading tiles. Code that writes
     * centerLonLat directly, as recompute and setCenterAndScale do, skips the notification from
     * this setter.
     */
    var center: PointF
        get() = centerLonLat
        set(value) {
            centerLonLat = value
            if (::delegate.isInitialized) delegate.updateCenter(value, null)
            redrawMapBuffer(forceRedraw = false, reason = "center")
        }
    /**
     * Same value as center.
     */
    val centerPos: PointF get() = center
    /**
     * Fractional tile coordinates of the centre at the current level, computed anew on every read.
     */
    private val centerTile: PointF get() = GeoUtils.lonLatToTile(center, projection, level)
    /**
     * floor, not truncation: a centre tile x of 12.3 gives tileX 12 and inTileX 0.3, and -0.4
     * gives -1 and 0.6, so inTileX and inTileY stay within 0 to 1.
     */
    val tileX: Int get() = floor(centerTile.x).toInt()
    val tileY: Int get() = floor(centerTile.y).toInt()
    val inTileX: Float get() = centerTile.x - tileX
    val inTileY: Float get() = centerTile.y - tileY
    /**
     * zoomScale as of the last recompute; a difference tells recompute to update the delegate's
     * zoom controls.
     */
    var zoomScale0 = 1f
    /**
     * onScale sets isZooming only when the scale factor differs from 1 by more than this.
     */
    val scalingThreshold = 0.01f
    private var step: (() -> Unit)? = null

    var tracks = mutableListOf<Track>()
    /**
     * Refreshed from TrackDatabase on each redrawMapBuffer with hidden waypoints left out; onTap
     * hit-tests these.
     */
    internal var waypoints = listOf<Waypoint>()
    /**
     * onTap hit-tests every list, and a list of ways that is shown and loaded makes a tap on the
     * edited track follow the way network.
     */
    val mapObjectsList = mutableMapOf<String, MapObjectList>()
    var mapObjectListFiltered: PointType? = null
    var iconContainer: FrameLayout? = null
    val additionalPoisDialogSession = mutableSetOf<String>()
    /**
     * Callbacks run once, on the next completed render of the current level, and are then removed.
     */
    val whenRendered = mutableListOf<() -> Unit>()
    /**
     * Cleared in recreateComplete when the current level is fully drawn.
     */
    var isRecomputing = false
    /**
     * Becomes true on the first completed render, which is also the one time delegate.onMapLoaded
     * is called.
     */
    private var rendered = false
    var hideAllButMaps = false
    var adjustImagesForPDF = false
    var showClockIcon = false
    var showMapScaleInfo = false
    var infoFragmentCounter = 0
    /**
     * Date text of the last snow depth load, reset to "" when snow depth is switched off.
     */
    var lastSnowLevelID = ""

    var routeDate: Date? = null
    var start: PointF? = null
    var goals: MutableList<PointF>? = null
    var targetPos: PointF? = null
    /**
     * True while the selected point of the edited track is being dragged; routeMoveCoor holds the
     * finger's pixel position until ACTION_UP turns it into lon/lat.
     */
    var routeMove = false
    var routeMoveAllowed = true
    var routeMoveCoor = PointF(0f, 0f)
    val routeColor: Int get() = trackToEdit?.color ?: Color.RED

    /**
     * Each non-null value also stamps lastFix with the current time; setting null leaves lastFix
     * unchanged.
     */
    var lastLocation: PointF? = null
        set(value) {
            field = value
            if (value != null) lastFix = System.currentTimeMillis()
        }
    var lastFix = 0L
    var heading: Float? = null // radians clockwise from north

    /**
     * The drawing built by taps while isMeasuring is true.
     */
    var measuringTrack: Track? = null
    var isMeasuring = false
    /**
     * Toggled by pauseResumeMeasuring; taps add no points while it is true.
     */
    private var measuringPaused = false
    private var measurementFragment: MeasurementFragment? = null
    /**
     * Point names keyed by point index; drawingUndo drops the entry of the removed index.
     */
    var storeNamesDrawing: HashMap<Int, String>? = null
    /**
     * Stack of copies of the edited track's points; each change first pushes the state before it.
     */
    var undoTrack: MutableList<MutableList<Trackpoint>>? = null
    /**
     * selectedTPClicked is the point a tap selected and the one a drag moves; both are cleared
     * whenever the track or its undo state changes.
     */
    var selectedTPColored: Trackpoint? = null
    var selectedTPClicked: Trackpoint? = null

    internal fun hasLevel() = ::level.isInitialized

    /**
     * Screen pixels of one tile of level at zoomScale 1.
     */
    internal fun tilePixels(level: ZoomLevelDesc) = level.pixelsx / (level.scaleCorr * userZoom)

    /**
     * Converts to tile coordinates, takes the difference from the centre tile, multiplies it by
     * the on-screen tile size and adds the view centre. With 256 tile pixels, zoomScale 2 and a
     * 1000 px wide view, a point half a tile east of the centre lands at x = 500 + 0.5 × 512 =
     * 756.
     */
    fun lonLatToPixels(lonLat: PointF): PointF {
        val t = GeoUtils.lonLatToTile(lonLat, projection, level)
        val c = centerTile
        val size = tilePixels(level) * zoomScale
        return PointF(width / 2f + (t.x - c.x) * size, height / 2f + (t.y - c.y) * size)
    }

    /**
     * The inverse of lonLatToPixels: the view centre gives back center, and 512 px right of it at
     * the same tile size gives a point one tile to the east.
     */
    fun pixelToLonLat(pixel: PointF): PointF {
        val c = centerTile
        val size = tilePixels(level) * zoomScale
        return GeoUtils.tileToLonLat(PointF(c.x + (pixel.x - width / 2f) / size, c.y + (pixel.y - height / 2f) / size), projection, level)
    }

    /**
     * Takes the map types read from their JSON definitions; the first one is shown until another
     * is chosen.
     */
    fun getJsonFile(mapTypes: List<MapType>) {
        // Acts only while no level exists, so later calls leave the chosen map type in place.
        if (!hasLevel() && mapTypes.isNotEmpty()) {
            changeMapType(mapTypes[0])
            redrawMapBuffer(reason = "map types")
        }
    }

    /**
     * Shows type at the level closest to the current map scale; the caller redraws.
     */
    fun changeMapType(type: MapType) {
        // Each level gets a reference back to its type and has missing values derived: scale 25000
        // with pixelsx 256 gives tileMeters 25000 × 256 × 0.00028 + 0.0001 ≈ 1792. A density of 2
        // gives scaleCorr 0.5, which doubles tilePixels to 512.
        for (l in type.levels.values) {
            l.mapType = type
            if (l.tileMeters == 0f) l.tileMeters = (l.scale.toDouble() * l.pixelsx * 0.00028 + 0.0001).toFloat()
            if (l.scaleCorr == 0f) l.scaleCorr = 1f / pixelScale
        }
        projection = Projection.valueOf(type.projection)
        // Keeps the current map scale across type changes; before any level exists it uses the
        // stored scale, 25000 by default.
        val scale = if (hasLevel()) level.mapScale else sharedPref.getInt("mapScale", 25000)
        level = type.getClosestZoomLevel(scale.toFloat())
        // Read once per map type from the keys "overlayAlpha.<English name>.<index>", falling back
        // to each overlay's own alpha.
        if (type.userOverlayAlphas == null) {
            type.userOverlayAlphas = level.overlays.orEmpty().mapIndexed { i, overlay ->
                sharedPref.getFloat("overlayAlpha." + type.names?.en + "." + i, overlay.alpha)
            }.toMutableList()
        }
    }

    /**
     * A scale without a level in levels leaves level unchanged; nothing is redrawn here.
     */
    fun setScaleOfMap(scale: Int) {
        level = levels[scale.toString()] ?: return
    }

    /**
     * Before any map type is applied there is no level to change, so only the scale is stored for
     * changeMapType to pick up. The zoom is reset so the new scale shows unscaled.
     */
    fun setCenterAndScale(center: PointF, scale: Int) {
        centerLonLat = center
        if (hasLevel()) level = level.mapType.getClosestZoomLevel(scale.toFloat())
        else sharedPref.edit().putInt("mapScale", scale).apply()
        zoomScale = 1f
        zoomScale0 = 1f
        redrawMapBuffer(forceRedraw = false, reason = "center and scale")
    }

    /**
     * True when the pinch focus lies in the middle half in both axes: on a 1000 px wide view,
     * focusX must be strictly between 250 and 750.
     */
    fun isWithinCenter(detector: ScaleGestureDetector): Boolean {
        return abs(detector.focusX - width / 2f) < width / 4f && abs(detector.focusY - height / 2f) < height / 4f
    }

    /**
     * Without a farther level the level stays as it is, but recompute still runs and folds in any
     * pending pan.
     */
    fun zoomOut() {
        if (levels[level.mapScaleOut.toString()] != null) {
            setScaleOfMap(level.mapScaleOut)
            zoomScale = 1f
        }
        recompute(reason = "zoom out")
    }

    /**
     * Takes over what the gestures did: a dragged buffer moves the centre, and a zoom beyond 2 or
     * below 0.7 switches to the next level in or out. Then the buffer is redrawn (forceRedraw
     * reloads the tiles from the cache), or with redraw false only repainted.
     */
    fun recompute(forceRedraw: Boolean = false, redraw: Boolean = true, reason: String = "") {
        // Nothing can be converted before a map type has set level.
        if (!hasLevel()) return
        val buffer = mapBuffer
        // The content moved by the translation, so the new centre is the old map point that now
        // sits at the view centre: after a drag 100 px to the right it is the point 100 px left of
        // the old centre. This uses the old level and zoom, so it must run before the level loops
        // below.
        if (buffer != null && (buffer.translationX != 0f || buffer.translationY != 0f)) {
            centerLonLat = pixelToLonLat(PointF(width / 2f - buffer.translationX, height / 2f - buffer.translationY))
            // The offset now lives in centerLonLat; keeping it would count the drag twice.
            buffer.translationX = 0f
            buffer.translationY = 0f
        }
        val oldLevel = level
        // Each step to the nearer level rescales zoomScale by the ratio of the scales: 2.5 at
        // 1:25000 with a 1:10000 level inside gives 2.5 × 10000 / 25000 = 1.0. When no further
        // level exists the loop stops and zoomScale stays above 2.
        while (zoomScale > 2f && levels[level.mapScaleIn.toString()] != null) {
            val next = levels[level.mapScaleIn.toString()]!!
            zoomScale *= next.mapScale.toFloat() / level.mapScale
            level = next
        }
        // The same for zooming out: 0.6 at 1:25000 with a 1:50000 level outside gives 0.6 × 50000
        // / 25000 = 1.2.
        while (zoomScale < 0.7f && levels[level.mapScaleOut.toString()] != null) {
            val next = levels[level.mapScaleOut.toString()]!!
            zoomScale *= next.mapScale.toFloat() / level.mapScale
            level = next
        }
        WoLogger.logDebug(this, RecomputeLog(center, level))
        // Stored so that the next start resumes here, through the centerLonLat initialiser and
        // changeMapType's stored scale.
        sharedPref.edit().putFloat("lat", center.x).putFloat("lon", center.y).putInt("mapScale", level.mapScale).apply()
        if (::delegate.isInitialized) {
            delegate.updateCenter(center, null)
            // The zoom controls are updated only when the level or zoom changed since the last
            // recompute.
            if (level != oldLevel || zoomScale != zoomScale0) delegate.setZoomControls(true)
        }
        zoomScale0 = zoomScale
        // With redraw false the buffer is only repainted, without being rebuilt.
        if (redraw) redrawMapBuffer(forceRedraw = forceRedraw, reason = reason) else mapBuffer?.invalidate()
    }

    /**
     * Draws the map anew, at center and level when given; forceRedraw reloads the covered tiles
     * from the offline tile cache.
     */
    fun redrawMapBuffer(center: PointF? = null, level: ZoomLevelDesc? = null, forceRedraw: Boolean = true, reason: String = "") {
        // The overrides are applied before the hasLevel check, so passing a level also makes a
        // first draw possible.
        if (center != null) centerLonLat = center
        if (level != null) this.level = level
        if (!hasLevel()) return
        if (TrackDatabase.isInitialized()) waypoints = TrackDatabase.getWaypoints().filter { !it.isHidden }
        mapBuffer?.let {
            // The buffer shows the current zoomScale while it is rebuilt.
            it.scaleX = zoomScale
            it.scaleY = zoomScale
            it.recreate(reason, forceRedraw)
        }
        if (::mapFixedBuffer.isInitialized) mapFixedBuffer.invalidate()
    }

    /**
     * Called when a buffer has all tiles of mapKey: runs the whenRendered callbacks once.
     */
    fun recreateComplete(mapKey: String, zoomLevelDesc: ZoomLevelDesc, name: String) {
        // A completion for a level that is no longer shown is ignored, so callbacks wait for the
        // current level.
        if (zoomLevelDesc != level) return
        isRecomputing = false
        if (!rendered) {
            rendered = true
            if (::delegate.isInitialized) delegate.onMapLoaded()
        }
        // Copying and clearing first means callbacks that register new callbacks keep them for the
        // next completion rather than running them now.
        val callbacks = whenRendered.toList()
        whenRendered.clear()
        callbacks.forEach { it() }
    }

    fun mapBufferIsReady() = rendered

    /**
     * The map as shown, cut to the centred square of GeoUtils.getSquareRect.
     */
    fun mapBufferSquareSnapshot(): Bitmap {
        // Same size as the view; when no buffer exists the bitmap stays transparent.
        val snapshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        mapBuffer?.drawMap(Canvas(snapshot))
        lastScreenSnapshotOriginal = snapshot
        val square = GeoUtils.getSquareRect(this)
        return Bitmap.createBitmap(snapshot, square.left.toInt(), square.top.toInt(), square.width().toInt(), square.height().toInt())
    }

    /**
     * 0 shows a clock, 2 a bicycle while the MTB network is shown, 1 a hiker.
     */
    fun whichTrackInfoIcon(): Int {
        // The clock setting takes precedence over the MTB preference.
        return if (showClockIcon) 0 else if (sharedPref.getBoolean("show.osm_mtb.db", false)) 2 else 1
    }

    /**
     * The additional POI databases the user took: "add" and "remove" change the stored set;
     * the answer tells whether dbName was not taken yet, i.e. is still to be fetched.
     */
    fun additionalPoisMutableSet(op: String, dbName: String): Boolean {
        // The stored set is copied before it is changed, so the preferences' own instance is not
        // altered.
        val set = sharedPref.getStringSet("com.ralsaria.smma.pref_OSMAdditional", emptySet())!!.toMutableSet()
        // Checked before the change: with {a} stored, "add" of b returns true and stores {a, b};
        // "add" of a returns false. Any other op writes the set back unchanged.
        val fetch = !set.contains(dbName)
        when (op) {
            "add" -> set.add(dbName)
            "remove" -> set.remove(dbName)
        }
        sharedPref.edit().putStringSet("com.ralsaria.smma.pref_OSMAdditional", set).apply()
        return fetch
    }

    /**
     * Downloads (load) or deletes the offline tiles of the shown available level in the square.
     */
    fun loadOrDelTiles(load: Boolean) {
        // Needs a buffer with an available level; otherwise nothing happens.
        val buffer = mapBuffer ?: return
        val lev = buffer.availableLevel ?: return
        val square = GeoUtils.getSquareRect(this)
        // The square's corners as lon/lat, taken from the current view.
        val nw = pixelToLonLat(PointF(square.left, square.top))
        val se = pixelToLonLat(PointF(square.right, square.bottom))
        if (load) {
            OfflineTileDownloader(this).downloadArea(lev, nw, se, null)
            return
        }
        // Corner tiles are truncated to indexes and the ranges include both ends: corners at x
        // 10.4 and 12.7 delete columns 10, 11 and 12. If a.x exceeds b.x the range is empty, and
        // File.delete reports a missing tile by returning false, which is ignored.
        val a = GeoUtils.lonLatToTile(nw, projection, lev)
        val b = GeoUtils.lonLatToTile(se, projection, lev)
        for (x in a.x.toInt()..b.x.toInt()) for (y in a.y.toInt()..b.y.toInt()) {
            File(tileHandler.tilePath(lev.layerName, lev.tilematrix, x, y, lev.format)).delete()
        }
        // Clearing the cache of available tiles keeps deleted tiles from counting as present; the
        // forced redraw then reloads what is left.
        buffer.availableCache.clear()
        redrawMapBuffer(reason = "tiles deleted")
    }

    // the altitude colouring is drawn again whenever an elevation tile it asked for has loaded
    val redrawAltitudeColoring: () -> Unit = { redrawMapBuffer(forceRedraw = false, reason = "heights loaded") }

    fun stopAltitudeColoring() {
        // Unregistered before the buffer check, so the listener goes away even when there is no
        // buffer.
        DhmTileCache.loadedListeners.remove(redrawAltitudeColoring)
        val buffer = mapBuffer ?: return
        buffer.altitudeColoring = 100000
        buffer.altitudeOverlay.clear()
        buffer.temporaryAltitudeOverlay.clear()
        messageBar.removeMessage("altitude")
        redrawMapBuffer(forceRedraw = false, reason = "altitude coloring off")
    }

    /**
     * Loads the snow depth polygons of polygonType around the centre, then draws them and shows
     * the depth at the centre.
     */
    fun updateSnowData() {
        val buffer = mapBuffer ?: return
        // Today's date formatted as day.month.year; it becomes lastSnowLevelID and the message
        // title.
        val lastDate = SimpleDateFormat("d.M.yyyy", Locale.getDefault()).format(Date())
        // The view's width in x units of lon/lat, from the two top corners; it sets how wide an
        // area is loaded.
        val size = pixelToLonLat(PointF(width.toFloat(), 0f)).x - pixelToLonLat(PointF(0f, 0f)).x
        // The result arrives in this callback; drawing is then started on the main dispatcher with
        // the Polygon entries only.
        WeatherReport.loadWeatherAtTime(buffer.polygonType, center, size, null, this) { polygons ->
            lastSnowLevelID = lastDate
            CoroutineScope(Dispatchers.Main).launch { SnowDepthRedraw(this@MapView, polygons.filterIsInstance<Polygon>(), lastDate) }
        }
    }

    fun disableSnowDepth() {
        // Returns early when no polygons are shown, so the repeated calls from each dragging move
        // do nothing after the first.
        val buffer = mapBuffer ?: return
        if (buffer.polygons == null) return
        buffer.polygons = null
        lastSnowLevelID = ""
        messageBar.removeMessage("snowHeight")
        // The redraw is posted, so it runs after the current event has been handled.
        post { redrawMapBuffer(forceRedraw = false, reason = "snow depth off") }
    }

    /**
     * The snow depth of the polygon at lonLat: "" outside all polygons, null while none are loaded.
     */
    fun getWeatherTouch(lonLat: PointF): String? {
        // Polygons of fewer than three points are skipped; the first polygon containing lonLat
        // gives its name, which is the depth text.
        val polygons = mapBuffer?.polygons ?: return null
        return polygons.firstOrNull { p -> p.polypoints.size > 2 && GeoUtils.pointInPolygon(p.polypoints.map { it.coor }, lonLat) }?.name ?: ""
    }

    fun startMeasuring() {
        // A fresh track named "Drawing" with empty names, unpaused; showing the fragment casts the
        // context to MapActivity, which throws in any other activity.
        measuringTrack = Track(name = "Drawing")
        storeNamesDrawing = hashMapOf()
        isMeasuring = true
        measuringPaused = false
        mapBuffer?.startdashing = System.currentTimeMillis()
        measurementFragment = MeasurementFragment()
        (context as MapActivity).showFragment(measurementFragment!!)
    }

    fun pauseResumeMeasuring() {
        measuringPaused = !measuringPaused
    }

    /**
     * Drops the track, names and fragment reference; the buffer repaints without the drawing.
     */
    fun stopMeasuring() {
        isMeasuring = false
        measuringTrack = null
        storeNamesDrawing = null
        measurementFragment = null
        mapBuffer?.invalidate()
    }

    /**
     * Removes the last point drawn while measuring, with its name.
     */
    fun drawingUndo() {
        // The name is removed under the last point's index before the point goes, so names keep
        // matching indexes.
        val track = measuringTrack ?: return
        if (track.trackPoints.isEmpty()) return
        storeNamesDrawing?.remove(track.trackPoints.lastIndex)
        track.trackPoints.removeAt(track.trackPoints.lastIndex)
        showMeasurement()
        mapBuffer?.invalidate()
    }

    /**
     * The distance is shown only once the fragment has a view.
     */
    private fun showMeasurement() {
        val track = measuringTrack ?: return
        if (measurementFragment?.view != null) measurementFragment!!.showMeasurement(GeoUtils.formatDistance(GeoUtils.trackDistance(track)))
    }

    /**
     * Starts drawing a new track by taps; the "manualTrack" message shows its length and its done
     * button hands the track to the delegate.
     */
    fun startEditingNewTrack(showToast: Boolean = false) {
        // A new empty track is edited; the message starts at "0 m", and its done button runs
        // ManualTrackAction, which hands the track to the delegate.
        editTrack(Track())
        messageBar.showMessage("manualTrack", 750, "0 m")
        messageBar.setDoneCallback("manualTrack", ManualTrackAction("manualTrack", this))
        if (showToast) Toast.makeText(context, R.string.manualRecord, Toast.LENGTH_SHORT).show()
    }

    /**
     * Starts with an empty undo stack and nothing selected.
     */
    fun editTrack(track: Track) {
        trackToEdit = track
        undoTrack = mutableListOf()
        selectedTPColored = null
        selectedTPClicked = null
        mapBuffer?.invalidate()
    }

    /**
     * Keeps a copy of the edited track's points, so the next change can be undone.
     */
    fun addTrackToUndoList(reason: String) {
        // Each point is copied with a fresh PointF, because dragging a point changes its coor in
        // place and would otherwise alter the saved state too.
        val track = trackToEdit ?: return
        WoLogger.logDebug(this) { "Undo point: $reason" }
        if (undoTrack == null) undoTrack = mutableListOf()
        undoTrack!!.add(track.trackPoints.map { it.copy(coor = PointF(it.coor.x, it.coor.y)) }.toMutableList())
    }

    /**
     * Undoes the last change of the edited track, or with undoLast false all of them.
     */
    fun undoTrackToEdit(undoLast: Boolean) {
        val undo = undoTrack ?: return
        val track = trackToEdit ?: return
        if (undo.isEmpty()) return
        // With stack [s0, s1, s2], undoLast restores s2 and leaves [s0, s1]; otherwise s0, the
        // state before the first change, is restored and the stack is emptied.
        track.trackPoints = if (undoLast) undo.removeAt(undo.lastIndex) else undo.first().also { undo.clear() }
        selectedTPColored = null
        selectedTPClicked = null
        mapBuffer?.invalidate()
        showEditTrackLength()
    }

    /**
     * Does nothing when no track is being edited.
     */
    fun showEditTrackLength(withPauses: Boolean = false, mode: Int = 1, trackType: String = "manualTrack") {
        calculateAndFormatLengthOfTrack(trackToEdit ?: return, withPauses, trackType, mode)
    }

    /**
     * Shows the track's description (Track.describe mode; 1 is length, ascent and descent) as the
     * text of the message messageId.
     */
    fun calculateAndFormatLengthOfTrack(track: Track, withPauses: Boolean, messageId: String, mode: Int = 1) {
        messageBar.setMessageText(messageId, track.describe(0, withPauses, mode, whichTrackInfoIcon()))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Posted so that the buffers are added to the parent after the current layout pass, not
        // during it.
        post { placeBuffers(w, h) }
    }

    /**
     * Puts the buffers into the parent, below this view: the moving buffer twice the view's size
     * around it, so that zooming out and dragging show map, and the fixed buffer over it.
     */
    private fun placeBuffers(w: Int, h: Int) {
        // Needs a ViewGroup parent and a buffer; in edit mode nothing is placed.
        val group = parent as? ViewGroup ?: return
        val buffer = mapBuffer ?: return
        // Both are added once, each at this view's index, which gives the order moving buffer,
        // fixed buffer, this view, so the fixed buffer draws over the map.
        if (buffer.parent == null) {
            group.addView(buffer, group.indexOfChild(this), ViewGroup.MarginLayoutParams(2 * w, 2 * h))
            group.addView(mapFixedBuffer, group.indexOfChild(this), ViewGroup.MarginLayoutParams(w, h))
        }
        (buffer.layoutParams as ViewGroup.MarginLayoutParams).apply {
            width = 2 * w
            height = 2 * h
            leftMargin = -w / 2
            topMargin = -h / 2
        }
        buffer.requestLayout()
    }

    /**
     * onMotionEvent runs first, so it sees whether a pinch was in progress before this event
     * reached the scale detector; returning true keeps the rest of the gesture coming to this
     * view.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        onMotionEvent(event)
        scaleGestureDetector!!.onTouchEvent(event)
        // A third finger touching down ends the gesture for the delegate.
        if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN && event.pointerCount == 3) {
            WoLogger.logError(this, ThreeFingerTapMessage)
            delegate.onGestureIdle()
        }
        gestureDetector!!.onTouchEvent(event)
        // The end of each touch resets rotation, a point drag, a pending pan and the gesture
        // flags.
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            WoLogger.logDebug(this, UpDetectedLog)
            rotationStarted = false
            rotationGestureDetector!!.mIsFirstTouch = true
            rotationGestureDetector!!.setRtcAngleDegree(currentRotationDegrees)
            if (routeMove) {
                // a dragged point of the edited track is dropped where the finger left
                routeMove = false
                // The undo state is pushed before the point moves, so undo brings back the old
                // position.
                addTrackToUndoList("move point")
                selectedTPClicked?.coor = pixelToLonLat(routeMoveCoor)
                showEditTrackLength()
                mapFixedBuffer.invalidate()
                mapBuffer?.invalidate()
            }
            // A pan shorter than onScroll's 300 px threshold is folded into the centre here.
            if (mapBuffer != null && (mapBuffer!!.translationX != 0f || mapBuffer!!.translationY != 0f)) {
                WoLogger.logDebug(this, PanningEndedLog)
                recompute(reason = "panning ended")
            }
            isPanning = false
            isZooming = false
            isTwoFingers = false
            delegate.isDragging = false
        }
        return true
    }

    /**
     * During a pinch the buffer is not moved.
     */
    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        val buffer = mapBuffer ?: return false
        if (scaleGestureDetector!!.isInProgress) return false
        val selected = selectedTPClicked
        // A drag that starts within 20 dp of the selected point, in each axis, moves that point
        // instead of the map; with density 3 that is 60 px. Once routeMove is set, later scroll
        // events continue the move wherever the finger is.
        if (routeMove || (e1 != null && trackToEdit != null && selected != null && routeMoveAllowed &&
                    abs(lonLatToPixels(selected.coor).x - e1.x) < 20 * pixelScale && abs(lonLatToPixels(selected.coor).y - e1.y) < 20 * pixelScale)) {
            routeMove = true
            routeMoveCoor = PointF(e2.x, e2.y)
            mapFixedBuffer.invalidate()
            return true
        }
        // distanceX and distanceY are the previous minus the current position, so subtracting them
        // moves the map with the finger.
        buffer.translationX -= distanceX
        buffer.translationY -= distanceY
        // Beyond 300 px in either axis the pan is folded into the centre and the buffer rebuilt
        // with zero translation, so a long drag redraws in steps.
        if (abs(buffer.translationX) > 300 || abs(buffer.translationY) > 300) {
            WoLogger.logDebug(this, ScrollRecomputeLog)
            recompute(reason = "scrolled")
        }
        return true
    }

    override fun onShowPress(e: MotionEvent) {
    }

    /**
     * Ignored while no map type has set level.
     */
    override fun onLongPress(e: MotionEvent) {
        WoLogger.logError(this, LongPressMessage)
        if (hasLevel()) delegate.onLongPressAt(pixelToLonLat(PointF(e.x, e.y)))
    }

    /**
     * A tap adds a point while measuring, adds or selects a point of the edited track, or else
     * hands the waypoint or map objects under it to the delegate.
     */
    private fun onTap(e: MotionEvent) {
        if (!hasLevel()) return
        val tap = PointF(e.x, e.y)
        val lonLat = pixelToLonLat(tap)
        // A point counts as tapped when it lies within 20 dp of the tap in both axes.
        val near = { p: PointF -> lonLatToPixels(p).let { abs(it.x - tap.x) < 20 * pixelScale && abs(it.y - tap.y) < 20 * pixelScale } }
        val measuring = measuringTrack
        val editing = trackToEdit
        if (isMeasuring && measuring != null) {
            // While paused, taps do nothing at all.
            if (measuringPaused) return
            // the point keeps the drawing's colour in its time, as the KML export reads it
            measuring.addPoint(lonLat, timestampMs = measuring.color.toLong())
            showMeasurement()
            mapBuffer?.invalidate()
        } else if (editing != null) {
            // Tapping an existing point toggles its selection and adds nothing; the first point in
            // track order wins.
            val hit = editing.trackPoints.firstOrNull { near(it.coor) }
            if (hit != null) {
                selectedTPClicked = if (hit == selectedTPClicked) null else hit
                selectedTPColored = selectedTPClicked
                mapBuffer?.invalidate()
                return
            }
            // Undo is pushed before the insert starts, including the routed case, which completes
            // later.
            addTrackToUndoList("tap")
            // Inserting at the current size appends the new point.
            val index = editing.trackPoints.size
            // with the way network shown and loaded, the way from the last point to the tap is added
            val last = editing.trackPoints.lastOrNull()?.coor
            // With a previous point and a shown, loaded way network, the route is searched on the
            // default dispatcher; otherwise the tap is appended directly on the main thread.
            if (last != null && mapObjectsList.values.any { it.isWays && it.showObjects && it.isLoaded })
                CoroutineScope(Dispatchers.Default).launch {
                    findRouteAndAddPoints(RouteFinder(this@MapView), last, lonLat, this@MapView, Ref.IntRef().also { it.element = index }, last)
                }
            else CoroutineScope(Dispatchers.Main).launch { insertTrackPoints(null, this@MapView, index, lonLat, lonLat) }
        } else {
            // The first waypoint in list order within reach wins, which may not be the closest.
            val waypoint = waypoints.firstOrNull { near(it.coor) }
            if (waypoint != null) {
                delegate.onObjectTouched(waypoint)
                return
            }
            // Every object list is asked for objects at the tap's pixel position; they are logged
            // by kind.
            val hits = mapObjectsList.values.flatMap { it.objectsAt(tap) }
            for (hit in hits) when (hit) {
                is PointObject -> WoLogger.logDebug(this, ObjectToString(hit))
                is LineObject -> WoLogger.logDebug(this, TouchedRouteText(hit))
                is AreaObject -> WoLogger.logDebug(this, TouchedAreaText(hit))
            }
            // One hit goes straight to the delegate, several go to a selection list, and none
            // leaves the tap without effect.
            if (hits.size == 1) delegate.onObjectTouched(hits[0])
            else if (hits.size > 1) delegate.showSelection(hits.toMutableList(), false)
        }
    }


    /**
     * Set in onScale for a pinch centred in the view; while true, onSingleTapUp leaves isPanning
     * alone. It is cleared on ACTION_UP.
     */
    private var isZooming = false

    class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener {
        private val mapView: MapView
        /**
         * Set in onScaleBegin; onScale ignores the first 100 ms, and an end within 100 ms counts
         * as a quick two-finger tap that zooms out one level.
         */
        private var scaleStartTime = 0L
        private var focusY = 0f
        private var focusX = 0f

        constructor(mapView: MapView) : super() {
            this.mapView = mapView
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Scaling is ignored while a one-finger pan is active; isPanning is cleared when the
            // finger lifts and in onSingleTapUp.
            if (!mapView.isPanning) {
                // A clear pinch in the middle of the view drops the pan translation, so the buffer
                // stays centred on the view while it scales.
                if (mapView.isWithinCenter(detector)) {
                    if (abs(detector.scaleFactor - 1) > mapView.scalingThreshold) {
                        mapView.isZooming = true
                        mapView.mapBuffer!!.translationX = 0f
                        mapView.mapBuffer!!.translationY = 0f
                    }
                }
                WoLogger.logDebug(this, OnScaleLog)

                // Ignore scale events right after the gesture started
                if (System.currentTimeMillis() - scaleStartTime < 100L) {
                    return true
                }
                mapView.isSwipeDetected = true
                // The factor multiplies up over the gesture: 1.0 followed by factors 1.05 and 1.1
                // gives about 1.155.
                mapView.zoomScale *= detector.scaleFactor
                mapView.zoomScale = if (mapView.level.mapScale == 1000000) {
                    mapView.zoomScale.coerceAtMost(4f).coerceAtLeast(0.6f)


                } else {
                    mapView.zoomScale.coerceAtMost(4f).coerceAtLeast(0.5f)
                }

                // Only the buffer's scale changes here; tiles are redrawn once recompute runs at
                // the gesture's end.
                mapView.mapBuffer?.scaleX = mapView.zoomScale
                mapView.mapBuffer?.scaleY = mapView.zoomScale

                mapView.mapFixedBuffer.showScaleBar()
                mapView.mapBuffer?.invalidate()

                // The delegate receives the step's factor and no new centre.
                mapView.delegate.updateCenter(null, detector.scaleFactor)
            }
            return true
        }

        /**
         * While panning, the start time is not renewed; super returns true, so the detector goes
         * on with the gesture.
         */
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            if (!mapView.isPanning) {
                WoLogger.logWarning(this, ScaleBeginLog)
                focusX = detector.focusX
                focusY = detector.focusY
                scaleStartTime = System.currentTimeMillis()
            }
            return super.onScaleBegin(detector)
        }

        /**
         * Ends after under 100 ms zoom out one level; longer pinches let recompute pick the level
         * for the reached zoomScale.
         */
        override fun onScaleEnd(detector: ScaleGestureDetector) {
            if (System.currentTimeMillis() - scaleStartTime < 100L) {
                mapView.zoomOut()
            } else {
                mapView.recompute(reason = "onScaleEnd")
            }

            mapView.isSwipeDetected = false
            super.onScaleEnd(detector)
        }

        private object OnScaleLog : () -> String {
            override fun invoke(): String {
                return "On Scale"
            }
        }

        private object ScaleBeginLog : () -> String {
            override fun invoke(): String {
                return "Scale begin"
            }
        }
    }

    /**
     * Set when a one-finger move passes 10 px horizontally; onScale and onScaleBegin do nothing
     * while it is true. ACTION_UP clears it, as does onSingleTapUp unless a zoom is running.
     */
    private var isPanning = false
    /**
     * Hands the text to the main looper.
     */
    private fun postSnowDepth(view: MapView, lastDate: String, snowHeightText: String) =
        Handler(Looper.getMainLooper()).post {
            updateSnowDepth(view, lastDate, snowHeightText)
        }


    /**
     * If the snowHeight message has been removed in the meantime, snow depth is switched off
     * instead of showing the text.
     */
    private fun updateSnowDepth(view: MapView, lastDate: String, snowHeightText: String) {
        if (view.messageBar.hasMessage("snowHeight")) {
            view.messageBar.setMessageAndSubText("snowHeight", lastDate, snowHeightText)
        } else {
            view.disableSnowDepth()
        }
    }

    private suspend fun CoroutineScope.SnowDepthRedraw(
        view: MapView,
        polygons: List<Polygon>,
        lastDate: String
    ) {
        val snowHeightText: String
        // The polygons are stored before the redraw so that it draws them, and before
        // getWeatherTouch so that it can read them.
        view.mapBuffer?.polygons = polygons
        view.redrawMapBuffer(forceRedraw = false, reason = "draw Overlay snow depth")
        val touchSnowDepth = view.getWeatherTouch(view.centerPos)
        if (touchSnowDepth != null) {
            // Outside all polygons the depth reads "<0.1cm"; when no polygons are stored, no text
            // is posted.
            if (touchSnowDepth.isEmpty()) {
                snowHeightText = "<0.1cm"
            } else {
                snowHeightText = touchSnowDepth.toString()
            }
            // The text reaches the message bar through two posts to the main thread, after the
            // redraw request above.
            Handler(Looper.getMainLooper()).post {
                this@MapView.postSnowDepth(view, lastDate, snowHeightText)
            }
        }
    }

    /**
     * Inserts the given points into the track being edited and refreshes the edit state.
     */
    internal suspend fun CoroutineScope.insertTrackPoints(
        routePoints: List<PointF>?,
        view: MapView,
        insertIndex: Int,
        point: PointF,
        previousPoint: PointF
    ) {
        // Without a route a single point with timestamp 0 goes in at insertIndex.
        if (routePoints == null) {
            view.trackToEdit?.trackPoints?.add(insertIndex, Trackpoint(coor = point, timestamp = 0L))
        } else {
            // routePoints[0] is skipped: four route points inserted at index 5 place points 1 to 3
            // at indexes 5, 6 and 7.
            for (i in 1 until routePoints.size) {
                view.trackToEdit?.trackPoints?.add(
                    insertIndex + i - 1,
                    Trackpoint(coor = routePoints[i], timestamp = 0L)
                )
            }
            if (view.trackToEdit?.isConnectedTo(view.trackToEdit!!) == true) {
                if (insertIndex > 2 && insertIndex - 1 < view.trackToEdit!!.trackPoints.size) {
                    view.trackToEdit!!.trackPoints[insertIndex - 1].coor = previousPoint
                }
            }
        }
        // The message bar and delegate calls go through DownloadManager.mapView, not the view
        // argument.
        DownloadManager.mapView.messageBar.removeMessage("searchRoute")
        // The route is recalculated only when the delegate asks for it.
        if (DownloadManager.mapView.delegate.shouldRecalculate(true)) {
            DownloadManager.mapView.delegate.recalculateRoute()
        }
        // Mode 5 with pauses fills the "manualTrack" message.
        view.showEditTrackLength(true, 5, "manualTrack")
        view.mapBuffer!!.invalidate()
    }

    private object UpDetectedLog : () -> String {
        override fun invoke(): String {
            return "Up detected"
        }
    }

    private object PanningEndedLog : () -> String {
        override fun invoke(): String {
            return "Panning ended"
        }
    }

    private class ObjectToStringAlt(private val route: RouteObject) : () -> String {
        override fun invoke(): String {
            return route.toString()
        }

    }

    private class TouchedAreaText(private val area: AreaObject) : () -> String {
        override fun invoke(): String {
            return "Touched Area with id: ${area.areaId}"
        }

    }

    /**
     * Runs when the done button of the message named by action is pressed; "manualTrack" requires
     * a track being edited, and other action names do nothing.
     */
    private class ManualTrackAction(val action: String, val mapView: MapView) : () -> Unit {

        override fun invoke() {
            if (action == "drawing") {
                mapView.stopMeasuring()
            } else if (action == "manualTrack") {
                mapView.delegate.onTrackEdited(mapView.trackToEdit!!)
            }
        }

    }

    private class ObjectToString(private val point: PointObject) : () -> String {
        override fun invoke(): String {
            return point.toString()
        }

    }

    override fun onScrollChange(v: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {

    }

    fun refreshLocation() {
        lastUpdatePosition = null
    }

    /**
     * Returns during a pinch and without a buffer.
     */
    override fun onMotionEvent(event: MotionEvent) {

        if (scaleGestureDetector!!.isInProgress) {
            return
        }
        if (this.mapBuffer == null) {
            return
        }
        // Two pointers: the first event starts the rotation, later ones continue it, each with the
        // moving buffer's position as offset, followed by step.
        if (event.pointerCount == 2) {
            isTwoFingers = true
            this.objectFilter.scale = zoomScale.toDouble()
            if (!rotationStarted) {
                rotationStarted = true

                val offset = Point((this.mapBuffer!!.x).toInt(), (this.mapBuffer!!.y).toInt())


                rotationGestureDetector!!.onTouchEvent(event, offset)

                step?.invoke()
            } else if (event.action == MotionEvent.ACTION_UP) {
                this.rotationStarted = false
                rotationGestureDetector!!.mIsFirstTouch = true
                mathOffset = Point(0, 0)
                rotationGestureDetector!!.setRtcAngleDegree(0)
            } else {
                val offset = Point((this.mapBuffer!!.x).toInt(), (this.mapBuffer!!.y).toInt())

                rotationGestureDetector!!.onTouchEvent(event, offset)

                step?.invoke()
            }
        } else if (event.pointerCount == 1) {
            isOneFinger = true

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    WoLogger.logError(this, MotionPositionLog(event))
                    this.touchStartX = event.x
                    this.touchStartY = event.y
                }

                MotionEvent.ACTION_MOVE -> {
                    // Dispatchers.Main.immediate runs this block right away on the main thread
                    // delivering the touch event.
                    CoroutineScope(CoroutineName("On Drag") + Dispatchers.Main.immediate).launch {
                        // Only horizontal distance is measured, and in pixels: a touch starting at
                        // x 100 marks a pan once a move reaches x 111. Each qualifying move clears
                        // the selection and snow depth and marks the pan.
                        if (Math.abs(event.x - this@MapView.touchStartX) > 10) {
                            this@MapView.delegate.unselectAll(this@MapView.mapBuffer)
                            this@MapView.disableSnowDepth()
                            this@MapView.messageBar.removeMessage("searchRoute")
                            this@MapView.delegate.isDragging = true
                            this@MapView.isPanning = true
                            WoLogger.logWarning(this, ShowPressLog(event))
                        }
                    }

                }

            }

        }
    }


    private class MotionPositionLog(private val event: MotionEvent) : () -> String {
        override fun invoke(): String {
            return "Ex = ${event.x} Ey = ${event.y}"
        }
    }

    /**
     * Used as step, so the scale bar is shown after each two-finger event.
     */
    private class FixedBufferRefresh(private val mapView: MapView) : () -> Unit {
        override fun invoke() {
            mapView.mapFixedBuffer.showScaleBar()
        }

    }

    /**
     * When the user does a short press ( normal selection) on the object
     */
    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    private class DownLog(private val e: MotionEvent) : () -> String {
        override fun invoke(): String {
            return "onDown: $e"
        }

    }

    /**
     * Flings are consumed without moving the map.
     */
    @Suppress("unused")
    override fun onFling(e: MotionEvent, e1: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return true
    }

    @Suppress("unused")
    override fun onDoubleTap(e: MotionEvent): Boolean {
        WoLogger.logError(this, DoubleTapLog(e))
        return false
    }

    private class DoubleTapLog(private val e: MotionEvent) : () -> String {
        override fun invoke(): String {
            return "onDoubleTap: $e"
        }


    }

    override fun onDoubleTapEvent(e: MotionEvent): Boolean {
        WoLogger.logError(this, DoubleTapEventLog(e))
        return false

    }

    private class DoubleTapEventLog(
        private val e: MotionEvent,
    ) : () -> String {
        override fun invoke(): String {
            return "onDoubleTapEvent: $e"
        }

    }

    private class ShowPressLog(private val e: MotionEvent) : () -> String {
        override fun invoke(): String {
            return "onShowPress: $e"
        }

    }

    /**
     * Clears isPanning on a finger lift unless a pinch zoom is running; returning false leaves the
     * tap to onSingleTapConfirmed.
     */
    override fun onSingleTapUp(e: MotionEvent): Boolean {
        isOneFinger = false
        WoLogger.logError(this, SingleTapUpLog(e))
        if (this.isZooming) {
            return false
        }
        this.isPanning = false
        return false
    }

    class SingleTapUpLog(private val e: MotionEvent) : () -> String {
        override fun invoke(): String {
            return "onSingleTapUp: $e"
        }
    }

    /**
     * The one path by which taps reach onTap.
     */
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        WoLogger.logError(this, SingleTapConfirmedLog(e))
        onTap(e)
        return false
    }

    class SingleTapConfirmedLog(private val e: MotionEvent) : () -> String {
        override fun invoke(): String {
            return "onSingleTapConfirmed: $e"
        }
    }

    /**
     * The message matches the 300 px threshold in onScroll.
     */
    object ScrollRecomputeLog : () -> String {
        override fun invoke(): String {
            return "Recompute because we scrolled more than 300 px"
        }
    }

    object ObsoleteHandledMessage : () -> String {
        override fun invoke(): String {
            return "**** This should no longer be in use as it is handled above"
        }
    }

    class TouchedRouteText(private val line: LineObject) : () -> String {
        override fun invoke(): String {
            return "Touched: ${line.lineType.name} - RouteID: ${line.routeId} - EtappeID: ${line.etappeId}"
        }

    }

    /**
     * Logged by recompute with the centre and the level's map scale.
     */
    public class RecomputeLog(private val pos: PointF, private val level: ZoomLevelDesc?) : () -> String {
        override fun invoke(): String {
            return "Recompute: Set again to true: Pos: $pos, Level: ${level?.mapScale}"
        }

    }

    class TouchedCircleAreaText(private val area: AreaObject) : (() -> String) {
        override fun invoke(): String {
            return "Touched circluar area with id: ${area.areaId}"

        }
    }


    class TouchedRouteDetails(private val line: LineObject) : (() -> String) {
        override fun invoke(): String {
            return "Touched: ${line.lineType.name} - RouteID: ${line.routeId} - EtappeID: ${line.etappeId}"
        }

    }

    object DeprecatedHandledMessage : (() -> String) {
        override fun invoke(): String {
            return "**** This should no longer be in use as it is handled above"
        }

    }

    /**
     * With ignoreUnknownKeys, JSON that has fields the target class lacks decodes instead of
     * throwing.
     */
    private object JsonConfigurer : (JsonBuilder) -> Unit {
        override fun invoke(builder: JsonBuilder) {
            builder.ignoreUnknownKeys = true
        }

    }

    private class VersionInfoErrorLog(private val e: Exception) : () -> String {
        override fun invoke(): String {
            return "failed to get connection for versioninfo JSON file: $e"

        }

    }

    private class VersionInfoFileErrorLog(private val versionInfoPath: String, private val e: Exception) : () -> String {
        override fun invoke(): String {
            return "failed to get connection for versioninfo JSON file on file $versionInfoPath with $e"
        }

    }

    inner class MapViewOwner

}
