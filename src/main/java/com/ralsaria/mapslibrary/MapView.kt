package com.ralsaria.mapslibrary

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import app.data.Track
import app.data.Trackpoint
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonBuilder
import kotlin.math.abs

/**
 * A custom view to render interactive maps. It handles the touch input for panning and zooming.
 */
@SuppressLint("SoonBlockedPrivateApi", "UseCompatLoadingForDrawables", "NewApi")
class MapView : androidx.appcompat.widget.AppCompatImageView, MapGestureListener, MapTouchListener, Logger {

    @Transient
    var mathOffset: Point = Point(0, 0)

    @Transient
    lateinit var delegate : MapDelegate

    @field: Transient
    var mapFixedBuffer = MapFixedBuffer(null)
    var mapBuffer: MapMovingBuffer? = null
    private var lastUpdatePosition: PointF? = null
    private var gestureDetector: GestureDetector? = null
    private var scaleGestureDetector: ScaleGestureDetector? = null
    var rotationGestureDetector: RotationGestureDetector? = null
    var levelScales = arrayOf<String>()

    var touchStartX = 0f
    var touchStartY = 0f
    var rotationStarted = false
    var isTwoFingers = false
    var isOneFinger = false
    var trackToEdit: Track? = null

    var zoomScale: Float = 1.0f
    var currentRotationDegrees = 0

    var objectFilter = MapObjectFilter()
    val areaFilters = mutableMapOf<String, AreaObjectsFilter?>()

    /*
        A flag to handle the scaling that is implemented in here.
     */
    private var isSwipeDetected = false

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
     * A null context throws here, because the superclass needs a non-null one.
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

    lateinit var messageBar: MessageBar

    /**
     * Initializes internal variables & state
     */
    private fun startup() {
        // In the layout editor preview, none of the detectors, the message bar or the view-bound
        // buffer are created, and mapFixedBuffer keeps its null-view instance.
        if (!isInEditMode) {

            messageBar = this.rootView.findViewById(R.id.message_bar)

            gestureDetector = GestureDetector(this.context, this)
            gestureDetector!!.setIsLongpressEnabled(true)
            scaleGestureDetector = ScaleGestureDetector(this.context,
                ScaleListener(this)
            )
            rotationGestureDetector = RotationGestureDetector(
                RotateListener(this)
            )
            isFocusable = true
            isFocusableInTouchMode = true
            setLayerType(LAYER_TYPE_HARDWARE, null)

            mapFixedBuffer = MapFixedBuffer(this)
        }
    }


    private var isZooming = false

    class ScaleListener : ScaleGestureDetector.SimpleOnScaleGestureListener {
        private val mapView: MapView
        private var scaleStartTime = 0L
        private var focusY = 0f
        private var focusX = 0f

