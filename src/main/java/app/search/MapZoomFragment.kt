/*
 * Shows a zoomable map image and keeps a crosshair over the point matching
 * mainActivity.mapView.center, converting linearly between image pixels and coordinates bounded by
 * minX..maxX across and maxY..minY from top to bottom. onCreateView picks the image and bounds,
 * then hooks touches and a pre-draw listener. onViewCreated locks the bottom sheet open and
 * schedules a one-time fit after layout. A single tap recentres mapView on the tapped point and
 * hides the sheet, while drags and later draws reposition the crosshair from the current image
 * matrix.
 */
package app.search

import android.graphics.Matrix
import android.graphics.PointF
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.logWarning
import com.ralsaria.smma.MainActivity
import com.ralsaria.smma.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.jsibbold.zoomage.ZoomageView

class MapZoomFragment : Fragment() {

    private lateinit var mainActivity: MainActivity
    private lateinit var zoomImage:ZoomageView
    private lateinit var crosshairImageView: ImageView
    private lateinit var mainView:View
    /**
     * These defaults equal the second branch of updateLevelImage, which overwrites all four before
     * any conversion reads them.
     */
    private var minX:Float = 5.85f
    private var maxX:Float = 10.65f
    private var minY:Float = 45.76f
    private var maxY:Float = 47.88f

