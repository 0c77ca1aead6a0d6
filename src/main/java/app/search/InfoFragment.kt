/*
 * Fills the map info sheet with the cursor position, altitude, map level, print scale, tile name
 * and sun position. onCreateView sets the Swiss projection and a lon/lat box before the base view
 * is built. updateInfoView uses that box to pick between dhm altitude with projected coordinates
 * and srtm altitude with formatted position text. After layout, expandSheet opens the bottom sheet
 * with a 70 dp peek height.
 */
package app.search

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.text.HtmlCompat
import app.ui.MapInfoFragment
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.MapBuffer
import com.ralsaria.mapslibrary.MapView
import com.ralsaria.mapslibrary.SunShadow
import com.ralsaria.smma.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlin.math.roundToInt

class InfoFragment : MapInfoFragment() {

    /**
     * requireContext throws when the fragment is not attached; in that case only the peek height
     * is set, on the UI thread, using the activity as the context.
     */
    private fun expandSheet() {
        try {
            mainActivity?.bottomSheetBehavior?.peekHeight = GeoUtils.dpToPx(70f, requireContext()).toInt()
            mainActivity?.bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
        } catch (e: Exception) {
            mainActivity?.runOnUiThread { setPeekHeight() }
        }
    }

    private fun setPeekHeight() {
        mainActivity?.bottomSheetBehavior?.peekHeight = GeoUtils.dpToPx(70f, mainActivity).toInt()
    }

    override fun updateInfoView() {
        // Returns before getString and requireContext can throw on a detached fragment.
        if (!isAdded) return
        val projected = GeoUtils.projectLonLat(center, mapType)
        val lastCoordinateDisplayType = mainActivity.prefs?.getString(requireContext().getString(R.string.lastCoordinateDisplayType), "1")
        var isInSrtmRange = true
        // The bounds are exclusive and set in onCreateView. Inside them, altitude comes from
        // the DHM and the position is shown in projected integer coordinates; outside them,
        // SRTM is used.
        val posText = if (center.x > minLon && center.x < maxLon && center.y > minLat && center.y < maxLat) {
            val alt = dhm.getAltitude(center, true).roundToInt()
            // An altitude of -1000 or below counts as no data and leaves the altitude text out.
            val altText = if (alt > -1000) "(" + alt + " " + getString(R.string.meters_above_sea) + ")" else ""
            projected.x.toInt().toString() + " " + projected.y.toInt().toString() + " " + altText
        } else {
            val alt = srtm.getElevation(center)
            Log.d("SRTM", alt.toString())
            val altText = if (alt > -1000) "(" + alt.roundToInt() + " " + getString(R.string.meters_above_sea) + ")" else ""
            // Becomes false only outside the box when srtm has no data; the info line then shows
            // only the formatted position, and the WGS84 line in the title is dropped.
            isInSrtmRange = alt > -1000
            GeoUtils.formatPosition(center, lastCoordinateDisplayType?:"1") + " " + (center.y.toInt().toString()) + " " + altText
        }
        val text = if (isInSrtmRange) posText else GeoUtils.formatPosition(center, lastCoordinateDisplayType?:"1")
        infoTextView.text = text
        var mapScale = mainActivity.mapView.level.levelString
        // Centimetres on screen per kilometre: 100000 cm in a km divided by the scale. For
        // example, at 1:25000 and zoomScale 1 this gives 4, shown as "1 km = 4.0 cm".
        var zoomScale = 100000f / mainActivity.mapView.level.mapScale * mainActivity.mapView.zoomScale
        // Below a user zoom of 0.9, the level label gets a "2x" prefix and the cm per km value
        // doubles.
        if (mainActivity.mapView.userZoom < 0.9) {
            mapScale = "2x $mapScale"
            zoomScale *= 2f
        }
        // The distance unit grows as the value shrinks, with one decimal each time. A value of
        // 0.05 gives rint(50)/10 = "100 km = 5.0 cm". A value of 0.4 gives "10 km = 4.0 cm".
        // Values of 1 or more are given per km.
        val scaleText: String = if (zoomScale < 0.1) "100 km = " + Math.rint((1000 * zoomScale).toDouble()).toFloat() / 10 + " cm" else if (zoomScale < 1) "10 km = " + Math.rint((100 * zoomScale).toDouble()).toFloat() / 10 + " cm" else "1 km = " + Math.rint((zoomScale * 10).toDouble()).toFloat() / 10 + " cm"
        val levelText = (getString(R.string.maplevel)
                + "<b> " + mapScale + " (" + (mainActivity.mapView.zoomScale * 100).toInt() + "%) " + scaleText + "</b>")
        if (extraInfo.length > 1) infoTextViewTitle.text = extraInfo
        // A tile name is looked up only on "CH_Landeskarte25000", or on "CH_Landeskarte" at scales
        // 25000 and 50000. Otherwise it is empty and the download line is left blank.
        val cursorLine = if (mainActivity.mapLayerName == "CH_Landeskarte25000" || (mainActivity.mapLayerName == "CH_Landeskarte" && (mainActivity.mapView.level.mapScale == 25000 || mainActivity.mapView.level.mapScale == 50000))) mainActivity.getOrCreateTileDownloader().getNameAt(center) else ""
        val downloadTimeText: String = (if (cursorLine.length > 1) ((getString(R.string.downloadprogress) + " <b>" + cursorLine + "</b>")) else "")
        var computedSunPositionText = ""
        val mapBufferLocal: MapBuffer? = mainActivity.mapView.mapBuffer
        // A computeSunDate of 0 skips the sun line. The sun position is taken at the map view's
        // center, not at this sheet's center.
        if (mapBufferLocal != null && mapBufferLocal.computeSunDate != 0L) {
            val sunPosition = SunShadow.computeSunPosition(SunShadow.dateFromMillis(mapBufferLocal.computeSunDate), mainActivity.mapView.center)
            val azimuth = sunPosition.first
            val elevation = sunPosition.second
            computedSunPositionText = getString(R.string.sun) + " " + getString(R.string.az) + " " + azimuth + "° " + getString(
                R.string.alt
            ) + " " + elevation + "°"
        }
        var htmlText = if (isInSrtmRange)
            "WGS84 <b>" + GeoUtils.formatPosition(center, lastCoordinateDisplayType?:"1") + "</b><br/>" else ""
        htmlText += levelText + "<br/>"
        htmlText += downloadTimeText + "<br/>"
        htmlText += if (computedSunPositionText.length > 1) computedSunPositionText else ""
        // Flag 0 is the legacy mode; it turns the <b> and <br/> tags into styled text for the
        // title.
        val html = HtmlCompat.fromHtml(htmlText, 0)
        titleTextView.text = html
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The projection and bounds are assigned before the base view is created; updateInfoView
        // projects center with this mapType and tests it against these bounds.
        mapType = MapView.Projection.SWISS
        minLon = 5.77
        maxLon = 10.8
        minLat = 45.7
        maxLat = 47.82
        val myFView = super.onCreateView(inflater, container, savedInstanceState)
        return myFView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Posting defers expandSheet until the view is attached and laid out.
        view.post { expandSheet() }
    }

}