        constructor(mapView: MapView) : super() {
            this.mapView = mapView
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Scaling is ignored while a one-finger pan is active, and isPanning is cleared only
            // in onSingleTapUp.
            if (!mapView.isPanning) {
                if (mapView.isWithinCenter(detector)) {
                    // Translation is reset only when the pinch is inside the center area and its
                    // factor differs from 1 by more than scalingThreshold. Smaller pinches keep
                    // the current pan offset.
                    if (abs(detector.scaleFactor - 1) > mapView.scalingThreshold) {
                        mapView.isZooming = true
                        mapView.mapBuffer!!.translationX = 0f
                        mapView.mapBuffer!!.translationY = 0f
                    }
                }
                WoLogger.logDebug(this, OnScaleLog)

                // Ignore scale events right after the gesture started
                if (System.currentTimeMillis() - scaleStartTime < 100L) {
                    // Returning true tells ScaleGestureDetector the event is handled, so the span
                    // change from the first 100 ms is dropped rather than carried into the first
                    // real scale step.
                    return true
                }
                mapView.isSwipeDetected = true
                // The factor is multiplied into the running zoom and then clamped. For example,
                // 3.5 × 1.2 = 4.2 becomes 4, and 0.55 × 0.9 = 0.495 becomes 0.5 (0.6 when mapScale
                // is 1000000).
                mapView.zoomScale *= detector.scaleFactor
                mapView.zoomScale = if (mapView.level.mapScale == 1000000) {
                    mapView.zoomScale.coerceAtMost(4f).coerceAtLeast(0.6f)


                } else {
                    mapView.zoomScale.coerceAtMost(4f).coerceAtLeast(0.5f)
                }

                mapView.mapBuffer?.scaleX = mapView.zoomScale
                mapView.mapBuffer?.scaleY = mapView.zoomScale

                mapView.mapFixedBuffer.refresh()
                mapView.mapBuffer?.invalidate()

                // This passes the factor of this single event, not the accumulated zoomScale.
                mapView.delegate.updateCenter(null, detector.scaleFactor)
            }
            return true
        }

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            if (!mapView.isPanning) {
                WoLogger.logWarning(this, ScaleBeginLog)
                focusX = detector.focusX
                focusY = detector.focusY
                scaleStartTime = System.currentTimeMillis()
            }
            return super.onScaleBegin(detector)
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            // A pinch that ends within 100 ms of its begin is treated as a zoom-out instead of a
            // recompute at the new scale. scaleStartTime is only written in onScaleBegin when not
            // panning.
            if (System.currentTimeMillis() - scaleStartTime < 100L) {
                mapView.zoomOut()
            } else {
                mapView.recompute(caller = "onScaleEnd")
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

    private var isPanning = false
    private fun postSnowDepth(view: MapView, lastDate: String, snowHeightText: String) =
        Handler(Looper.getMainLooper()).post {
            updateSnowDepth(view, lastDate, snowHeightText)
        }


    private fun updateSnowDepth(view: MapView, lastDate: String, snowHeightText: String) {
        // If the snow height message has been removed in the meantime, the overlay is turned off
        // instead of re-adding the message.
        if (view.messageBar.hasMessage("snowHeight")) {
            view.messageBar.updateMessage("snowHeight", lastDate, snowHeightText)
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
        view.mapBuffer?.polygons = polygons
        view.redrawMapBuffer(caller = "draw Overlay snow depth")
        val touchSnowDepth = view.getWeatherTouch(view.centerPos)
        // A null touch result posts nothing. An empty one is shown as "<0.1cm".
        if (touchSnowDepth != null) {
            if (touchSnowDepth.isEmpty()) {
                snowHeightText = "<0.1cm"
            } else {
                snowHeightText = touchSnowDepth.toString()
            }
            // The posted block calls postSnowDepth, which posts again, so the message bar update
            // runs two main-loop turns later.
            Handler(Looper.getMainLooper()).post {
                this@MapView.postSnowDepth(view, lastDate, snowHeightText)
            }
        }
    }

    /**
     * Inserts the given points into the track being edited and refreshes the edit state.
     */
    private suspend fun CoroutineScope.insertTrackPoints(
        routePoints: List<PointF>?,
        view: MapView,
        insertIndex: Int,
        point: PointF,
        previousPoint: PointF
    ) {
        // Without a route, only the tapped point is inserted, with time 0.
        if (routePoints == null) {
            view.trackToEdit?.points?.add(insertIndex, Trackpoint(point = point, time = 0L))
        } else {
            // Route point 0 is skipped, and the rest go in consecutively from insertIndex. For
            // example, insertIndex 5 with 3 route points puts points 1 and 2 at indices 5 and 6.
            for (i in 1 until routePoints.size) {
                view.trackToEdit?.points?.add(
                    insertIndex + i - 1,
                    Trackpoint(point = routePoints[i], time = 0L)
                )
            }
            if (view.trackToEdit?.isConnectedTo(view.trackToEdit!!) == true) {
                // The point just before the insertion is overwritten with previousPoint only when
                // insertIndex is above 2 and that index exists.
                if (insertIndex > 2 && insertIndex - 1 < view.trackToEdit!!.points.size) {
                    view.trackToEdit!!.points[insertIndex - 1].updatePoint(previousPoint)
                }
            }
        }
        // The message bar and delegate calls go through MapViewHolder.mapView, not the view
        // argument.
        MapViewHolder.mapView.messageBar.setVisible("searchRoute", false)
        MapViewHolder.mapView.messageBar.removeMessage("searchRoute")
        if (MapViewHolder.mapView.delegate.shouldRecalculate(true)) {
            MapViewHolder.mapView.delegate.recalculateRoute()
        }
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
     * "drawing" stops measuring and "manualTrack" reports the edited track. Any other action does
     * nothing. "manualTrack" throws if trackToEdit is null.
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

    override fun onMotionEvent(event: MotionEvent) {

        // An active pinch takes precedence, so rotation and pan handling are skipped for its
        // events.
        if (scaleGestureDetector!!.isInProgress) {
            return
        }
        if (this.mapBuffer == null) {
            return
        }
        if (event.pointerCount == 2) {
            isTwoFingers = true
            this.objectFilter.scale = zoomScale.toDouble()
            // The first two-finger event starts the rotation with the map buffer's current
            // position, truncated to whole pixels, as the offset.
            if (!rotationStarted) {
                rotationStarted = true

                val offset = Point((this.mapBuffer!!.x).toInt(), (this.mapBuffer!!.y).toInt())


                rotationGestureDetector!!.onTouchEvent(event, offset)

                step?.invoke()
            } else if (event.action == MotionEvent.ACTION_UP) {
                // This resets rotation state so the next two-finger gesture starts from a first
                // touch, zero offset and zero angle.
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
                    // CoroutineScope without a dispatcher runs this block on Dispatchers.Default,
                    // not on the thread delivering the touch event.
                    CoroutineScope(CoroutineName("On Drag")).launch {
                        // Only horizontal travel over 10 px from the down position starts a pan.
                        // Purely vertical drags never set isPanning or isDragging.
                        if (Math.abs(event.x - this@MapView.touchStartX) > 10) {
                            this@MapView.delegate.unselectAll(this@MapView.mapBuffer)
                            this@MapView.disableSnowDepth()
                            this@MapView.messageBar.setVisible("searchRoute", false)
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

    private class FixedBufferRefresh(private val mapView: MapView) : () -> Unit {
        override fun invoke() {
            mapView.mapFixedBuffer.refresh()
        }

    }

    /**
     * When the user does a short press ( normal selection) on the object
     */
    override fun onDown(e: MotionEvent): Boolean {
        // GestureDetector.onTouchEvent returns this value for the down event, so true reports the
        // start of the gesture as consumed.
        return true
    }

    private class DownLog(private val e: MotionEvent) : () -> String {
        override fun invoke(): String {
            return "onDown: $e"
        }

    }

    @Suppress("unused")
    fun onFling(e: MotionEvent, e1: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return true
    }

    @Suppress("unused")
    fun onDoubleTap(e: MotionEvent): Boolean {
        WoLogger.logError(this, DoubleTapLog(e))
        return false
    }

    private class DoubleTapLog(private val e: MotionEvent) : () -> String {
        override fun invoke(): String {
            return "onDoubleTap: $e"
        }


    }

    fun onDoubleTapEvent(e: MotionEvent): Boolean {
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

    fun onSingleTapUp(e: MotionEvent): Boolean {
        isOneFinger = false
        WoLogger.logError(this, SingleTapUpLog(e))
        // While a zoom is flagged, panning is left set. isOneFinger is cleared on every single
        // tap.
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

    fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        WoLogger.logError(this, SingleTapConfirmedLog(e))
        return false
    }

    class SingleTapConfirmedLog(private val e: MotionEvent) : () -> String {
        override fun invoke(): String {
            return "onSingleTapConfirmed: $e"
        }
    }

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