    /**
     * Because onSingleTapUp returns true, gestureDetector.onTouchEvent reports true on the lifting
     * event of a tap, and onImageTouch treats that as a tap. onDoubleTapEvent returning false
     * keeps the second tap of a double tap from reporting true.
     */
    private class ZoomGestureListener(): GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            return true
        }
        override fun onDoubleTapEvent(e: MotionEvent): Boolean {
            return false
        }
    }

    private val gestureListener: GestureDetector.OnGestureListener = ZoomGestureListener()

    // Set on the first touch; from then on the crosshair follows the image matrix before each draw.
    private var followImageMatrix = false
    private val followImageMatrixListener = ViewTreeObserver.OnPreDrawListener {
        if (followImageMatrix) moveCrosshair()
        true
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        mainActivity = activity as MainActivity
        mainView = inflater.inflate(R.layout.fragment_map_zoom, container, false)
        zoomImage = mainView.findViewById(R.id.zoomImageView)

        val gestureDetector = GestureDetector(this.context, gestureListener)
        crosshairImageView = mainView.findViewById<ImageView>(R.id.crosshairImageView)

        // Runs before touches and the layout fit are hooked, because both conversions read the
        // drawable and bounds it sets.
        updateLevelImage()

        this.zoomImage.setOnTouchListener { view, event ->
            return@setOnTouchListener onImageTouch(gestureDetector, this, view, event)
        }

        followImageMatrix = false
        zoomImage.viewTreeObserver.addOnPreDrawListener(followImageMatrixListener)

        return mainView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view is detached by now, so the listener is removed from the window's observer.
        mainActivity.window.decorView.viewTreeObserver.removeOnPreDrawListener(followImageMatrixListener)
        mainActivity.bottomSheetBehavior.setDraggable(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Dragging stays off while the fragment is shown, so drags on the image are not taken by
        // the sheet; onDestroyView turns it back on.
        mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        mainActivity.bottomSheetBehavior.setDraggable(false)

        scheduleInitialFit()
    }

    private fun scheduleInitialFit() {
        val treeObserver = view?.viewTreeObserver ?: return
        treeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing itself first means the fit runs only for the first layout pass.
                view?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                val drawable = zoomImage.drawable
                val intrinsicWidth = drawable.intrinsicWidth.toFloat()
                val intrinsicHeight = drawable.intrinsicHeight.toFloat()

                val viewWidth = zoomImage.width.toFloat()
                val viewHeight = zoomImage.height.toFloat()

                // The smaller ratio fits the whole drawable inside the view. For example, a
                // 1080x1500 view and a 2000x1000 image give 0.54 and 1.5, so 0.54 is passed in
                // place of the matrix scale.
                val scaleX = viewWidth / intrinsicWidth
                val scaleY = viewHeight / intrinsicHeight
                val minScale = minOf(scaleX, scaleY)

                moveCrosshair(minScale)
            }
        })
    }

    private fun onImageTouch(gestureDetector: GestureDetector, mapZoomFragment: MapZoomFragment, view: View, event: MotionEvent): Boolean {
        var isSingleTap = gestureDetector.onTouchEvent(event)
        val values = FloatArray(9) // 3x3 matrix
        mapZoomFragment.zoomImage.getImageMatrix().getValues(values)
        val translateX = values[Matrix.MTRANS_X]
        val translateY = values[Matrix.MTRANS_Y]
        val scale = values[Matrix.MSCALE_X]

        if (isSingleTap) {
            logWarning { "SingleTap! ${event.x} ${event.y}"}

            val imgWidth = mapZoomFragment.zoomImage.drawable.intrinsicWidth
            val imgHeight = mapZoomFragment.zoomImage.drawable.intrinsicHeight

            logWarning { "TX: $translateX ; TY: $translateY ; ImageWidth: $imgWidth ; ImageHeight: $imgHeight ; Scale: $scale"}

            // Undoes the image matrix. With translateX 100, scale 2 and event.x 300, xInImage is
            // 100, and on a 400-pixel-wide image percX is 0.25.
            val xInImage = (event.x - translateX) / scale
            val yInImage = (event.y - translateY) / scale

            logWarning { "X in Image: $xInImage - Y in IMage: $yInImage" }

            val percX = xInImage / imgWidth
            val percY = yInImage / imgHeight

            logWarning { "percX: $percX - percY: $percY" }

            // Latitude counts down from maxY because image rows grow downwards. With the default
            // bounds, percX 0.25 gives 5.85 + 0.25 * 4.8 = 7.05, and percY 0.5 gives 47.88 - 0.5 *
            // 2.12 = 46.82.
            val longitude = mapZoomFragment.minX + percX * (mapZoomFragment.maxX - mapZoomFragment.minX)
            val latitude = mapZoomFragment.maxY - percY * (mapZoomFragment.maxY - mapZoomFragment.minY)

            mapZoomFragment.mainActivity.mapView.hideAllButMaps = false
            mapZoomFragment.mainActivity.mapView.center = PointF(longitude, latitude)

            //Hide fragment and go back to map view
            mapZoomFragment.mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        }

        // Any touch enables the pre-draw listener, and ACTION_MOVE also moves the crosshair at
        // once. Returning false leaves the event to the ZoomageView's own handling, so zooming and
        // panning still work.
        mapZoomFragment.followImageMatrix = true
        if(event.action == MotionEvent.ACTION_MOVE) {
            mapZoomFragment.moveCrosshair()
        }

        return false
    }

    private fun updateLevelImage() {
        //TODO: finire questa parte per allineare l'immagine con il punto interessato anche sugli altri livelli
        if(mainActivity.mapView.level.layerSE.y < 0) {
            zoomImage.setImageResource(R.drawable.level_map)
            zoomImage.setScaleRange(1.0f, 3.0F)
            minX = -10.8F
            maxX = 43.3F
            minY = 36.0F
            maxY = 61.0F
        } else {
            zoomImage.setImageResource(R.drawable.italy_map)
            zoomImage.setScaleRange(1.0f, 8.0F)
            minX = 5.85F
            maxX = 10.65F
            minY = 45.76F
            maxY = 47.88F
        }
    }

    /**
     * Reverses the tap conversion. For example, percX 0.25 on a 400-pixel image at scale 2 with
     * translateX 100 gives 300. Half of 25dp is then subtracted on both axes, so a 25dp-square
     * view is centred on the point.
     */
    fun moveCrosshair(optScale: Float? = null) {
        val values = FloatArray(9) // 3x3 matrix
        zoomImage.getImageMatrix().getValues(values)
        val translateX = values[Matrix.MTRANS_X]
        val translateY = values[Matrix.MTRANS_Y]
        val scale = optScale ?: values[Matrix.MSCALE_X]

        val x:Float = mainActivity.mapView.center.x
        val y:Float = mainActivity.mapView.center.y
        var markerHalfWidth:Int = (GeoUtils.dpToPx(25.0F, mainActivity) /2).toInt()

        val imgWidth = zoomImage.drawable.intrinsicWidth
        val imgHeight = zoomImage.drawable.intrinsicHeight

        val scaledW = imgWidth*scale
        val scaledH = imgHeight*scale

        var percX = (x-minX)/(maxX-minX)
        var percY = (maxY-y)/(maxY-minY)

        var posX = scaledW*percX + translateX - markerHalfWidth
        var posY = scaledH*percY + translateY - markerHalfWidth

        crosshairImageView.setX(posX)
        crosshairImageView.setY(posY)
    }

}
