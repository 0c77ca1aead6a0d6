/*
 * Gathers the map library's geometry, formatting and Android helpers in one singleton. Coordinates
 * come in as PointF with x as longitude and y as latitude. A latitude above 90 marks the first
 * point of a new polygon ring and is stored shifted up by 180. Projection code goes from
 * lonLatToTile and projectLonLat to wgsToUtm or wgsToSwiss, and back from tileToLonLat and toWgs84
 * through unprojectZone to fromTransverseMercator or swissToWgs. The two transverse Mercator
 * functions share four ellipsoid fields that whichever runs first fills. Track helpers build on
 * distanceMeters, pointLineDistance and pointInPolygon for length, simplification, area and forest
 * hit tests.
 */
package com.ralsaria.mapslibrary

import android.app.Activity
import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.location.Location
import android.os.Build
import android.util.TypedValue
import android.view.ViewGroup
import android.view.WindowInsets

import androidx.appcompat.widget.AppCompatTextView

import com.ralsaria.mapslibrary.MapView.Projection

import app.data.Track
import app.data.Trackpoint

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

object GeoUtils {

    /**
     * Constructor order is minLon, minLat, maxLon, maxLat, which differs from the
     * west/south/east/north order some callers may expect, so build it with named arguments when
     * in doubt.
     */
    data class Bounds(val minLon: Float, val minLat: Float, val maxLon: Float, val maxLat: Float)

    /**
     * All four values stay 0 until the first call to wgsToUtm or fromTransverseMercator; a zero
     * eccentricity is the signal to compute them, and both functions rely on them afterwards.
     */
    private var eccentricity = 0f               // Eccentricity of the ellipsoid
    private var eccentricityPow4 = 0f
    private var eccentricityPow6 = 0f
    private var secondEccentricitySquared = 0f  // Second eccentricity squared of the ellipsoid


    // === Compute bounding box in WGS84 for a track ===

    private fun boundsOfTrack(track: Track): Bounds {

        // Starts from the opposite extremes so the first point replaces every value; a track with
        // no points returns inverted bounds (minLon 180, maxLon -180) rather than failing.
        var minLon = 180f
        var maxLon = -180f
        var minLat = 90f
        var maxLat = -90f
        for (p in track.trackPoints) {
            if (p.coor.x < minLon) minLon = p.coor.x
            if (p.coor.x > maxLon) maxLon = p.coor.x
            if (p.coor.y < minLat) minLat = p.coor.y
            if (p.coor.y > maxLat) maxLat = p.coor.y
        }
        return Bounds(minLon, minLat, maxLon, maxLat)
    }

    /**
     * Pads single-character results only, so 7 gives "07" while 12 and -5 come back unchanged.
     */
    private fun padTwoDigits(v: Int): String = v.toString().let { if (it.length == 1) "0$it" else it }

    /**
     * Returns false when no "ch_ways.db" object list is loaded; otherwise asks that list for a
     * link of type 1 or 6 within 0.0002 coordinate units of the point.
     */
    private fun isOnRoadWay(p: PointF, mapView: MapView): Boolean {
        val roadList = mapView.mapObjectsList["ch_ways.db"] as MapObjectList?
        return roadList?.findCloseLink(p, " and type in(1,6)", 0.0002f) != null
    }

    // === Format an amount of kilobytes with a unit ===

    fun formatBytes(b: Int): String {
        // Input is in kilobytes. Below 10 of a unit one decimal is shown: 1500 gives mb 1, then
        // 1500 / 100 = 15, then 1.5, so "1.5 MB"; 5000 gives "5.0 MB"; from 10 MB on the whole
        // number of 1024-steps is shown.
        if (b < 1000) return "$b kB"
        val mb = b / 1024; if (mb < 1000) return if (mb < 10) "${(b / 100 / 10.0).toFloat()} MB" else "$mb MB"
        val gb = mb / 1024; if (gb < 1000) return if (gb < 10) "${(mb / 100 / 10.0).toFloat()} GB" else "$gb GB"
        val tb = gb / 1024; return if (tb < 10) "${(gb / 100 / 10.0).toFloat()} TB" else "$tb TB"
    }

    // === Format a position in different styles ===

    private fun formatDegrees(degrees: Float, format: String): String {

        // Converts degrees to arc seconds (degrees × 3600) and drops the sign, because
        // formatPosition appends N/S or E/W instead.
        var angle = degrees.toDouble() / 100.0 * 36.0 * 10000.0
        if (angle < 0.0) angle = -angle
        return when (format) {
            "0" -> {
                // The output is degrees plus decimal minutes. For example 47.5 gives 171000 s,
                // which prints as "47° 30.000'".
                val wholeDegrees = (angle / 3600.0).toInt()
                val seconds = angle - wholeDegrees * 3600.0
                "%d° %02.3f'".format(wholeDegrees, seconds / 60)
                }
            "1" -> {
                "%6f°".format(angle / 3600.0)
                }
            "2" -> {
                // Splits the seconds into whole degrees, whole minutes and remaining seconds: 47.5
                // gives 47°, 30' and 0.00''. Any mode other than "0", "1" or "2" yields "?".
                val degrees = (angle / 3600.0).toInt()
                val seconds = angle - degrees * 3600.0
                val minutes = (seconds / 60.0).toInt()
                "%d° %02d' %2.2f''".format( degrees, minutes, seconds - minutes * 60.0)
                }
            else -> "?"
            }
        }

    /**
     * Latitude is printed first even though the point stores longitude in x; the hemisphere letter
     * comes from the sign, with zero counted as N or E.
     */
    fun formatPosition(point: PointF, mode: String): String {

        var latStr = formatDegrees(point.y, mode)
        latStr += (if (point.y < 0) " S" else " N")

        var lonStr = formatDegrees(point.x, mode)
        lonStr += (if (point.x < 0) " W" else " E")

        return latStr + "  " + lonStr
        }

    // === Functions formatting dates ===

    fun formatDate(date: Date): String {
        // Uses the device locale, so month abbreviations follow the user's language; a new
        // formatter is built on every call.
        val simpleDateFormat: SimpleDateFormat = SimpleDateFormat("d. MMM yyyy", Locale.getDefault())
        val dateString = simpleDateFormat.format(date)

        return dateString
    }
    /**
     * Same pattern as formatDate with a 24-hour time appended.
     */
    fun formatDateTime(date: Date): String {
        val simpleDateFormat: SimpleDateFormat = SimpleDateFormat("d. MMM yyyy HH:mm", Locale.getDefault())
        val dateString = simpleDateFormat.format(date)

        return dateString
    }

    // === Formats the time shifted by some minutes ===

    fun formatTimeWithOffset(date: Date, minutesOffset: Int): String {
        // Calendar carries the shift across midnight, so 23:50 with +20 prints "00:10", and
        // negative offsets move backwards.
        val cal = Calendar.getInstance()
        cal.time = date
        cal.add(Calendar.MINUTE, minutesOffset)

        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        return sdf.format(cal.time)
    }


    // ===  Returns whether the current application theme is a dark one ===

    fun isDarkTheme(context: Context): Boolean {
        // Any missing piece in the resources chain makes mode null, which compares unequal and
        // yields false.
        val mode = context.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)
        return mode == Configuration.UI_MODE_NIGHT_YES
    }


    // === Returns whether a point lies in a forest area, null if there is no forest data ===

    fun hitTestPolygons(coor: PointF, mapObjects: List<MapObjectList>): Boolean? {

        // Counts areas in eligible lists only, so the final null means no eligible forest data
        // rather than a miss.
        var count = 0

        for (list in mapObjects) {

            // Lists that are not forest, hidden, outside their own bounds or being rebuilt are
            // skipped entirely and do not contribute to the count.
            if (!list.isForest || !list.showObjects || !list.bounds.contains(coor.x, coor.y) || list.isUpdating)
                continue

            count += list.areas.size

            for (i in 0 until list.areas.size) {
                // The range was fixed at the loop start, so this check keeps indexing inside the
                // list if it has shrunk meanwhile; areas with fewer than three points cannot
                // enclose anything and are passed over.
                if (i < list.areas.size) {
                    val area = list.areas[i] as AreaObject
                    if ((area.coors.size > 2) && pointInPolygon(area.coors, coor, area.bounds)) {
                        return true
                    }
                }
            }
        }
        // Eligible areas that all miss give false.
        return if (count == 0) null else false
    }


    // === Checks for steep slopes beside the direction to the next point ===

    fun computeRepelOffset(c: PointF, cnext: PointF, searchMeters: Float = 10f, treeHeight: Float = 25f, mapView: MapView): Float {

        // Returns 0 whenever an altitude is missing, which the tile cache reports as zero or less.
        val demTiles = DhmTileCache
        val alt = demTiles.getAltitude(c, true)
        if (alt <= 0f) return 0f  // no elevation info

        // Direction from c to the next point

        val dx = cnext.x - c.x
        // The y difference is negated here and the offset below swaps the components, so the
        // neighbour offset comes out perpendicular to the direction from c to cnext.
        val dy = -(cnext.y - c.y)
        val dist = sqrt((dy * dy + dx * dx).toDouble()).toFloat()
        if (dist == 0f) return 0f

        // Compute left and right neighbours

        val factor = (searchMeters * 0.00001f) / dist
        // The offset has length searchMeters × 0.00001 in coordinate units whatever the distance
        // to cnext, because factor divides by that distance.
        val dx2 = dy * factor
        val dy2 = dx * factor

        val left  = PointF(c.x + dx2, c.y + dy2)
        val right = PointF(c.x - dx2, c.y - dy2)

        // Compare the altitudes of both neighbours

        val leftAlt = demTiles.getAltitude(left, true); if (leftAlt <= 0f) return 0f
        // The left side is tested first; a drop of more than treeHeight returns the negative
        // leftAlt - alt, e.g. alt 500, leftAlt 470 and treeHeight 25 give -30. A point near a
        // listed road way returns 0 instead.
        if (alt - leftAlt > treeHeight)
            return if (isOnRoadWay(c, mapView)) 0f else leftAlt - alt

        val rightAlt = demTiles.getAltitude(right, true); if (rightAlt <= 0f) return 0f
        // Reached only when the left side is not steep; a drop on the right returns the positive
        // alt - rightAlt, so the sign tells which side falls away.
        if (alt - rightAlt > treeHeight)
            return if (isOnRoadWay(c, mapView)) 0f else alt - rightAlt

        return 0f  // slopes are not steep
        }


    /**
     * Divides every result of estimateDuration; it is public and shared, so changing it affects
     * all later estimates.
     */
    var scaleFactor = 1.0

    /**
     * Entry i multiplies raw_d0 to the power i in estimateDuration.
     */
    private val seriesCoefficients = doubleArrayOf(
        1.4271000e+01,   // x^0
        3.6992000e+00,   // x^1
        2.5922000e+00,   // x^2
        -1.4384000e+00,   // x^3
        3.2105000e-01,   // x^4
        8.1542000e-01,   // x^5
        -9.0261000e-02,   // x^6
        -2.0757000e-01,   // x^7
        1.0192000e-02,   // x^8
        2.8588000e-02,   // x^9
        -5.7466000e-04,   // x^10
        -2.1842000e-03,   // x^11
        1.5176000e-05,   // x^12
        8.6894000e-05,   // x^13
        -1.3584000e-07,   // x^14
        -1.4026000e-06    // x^15
        )

    /**
     * Zero or negative distance returns 0. raw_d0 grows with bonusFactor - speedFactor and shrinks
     * with km: km 10 and equal factors give raw_d0 0.
     */
    fun estimateDuration(km: Float, speedFactor: Float, bonusFactor: Float): Double {

        if (km <= 0.0) return 0.0
        var raw_d = 0.0
        var raw_d0 = (bonusFactor - speedFactor) * 10.0 / km

        // Inside the open interval -2.5 to 2.5 the 16-term polynomial is used; with raw_d0 0 only
        // the first term remains, so raw_d is 14.271.
        if ((raw_d0 > -2.5) && (raw_d0 < +2.5)) {

            for (i in 0..15) {
                raw_d += seriesCoefficients[i] * raw_d0.pow(i)
            }
        }
        else

            if (raw_d0 > 0.0) raw_d = (17 * raw_d0) else raw_d = (-9 * raw_d0)

        // The result is in minutes by name: km 10 and raw_d 14.271 give 10 × 60 × 14.271 / 1000 ≈
        // 8.56, then divided by scaleFactor. Outside the interval a straight line is used instead,
        // e.g. raw_d0 3 gives raw_d 51.
        var durationMinutes = km * 60.0 * raw_d/1000.0

        return durationMinutes/scaleFactor
    }


    // === Formats epoch seconds as a date ===

    fun formatEpochDate(epochSeconds: Double, includeTime: Boolean): String {

        // Zero is treated as no date and gives an empty string; fractions below a millisecond are
        // truncated by toLong.
        if (epochSeconds == 0.0) return ""

        // LLLL is the stand-alone full month name, and 'um' is a literal word placed before the
        // time.
        val pattern = if (includeTime) "d. LLLL yyyy 'um' HH:mm" else "d. LLL yyyy"
        val dateStr = SimpleDateFormat(pattern, Locale.getDefault()).format(Date((epochSeconds*1000).toLong()) )

        return dateStr
    }

    // === Computes a bounding Bounds that contain tracks ===

    private fun boundsOfTracks(tracks: List<Track>): Bounds {

        // Unions the per-track boxes; an empty list or only empty tracks leave the inverted start
        // values.
        var minLon = 180f
        var maxLon = -180f
        var minLat = 90f
        var maxLat = -90f

        for (track in tracks) {
            val bounds: Bounds = boundsOfTrack(track)
            if (bounds.minLon < minLon) minLon = bounds.minLon
            if (bounds.maxLon > maxLon) maxLon = bounds.maxLon
            if (bounds.minLat < minLat) minLat = bounds.minLat
            if (bounds.maxLat > maxLat) maxLat = bounds.maxLat
            }
        val bounds = Bounds(minLon, minLat, maxLon, maxLat)

        return bounds
    }

    // === Centers and zooms the map onto the tracks ===

    fun zoomToTracks(track: List<Track>, mapActivity: MapActivity, fitSquare: Boolean = false) {

        // The list must not be empty, since the single-track path reads track[0].
        val bounds = if (track.size > 1) boundsOfTracks(track) else boundsOfTrack(track[0])
        val center = PointF((bounds.minLon + bounds.maxLon) / 2f, (bounds.minLat + bounds.maxLat) / 2f)

        val heightPixels = Resources.getSystem().displayMetrics.heightPixels
        val widthPixels = Resources.getSystem().displayMetrics.widthPixels
        // The margin is 10% of the shorter screen side: a 1080 × 2400 screen gives min(240, 108) =
        // 108 pixels.
        val margin = min((heightPixels * 0.1).toInt(), (widthPixels * 0.1).toInt())

        mapActivity.mapView.center = center
        // Applies the zoom-in scale six times, re-reading the level on each call, so the search
        // below starts from a close view and only ever zooms out.
        for (i in 0 until 6) {
            mapActivity.mapView.setScaleOfMap(mapActivity.mapView.level.mapScaleIn)
        }
        mapActivity.mapView.zoomScale = 1f
        mapActivity.mapView.zoomScale0 = 1f

        // Zoom out until the bounds fit on the screen

        val minSize = min(widthPixels, heightPixels)
        var boundsWidth = 1f
        var boundsHeight = 1f
        for (i in 0 until 20) {
            val topLeft = mapActivity.mapView.lonLatToPixels(PointF(bounds.minLon, bounds.maxLat))
            val bottomRight = mapActivity.mapView.lonLatToPixels(PointF(bounds.maxLon, bounds.minLat))
            boundsWidth = bottomRight.x - topLeft.x
            boundsHeight = bottomRight.y - topLeft.y
            // Compares the projected box, enlarged by 5%, with the screen minus the margin. In
            // square mode the larger side must fit the shorter screen side: on 1080 × 2400 that is
            // 1080 - 108 = 972 pixels. After 20 steps the loop stops even if nothing fits.
            val fits = if (fitSquare) max(boundsWidth, boundsHeight) * 1.05 < minSize - margin
                       else boundsWidth * 1.05 < widthPixels - margin && boundsHeight * 1.05 < heightPixels - margin
            if (fits) break
            mapActivity.mapView.setScaleOfMap(mapActivity.mapView.level.mapScaleOut)
        }
        if (fitSquare) {
            // zoomScale then stretches the map within the chosen level so the box fills the free
            // space exactly.
            mapActivity.mapView.zoomScale = (minSize - margin) / max(boundsWidth, boundsHeight)
        } else {
            mapActivity.mapView.zoomScale = min((widthPixels - margin) / boundsWidth, (heightPixels - margin) / boundsHeight)
        }
        // Caps the stretch at 1.9, and zoomScale0 is kept equal so both start from the same value.
        if (mapActivity.mapView.zoomScale > 1.9) mapActivity.mapView.zoomScale = 1.9f
        mapActivity.mapView.zoomScale0 = mapActivity.mapView.zoomScale

        // Stores the centre and scale so the view is restored on the next start; apply writes
        // asynchronously.
        val editor = mapActivity.mapView.sharedPref.edit()
        editor.putFloat("lat", center.x)
        editor.putFloat("lon", center.y)
        editor.putInt("mapScale", mapActivity.mapView.level.mapScale)
        editor.apply()
        mapActivity.mapView.redrawMapBuffer(null, mapActivity.mapView.level, reason = "zoom track")

        // Only a single track is downloaded for offline use, and only on Wi-Fi.
        if (track.size == 1 && DownloadManager.getNetworkType(mapActivity) == DownloadManager.NetworkType.WIFI) {
            OfflineTileDownloader(mapActivity.mapView).downloadTrack(track[0])
        }
    }

    // === Locator encoder and decoder ===

    private val alphabetIndex = mapOf(
        "2" to 0, "3" to 1, "4" to 2, "5" to 3, "6" to 4, "7" to 5, "8" to 6, "9" to 7,
        "C" to 8, "F" to 9, "G" to 10, "H" to 11, "J" to 12, "M" to 13, "P" to 14,
        "Q" to 15, "R" to 16, "V" to 17, "W" to 18, "X" to 19
    )
    /**
     * alphabet and alphabetIndex map the same 20 symbols in both directions, and a symbol's value
     * is its position, so both tables must change together.
     */
    private val alphabet = arrayOf("2", "3", "4", "5", "6", "7", "8", "9", "C", "F", "G", "H", "J", "M", "P", "Q", "R", "V", "W", "X")


    /**
     * Returns 11 characters: one pair for coarse cells, four refining pairs, and a "+" after the
     * third refining pair, which puts it at index 8 as decodeLocator requires.
     */
    fun encodeLocator(coor: PointF): String {

        // Latitude falls into 9 bands of 20° and longitude into 18 bands of 20°: latitude 47.5
        // gives (137.5 / 180 × 9) = 6.875, so band 6 ("8") spanning 30 to 50.
        val latIndex = ((coor.y - -90f) / 180f * 9).toInt()
        val lonIndex = ((coor.x - -180f) / 360f * 18).toInt()
        var locator = "" + alphabet[latIndex] + alphabet[lonIndex]

        val latStep0 = 180f / 9
        var south = latIndex * latStep0 + -90f
        var north = latStep0 + south
        val lonStep0 = 360f / 18
        var west = lonIndex * lonStep0 + -180f
        var east = lonStep0 + west

        // Each round splits the current cell 20 × 20: with south 30 and north 50, latitude 47.5
        // gives (17.5 / 20 × 20) = 17, so "V", and the cell narrows to 1° high.
        for (i in 0 until 4) {
            val latRange = north - south
            val latDigit = ((coor.y - south) / latRange * 20).toInt()
            val lonRange = east - west
            val lonDigit = ((coor.x - west) / lonRange * 20).toInt()
            locator = locator + alphabet[latDigit] + alphabet[lonDigit]
            // Placed after the pair from round 2, which is the eighth symbol.
            if (i == 2) locator += "+"

            val latStep = latRange / 20
            south += latDigit * latStep
            north = latStep + south
            val lonStep = lonRange / 20
            west += lonDigit * lonStep
            east = lonStep + west
        }
        return locator
    }

    /**
     * The result is (longitude, latitude, length) of the centre of the final cell, or null for an
     * invalid code. Without a template, length is 8.
     */
    fun decodeLocator(code: String, template: String): Triple<Float, Float, Int>? {

        var Locator = code.uppercase()

        var length = 8
        if (template != "") {

            // complete a shortened code from the template

            length = code.indexOf("+")
            // With a template, the "+" position in the short code sets how many leading template
            // symbols are kept: it must be 2, 4, 6 or 8, so a code lacking "+" gives -1 and is
            // rejected.
            if (!(length == 2 || length == 4 || length == 6 || length == 8)) return null
            // Overwrites the template from position 8 - length onward: code "CX+4R" (length 2)
            // written into "8FVC9G8F+6X" from position 6 gives "8FVC9GCX+4R". Copying stops at the
            // template's end.
            var pos = 8 - length
            var repaired = template

            for (i in 0..Locator.length - 1) {
                repaired = repaired.substring(0, pos) + Locator[i] + repaired.substring(pos + 1, repaired.length)
                pos++
                if (pos >= repaired.length) break
            }
            Locator = repaired
            }

        // decode locator

        if ((Locator.length < 10) || Locator[8].toString() != "+") return null

        var south = -90.0f
        var north = +90.0f
        var west  = -180.0f
        var east  = +180.0f

        var i1 = 0
        // Index 8 holds the "+", so it is skipped; a NUL, '0' or space ends decoding early and
        // leaves a coarser cell.
        while (i1 < Locator.length) {
            if (i1 == 8) i1++
            if (Locator[i1] == 0.toChar() || Locator[i1] == '0' || Locator[i1] == ' ') {
                break
            }
            val digit1Index = alphabetIndex[Locator[i1].toString()]
            val digit2Index = if (i1+1 < Locator.length) alphabetIndex[Locator[i1+1].toString()] else null
            // The first pair narrows latitude to 9 bands and longitude to 18, matching
            // encodeLocator; any unknown symbol returns null.
            if (i1 == 0) {
                if (digit1Index == null || digit2Index == null) return null
                var latStep = (north - south) / 9
                south += digit1Index * latStep
                north = south + latStep
                var lonStep = (east- west) / 18
                west = west + digit2Index * lonStep
                east = west + lonStep
            } else {
                // Pairs starting at 2, 4, 6 and 9 each refine the cell 20 × 20.
                if (i1 <= 10) {
                    if (digit1Index == null || digit2Index == null) return null
                    var latStep = (north - south) / 20
                    south += digit1Index * latStep
                    north = south + latStep
                    var lonStep = (east - west) / 20
                    west = west + digit2Index * lonStep
                    east = west + lonStep
                } else {
                    // After index 10 each single symbol picks one of 20 cells in a 5-row by
                    // 4-column grid: value 13 gives row 13 / 4 = 3 and column 13 % 4 = 1.
                    if (digit1Index == null) return null
                    var latStep = (north - south) / 5
                    var lonStep = (east - west) / 4
                    south += (digit1Index / 4) * latStep
                    north = south + latStep
                    west = west + lonStep * (digit1Index % 4)
                    east = west + lonStep
                    // Combined with the += 2 below this advances one position per symbol.
                    i1--  // single character per step from here on
                }
            }
            i1 += 2
            }

        // Returns the cell centre rather than a corner, so decoding an encoded point returns a
        // nearby point, not the same one.
        return Triple((west + east) / 2.0f, (south + north) / 2.0f, length)
        }


    // === Determines bounds for a given list of points ===

    fun boundsOfPoints(poly: List<PointF>): Bounds {

        // Latitudes above 90 are ring-start markers and are shifted back by 180 before comparison
        // so they do not inflate maxLat.
        var minLon = 180f
        var maxLon = -180f
        var minLat = 90f
        var maxLat = -90f

        for (coor in poly) {
            if (coor.x < minLon) minLon = coor.x; if (coor.x > maxLon) maxLon = coor.x
            val lat = if (coor.y > 90) coor.y - 180 else coor.y
            if (lat < minLat) minLat = lat; if (lat > maxLat) maxLat = lat
            }
        val bounds = Bounds(minLon, minLat, maxLon, maxLat)

        return bounds
    }

    // === Point in polygon test, latitudes above 90 start a new ring ===

    fun pointInPolygon(poly: List<PointF>, lonLat: PointF, bounds: Bounds? = null): Boolean {

        // The optional bounds give a quick rejection before the edge loop; callers usually pass
        // bounds built by boundsOfPoints.
        if (bounds != null && (lonLat.x < bounds.minLon || lonLat.x > bounds.maxLon || lonLat.y < bounds.minLat || lonLat.y > bounds.maxLat))
            return false

        // Each index whose latitude is above 90 starts a new ring; index 0 always starts the first
        // ring and the list size ends the last one.
        val partEnds = ArrayList<Int>()
        for (i in 1 until poly.size) {
            if (poly[i].y > 90f) partEnds.add(i)
        }
        partEnds.add(poly.size)

        // A single toggle runs across all rings, so a point inside two nested rings counts as
        // outside, which lets inner rings act as holes.
        var inside = false
        for (part in partEnds.indices) {
            val start = if (part == 0) 0 else partEnds[part - 1]
            val end = partEnds[part]
            var prev = end - 1
            for (k in start until end) {
                val x = poly[k].x
                val y = if (poly[k].y > 90f) poly[k].y - 180 else poly[k].y
                val xPrev = poly[prev].x
                val yPrev = if (poly[prev].y > 90f) poly[prev].y - 180 else poly[prev].y
                val px = lonLat.x
                // Counts edges that straddle the point's longitude and pass above it; each ring is
                // closed by pairing its first point with its last.
                if ((x > px) != (xPrev > px) && lonLat.y < (yPrev - y) * (px - x) / (xPrev - x) + y) {
                    inside = !inside
                }
                prev = k
            }
        }
        return inside
    }

    // === Distance and bearing in WGS84 ===


    fun distanceBetween(_lon1: Double, _lat1: Double, _lon2: Double, _lat2: Double): Float {

        // Distance in meters from Android's Location.distanceTo; the provider name is irrelevant
        // to the result.
        val loc1 = Location("").apply { latitude = _lat1; longitude = _lon1 }
        val loc2 = Location("").apply { latitude = _lat2; longitude = _lon2 }
        val distance = loc1.distanceTo(loc2)

        return distance
    }

    /**
     * Same as distanceBetween but takes PointF with x as longitude and y as latitude; used by
     * trackDistance, simplification and area checks.
     */
    fun distanceMeters(a: PointF, b: PointF): Float {

        val loc1 = Location("").apply { latitude = a.y.toDouble(); longitude = a.x.toDouble() }
        val loc2 = Location("").apply { latitude = b.y.toDouble(); longitude = b.x.toDouble() }
        val distance = loc1.distanceTo(loc2)

        return distance
    }

    /**
     * Bearing in degrees from Location.bearingTo, from a towards b.
     */
    fun bearingBetween(a: PointF, b: PointF): Float {

        val loc1 = Location("").apply { latitude = a.y.toDouble(); longitude = a.x.toDouble() }
        val loc2 = Location("").apply { latitude = b.y.toDouble(); longitude = b.x.toDouble() }
        val bearing = loc1.bearingTo(loc2)

        return bearing
    }


    // === Formats a date time string from a Date object ===

    fun formatIsoDateTime(date: Date?): String {

        // A null date formats the current time, read in the device's default time zone.
        val dd = date ?: Date()
        val cal = Calendar.getInstance()
        cal.time = dd

        val year = cal.get(Calendar.YEAR).toString()
        // Calendar months are zero-based, hence +1. The output uses a space between date and time,
        // not the 'T' that parseIsoDate expects.
        val month = padTwoDigits(cal.get(Calendar.MONTH) + 1)
        val day = padTwoDigits(cal.get(Calendar.DAY_OF_MONTH))
        val hour = padTwoDigits(cal.get(Calendar.HOUR_OF_DAY))
        val minute = padTwoDigits(cal.get(Calendar.MINUTE))
        val second = padTwoDigits(cal.get(Calendar.SECOND))

        return "$year-$month-$day $hour:$minute:$second"
    }

    // === Parses an ISO date time string, the current time if it fails ===

    fun parseIsoDate(iso: String): Date {

        // The 'T' and 'Z' are literal characters the input must contain; any parse failure returns
        // the current time instead of throwing.
        val format: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        return try {
            format.parse(iso) as Date
        } catch (e: ParseException) {
            Date()
        }
    }

    // === Formats a distance in m or km ===

    fun formatDistance(meters: Float): String {

        // Values up to 1000 stay in meters; above that one decimal of kilometers is kept: 1234.6
        // rounds to 1235, then 12.35 rounds to 12, giving "1.2 km".
        val rounded = meters.roundToInt()
        val text = "$rounded m"
        return if (rounded > 1000) "${(rounded / 100f).roundToInt() / 10f} km" else text
    }

    fun getMemoryInfo(context: Context): ActivityManager.MemoryInfo {

        // Fills a fresh MemoryInfo from the system activity service on each call.
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info = ActivityManager.MemoryInfo()
        manager.getMemoryInfo(info)
        return info
    }

    fun isKeyboardVisible(activity: Activity): Boolean {

        // Without window insets, for example before the content view is attached, the keyboard is
        // reported as hidden.
        val insets = activity.findViewById<ViewGroup>(android.R.id.content).rootWindowInsets
        return insets?.isVisible(WindowInsets.Type.ime()) ?: false
    }

    // === Colors all pixels of a bitmap copy with the given color ===

    fun tintBitmap(sourceBitmap: Bitmap, color: Int): Bitmap {

        // The copy is mutable so the canvas can draw on it, and the source bitmap is left
        // untouched; a bitmap without config fails here.
        val bitmap = sourceBitmap.copy(sourceBitmap.config!!, true)
        val paint = Paint()
        // SRC_IN keeps each pixel's alpha and replaces its colour, so the shape stays while every
        // visible pixel takes the given colour.
        paint.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        Canvas(bitmap).drawBitmap(bitmap, 0f, 0f, paint)
        return bitmap!!
    }

    // == Conversion from dp to px

    fun dpToPx(dp: Float, context: Context): Float {
        // Scales by the display density of the given context, e.g. 50 dp at density 3 gives 150
        // px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
    }

    /**
     * Creates a fresh text view for each call, so nothing is cached between emojis.
     */
    fun emojiToBitmap(context: Context, emoji: String, textSize: Float): Bitmap {
        return EmojiRenderer(context, textSize).renderToBitmap(emoji)
    }

    /**
     * Uses an unattached text view only as a renderer, so emoji glyphs are drawn by the platform's
     * text stack.
     */
    private class EmojiRenderer(context: Context, private val textSize: Float) : AppCompatTextView(context) {

        fun renderToBitmap(emoji: String): Bitmap {

            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            setTextColor(Color.BLACK)
            text = emoji

            // Unspecified specs let the view choose its natural size for the text before it is
            // laid out at the origin.
            measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )
            layout(0, 0, measuredWidth, measuredHeight)

            // The bitmap takes the laid-out size, and the text is drawn in black.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            draw(canvas)
            return bitmap
        }
    }


    // === Determines Simple name of device making and model ===

    fun deviceName(): String  {

        // If the model name lacks the manufacturer it is prefixed, and the first letter is
        // upper-cased: "maker" and "X1" give "Maker X1".
        val manufacturer = Build.MANUFACTURER
        var model = Build.MODEL

        if (!model.contains(manufacturer, ignoreCase = true)) model = "$manufacturer $model"
        model = model.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
        return model
    }

    // === Accumulates the distance along the lon/lat track ===

    fun trackDistance(track: Track, startIndex: Int = 0, endIndex: Int = track.trackPoints.size): Float {

        // endIndex is exclusive, and startIndex past the end is pulled back to the last point,
        // which then covers no distance.
        var meters = 0f
        if (track.trackPoints.isEmpty()) return 0f

        var start = startIndex; while (start >= track.trackPoints.size) start--

        var prev = track.trackPoints[start]
        for (k in (start + 1) until endIndex) {
            val curr = track.trackPoints[k]
            // A point starting a new part resets the reference without adding the gap between
            // parts.
            if (curr.newPart) {
                prev = curr  // set without adding any distance
            } else {
                var deltaMeters = distanceMeters(prev.coor, curr.coor)
                meters += deltaMeters
                prev = curr
                }
            }
        return meters
        }


    // === Returns a centered square rectangle inside the map buffer ===

    fun getSquareRect(mapView: MapView): RectF {

        // Based on the fixed map buffer rather than the view, so the square matches what is drawn.
        val width = mapView.mapFixedBuffer.width
        val height = mapView.mapFixedBuffer.height

        val baseSize = minOf(width, height).toFloat()
        // Subtracts 50 dp from the shorter side and centres the square: 1080 × 1920 at density 3
        // gives side 930, left 75 and top 495.
        val squareSize = baseSize - dpToPx(50f, mapView.context)
        val left = (width - squareSize) / 2f
        val top = (height - squareSize) / 2f

        return RectF(left, top, left + squareSize, top + squareSize)
        }


    // === Perpendicular distance of a point from the line through two points ===

    fun pointLineDistance(p: PointF, p1: PointF, p2: PointF): Double {

        // Measures to the infinite line in raw coordinate units, not meters; coinciding line
        // points give 0.
        val dx = p2.x.toDouble() - p1.x.toDouble()
        val dy = p2.y.toDouble() - p1.y.toDouble()
        if (dx == 0.0 && dy == 0.0) return 0.0

        val norm = sqrt(dx*dx + dy*dy)
        // The cross-product form: point (1,1) against the line from (0,0) to (2,0) gives |0 - 2 +
        // 0 - 0| / 2 = 1.
        val abs = abs(dy * (p.x) - dx * (p.y) + p2.x.toDouble() * p1.y - p2.y.toDouble() * p1.x)

        return abs / norm
        }

    /**
     * A first point at exactly (0,0) yields an empty list; the input must not be empty, since
     * index 0 is read unchecked.
     */
    fun simplifyTrack(points: List<Trackpoint>, epsilon: Double): List<Trackpoint> {

        val result = mutableListOf<Trackpoint>()
        if ((points[0].coor.x != 0.toFloat() || points[0].coor.y != 0.toFloat())) {
            result.add(points[0])
            douglasPeucker(points,  epsilon, result, 0, points.size - 1)
            }
        return result
        }
    /**
     * Appends the kept points in order: the left half is finished before the right half, and each
     * call ends by adding its last point.
     */
    private fun douglasPeucker(points: List<Trackpoint>, epsilon: Double,
                               result: MutableList<Trackpoint>, first: Int, last: Int) {
        // A segment with no interior point keeps maxDist 0, which never exceeds eps, so only its
        // end point is added.
        if (last <= first) return

        var maxDist = 0.0
        var idx = 0
        for (k in first + 1 until last) {
            val dist = pointLineDistance(points[k].coor, points[first].coor, points[last].coor)
            if (dist > maxDist) {
                maxDist = dist
                idx = k
            }
        }

        val deltaX = points[last].coor.x.toDouble() - points[first].coor.x
        val deltaY = points[last].coor.y.toDouble() - points[first].coor.y
        val distMeters = distanceMeters(points[last].coor, points[first].coor)
        // The tolerance scales with the segment length in coordinate units, then tightens for long
        // segments: length 0.003 and epsilon 0.1 give 0.0003, cut to 0.00003 if the ends are over
        // 250 m apart.
        var eps = sqrt(deltaX * deltaX + deltaY * deltaY) * epsilon
        // Segments over 250 m use a tenth and segments over 120 m a fifth, so long straight
        // stretches keep more detail.
        if (distMeters > 250f)
            eps /= 10.0
        else
            if (distMeters > 120f)
                eps /= 5.0

        // Splits at the farthest interior point and recurses on both halves, which share that
        // point once.
        if (maxDist > eps && (points[0].coor.x != 0.toFloat() || points[0].coor.y != 0.toFloat())) {
            douglasPeucker(points, epsilon, result,first, idx)
            douglasPeucker(points, epsilon, result,idx, last)
        } else {
            result.add(points[last])
        }
    }


    // === ROT13 encoding of letters ===

    fun rot13(text: String): String {

        // Letters are shifted by 13 within their case; anything else is copied unchanged, so
        // applying it twice restores ASCII text.
        var result = ArrayList<Char>(text.length)
        var norot: Int
        for (i in text.indices) {
            norot = text[i].code
                if (Character.isUpperCase(text[i])) {
                    norot = norot+13
                    // Wraps past the end of the alphabet: 'N' (78) becomes 91, then 65, which is
                    // 'A'.
                    if (norot > 90) norot = norot-26
                    result.add(norot.toChar())
                    }
                else if (Character.isLowerCase(text[i])) {
                    norot = norot+13
                    if (norot > 122) norot = norot-26
                    result.add(norot.toChar())
                    }
                else
                    result.add(norot.toChar())
            }
        return String(result.toCharArray())
        }


    // === Converting WGS84 (lon lat) to UTM (x y) of local LGL or BEV zones ===

    fun wgsToUtm(centralMeridian: Float, wgs: PointF): PointF {

        // Central meridian in radians; projectLonLat passes 9 for LGL and 15 for BEV.
        val radMeridian = centralMeridian * Math.PI / 180.0

        // Computes the shared ellipsoid terms once from the squared eccentricity;
        // fromTransverseMercator holds the same block, so either may run first.
        if (eccentricity == 0f) {                                       // 1st entry
           eccentricity = sqrt(0.006694380004260814).toFloat()
           eccentricityPow4 = eccentricity * eccentricity * eccentricity * eccentricity
           eccentricityPow6 = eccentricityPow4 * eccentricity * eccentricity
           secondEccentricitySquared = eccentricity * eccentricity / (1.0f - eccentricity * eccentricity)
          }

        // === Convert geographic coordinates (latitude, longitude) to radians ===

        val phi = wgs.y * Math.PI / 180.0
        val lambda = wgs.x * Math.PI / 180.0

        // === Calculate N(φ) ===

        val sinPhi = sin(phi).toFloat()
        val cosPhi = cos(phi).toFloat()
        val tanPhi = tan(phi)
        // Prime vertical radius of curvature at this latitude, using 6378137 as the equatorial
        // radius in this formula.
        val N = 6378137.0 / (1.0 - eccentricity * eccentricity * sinPhi * sinPhi).pow(0.5)
        val lambdaDiff = lambda - radMeridian

        // === Calculate M(φ) scaled by 0.9996 ===

        val M = ((1.0 - eccentricity * eccentricity / 4.0 - eccentricityPow4 * 3.0 / 64.0 - eccentricityPow6 * 5.0 / 256.0) * phi
                                - (eccentricity * 3.0 * eccentricity / 8.0 + eccentricityPow4 * 3.0 / 32.0 + eccentricityPow6 * 45.0 / 1024.0) * sin(2.0 * phi)
                                + (eccentricityPow4 * 15.0 / 256.0 + eccentricityPow6 * 45.0 / 1024.0) * sin(phi * 4.0)
                                - eccentricityPow6 * 35.0 / 3072.0 * sin(phi * 6.0)) * 6378137.0 * 0.9996


        // === Calculate auxiliary quantities ===

        val k0N = N * 0.9996
        // Second-order term of the northing series in the longitude difference.
        val sin2PhiTerm = sin(2.0 * phi).toFloat() * k0N / 4.0
        val cosPhi2 = cosPhi * cosPhi
        val tanPhi2 = tanPhi * tanPhi

        // === UTM coordinates ===

        val easting =             k0N * cosPhi * lambdaDiff +
                      k0N * cosPhi2 * cosPhi / 6.0 * (1.0 - tanPhi2 + secondEccentricitySquared * cosPhi2) * lambdaDiff * lambdaDiff * lambdaDiff +
                      500000.0


        // The easting gets a false offset of 500000 m, while the northing gets none, so it is the
        // scaled meridian distance from the equator plus longitude corrections.
        val northing =            M + sin2PhiTerm * lambdaDiff * lambdaDiff +
                      sinPhi * k0N * cosPhi2 * cosPhi / 24.0 * (5.0 - tanPhi2 + secondEccentricitySquared * 9.0 * cosPhi2 + secondEccentricitySquared * 4.0 * secondEccentricitySquared * cosPhi2 * cosPhi2) * lambdaDiff * lambdaDiff * lambdaDiff * lambdaDiff

        return PointF(easting.toFloat(), (northing).toFloat())
    }

    // === Converting WGS84 (lon lat) to CH1903 (x y) ===

    fun wgsToSwiss(wgs: PointF): PointF {

        // Works in arc seconds relative to a fixed origin, scaled by 10000, and feeds them into
        // fixed polynomials for easting and northing.
        val lat_aux = (wgs.y * 3600.0 - 169028.66) / 10000.0

        val lon_aux = (wgs.x * 3600.0 - 26782.5) / 10000.0

        val lat2 = lat_aux * lat_aux
        val lon2 = lon_aux * lon_aux

        val swissx = 211455.93 * lon_aux + 600072.37 - 10938.51 * lon_aux * lat_aux - lon_aux * 0.36 * lat2 - lon2 * lon_aux * 44.54

        val swissy = 308807.95 * lat_aux + 200147.07 + 3745.25 * lon2 + lat2 * 76.63 - lon2 * 194.56 * lat_aux + lat2 * lat_aux * 119.79

        return PointF(swissx.toFloat(), swissy.toFloat())
    }

    // === Converting CH1903 (x y) to WGS84 (lon lat) ===

    fun swissToWgs(ch: PointF): PointF {

        // Accepts both coordinate forms by removing the leading 2000000 / 1000000 offsets, so
        // 2600000 and 600000 give the same easting.
        val sx = if (ch.x > 2000000.0f) ch.x - 2000000.0f else ch.x
        val sy = if (ch.y > 1000000.0f) ch.y - 1000000.0f else ch.y

        // Offsets from the origin in units of 1000 km: (600000, 200000) gives 0 and 0, so only the
        // constants remain.
        val y1 = (sy - 200000.0) / 1000000.0
        val x1 = (sx - 600000.0) / 1000000.0
        val y1sq = y1 * y1
        val x1sq = x1 * x1

        val lon = 4.728982 * x1 + 2.6779094 + 0.791484 * x1 * y1 + x1 * 0.1306 * y1sq - x1sq * x1 * 0.0436

        val lat = 3.238272 * y1 + 16.9023892 - 0.270978 * x1sq - y1sq * 0.002528 - x1sq * 0.0447 * y1 - y1sq * y1 * 0.014

        // The polynomials return units of 10000 arc seconds; the origin gives 2.6779094 × 10000 /
        // 3600 ≈ 7.4386° longitude and 16.9023892 × 10000 / 3600 ≈ 46.951° latitude.
        return PointF((lon * 10000.0 / 3600.0).toFloat(), (lat * 10000.0 / 3600.0).toFloat())
    }

    // === Conversion depending on projection ===

    fun projectLonLat(lonLat: PointF, projection: Projection): PointF {

        // Every projection other than LGL and BEV, MERCATOR included, goes to the Swiss formula.
        val _coor = when (projection) {
            Projection.LGL  -> wgsToUtm(9f, lonLat)
            Projection.BEV  -> wgsToUtm(15f, lonLat)
            else            -> wgsToSwiss(lonLat)
            }
        return _coor
    }

    fun unprojectZone(lonLat: PointF, projection: Projection): PointF {

        // Projections other than LGL and BEV are returned unchanged, so this does not handle
        // SWISS; toWgs84 routes that to swissToWgs.
        val _coor = when (projection) {
            Projection.LGL -> fromTransverseMercator(9f, lonLat)
            Projection.BEV -> fromTransverseMercator(15f, lonLat)
            else           -> lonLat
            }
        return _coor
    }

    fun toWgs84(pos: PointF, projection: Projection): PointF {

            // MERCATOR positions are already longitude/latitude and pass through.
            val _coor = when (projection) {
                Projection.LGL -> unprojectZone(pos, projection)
                Projection.BEV -> unprojectZone(pos, projection)
                Projection.SWISS -> swissToWgs(pos)
                Projection.MERCATOR -> pos
            }
            return _coor
        }


    // === Compute lon/lat coordinates of a tile ===

    fun tileToLonLat(tile: PointF, projection: Projection, level: ZoomLevelDesc): PointF {

        // Returns the lon/lat of a tile corner; the tile index may be fractional.
        when (projection) {
            Projection.LGL, Projection.BEV -> {
                val nx = level.x0 + level.tileMeters * tile.x
                // Uses tile.y + 1, the lower edge of the tile, which lonLatToTile undoes with its
                // -1.
                val ny = level.y0 - level.tileMeters * (tile.y + 1)
                return unprojectZone(PointF(nx, ny), projection)
                }
           Projection.SWISS -> {
                val nx = level.x0 + level.tileMeters * tile.x
                // Swiss tiles use their upper edge directly.
                val ny = level.y0 - level.tileMeters * tile.y
                return swissToWgs(PointF(nx, ny))
                }
            Projection.MERCATOR -> {
                // Standard Web Mercator tiles with 2^tilematrix tiles per side; the result is the
                // tile's north-west corner.
                val matrixSize = (1 shl level.tilematrix).toDouble()
                val lng = (tile.x / matrixSize * 360.0) - 180.0
                val y = (Math.PI - tile.y / matrixSize * 2 * Math.PI)
                var lat = (180.0 / Math.PI * atan(Math.sinh(y)))
                return PointF(lng.toFloat(), lat.toFloat())
                }
            else -> {
                logError(this) { "Unsupported projection requested: $projection" }
                return PointF(0f, 0f)
               }
            }
        }

    // === Compute tile coordinates from a lon/lat position at a certain zoom level ===

    fun lonLatToTile(lonLat: PointF, projection: Projection, level: ZoomLevelDesc): PointF {

        // Undoes the ring-start shift so marked latitudes project correctly.
        var lon = lonLat
        if (lonLat.y > 90) lon = PointF(lonLat.x, lonLat.y - 180)  // latitudes above 90 are stored shifted by 180

        when (projection) {
            Projection.LGL, Projection.BEV -> {
                val utm = projectLonLat(lon, projection)
                val tilex = (utm.x - level.x0) / level.tileMeters
                // The -1 matches the +1 in tileToLonLat, so both functions stay inverse to each
                // other.
                val tiley = (level.y0 - utm.y) / level.tileMeters - 1
                return PointF(tilex, tiley)
                }
            Projection.SWISS -> {
                val swiss = wgsToSwiss(lon)
                val tilex = (swiss.x - level.x0) / level.tileMeters
                val tiley = (level.y0 - swiss.y) / level.tileMeters
                return PointF(tilex, tiley)
                }
            Projection.MERCATOR -> {
                val matrixSize = (1 shl level.tilematrix).toDouble()
                val tx = ((lon.x + 180.0) / 360.0) * matrixSize
                // Standard Web Mercator: longitude 0 and latitude 0 at tilematrix 1 give ln(0 + 1)
                // = 0, so (1, 1), the centre of a 2 × 2 grid.
                val ty = ((1.0 - ln(tan(lon.y * Math.PI / 180.0) + 1.0 / cos(lon.y * Math.PI / 180.0)) / Math.PI) / 2.0) * matrixSize
                return PointF(tx.toFloat(), (ty).toFloat())
                }
            else -> {
                logError(this) { "No projection we know ... $projection" }
                return PointF(0f, 0f)
                }
            }
        }


    // === Estimates the enclosed area of a closed track in km² ===

    fun trackAreaEstimate(track: Track, getMin: Boolean, mapView: MapView): Float {

        // Only a single-part track with points can enclose an area; anything else returns 0.
        if (track.hasSeveralParts() || track.trackPoints.isEmpty()) return 0f

        var meanTrack = 0.0
        var area = 0.0
        val list = track.trackPoints

        // The gap between first and last point decides whether the track counts as closed.
        val dist = distanceMeters(list[0].coor, list[list.size - 1].coor)
        val length = trackDistance(track)

        if (getMin) {

            // The threshold follows the map scale (integer division by 300): mapScale 30000 gives
            // 100 m.
            val thresholdMeters = (mapView.level.mapScale / 300).toFloat()

            // With that threshold, a 3000 m track whose ends are 50 m apart passes because 50 -
            // 100 < 3000 / 30 and 3000 > 100.
            if (!(dist - thresholdMeters < length / 30 && length > thresholdMeters)) return 0f

            for (i in list.indices) {
                val prevCoor = if (i > 0) list[i - 1].coor else list[list.size - 1].coor
                val currCoor = list[i].coor
                val deltaLon = currCoor.x - prevCoor.x
                val prevLatRad = Math.toRadians(prevCoor.y.toDouble())
                val currLatRad = Math.toRadians(currCoor.y.toDouble())
                // Spherical polygon area sum over each edge, with the first point paired with the
                // last so the ring closes implicitly.
                meanTrack += Math.toRadians(deltaLon.toDouble()) * (2.0 + sin(prevLatRad) + sin(currLatRad))
                }
            // Multiplies by the squared radius, halves it and converts m² to km²; the abs makes
            // the direction of travel irrelevant.
            area = -(meanTrack * 6378137.0 * 6378137.0 / 2) / 1000000.0
            return abs(area.toFloat())
            }
        else {
            // This mode needs the ends within a fortieth of the length: 3000 m allows a gap up to
            // 75 m. The sum below is the same as above.
            if (dist > length / 40f) return 0f

            for (i in list.indices) {
                val prevCoor = if (i > 0) list[i - 1].coor else list[list.size - 1].coor
                val currCoor = list[i].coor
                val deltaLon = currCoor.x - prevCoor.x
                val prevLatRad = Math.toRadians(prevCoor.y.toDouble())
                val currLatRad = Math.toRadians(currCoor.y.toDouble())
                meanTrack += Math.toRadians(deltaLon.toDouble()) * (2.0 + sin(prevLatRad) + sin(currLatRad))
                }
            area = -(meanTrack * 6378137.0 * 6378137.0 / 2) / 1000000.0
            return abs(area.toFloat())
            }
        }


        // === Compute lon/lat from transverse Mercator coordinates (easting/northing) ===

    private fun fromTransverseMercator(zoneLambda: Float, point: PointF): PointF {

        // The inverse of wgsToUtm for the same central meridian, with the same 0.9996 scale and
        // 500000 false easting.
        val lambda0 = zoneLambda * Math.PI / 180.0

        // Same one-time setup as in wgsToUtm, needed when this function runs first.
        if (eccentricity == 0f) {                                       // 1st entry
            eccentricity = sqrt(0.006694380004260814).toFloat()
            eccentricityPow4 = eccentricity * eccentricity * eccentricity * eccentricity
            eccentricityPow6 = eccentricityPow4 * eccentricity * eccentricity
            secondEccentricitySquared = eccentricity * eccentricity / (1.0f - eccentricity * eccentricity)
            }

        // === Step 1: Calculate M(y) ===

        val M = (point.y / 0.9996) /
                (6378137.0 * (1.0 - eccentricity * eccentricity / 4.0 - 3.0 * eccentricityPow4 / 64.0 - 5.0 * eccentricityPow6 / 256.0))

        // === Step 2: Calculate the foot point latitude (phi1) ===

        val e1 = (1.0 - sqrt(1.0 - eccentricity * eccentricity)) / (1.0 + sqrt(1.0 - eccentricity * eccentricity))
        // The series coefficients turn the rectifying latitude into the foot point latitude phi1.
        val J1 = 3.0 * e1 / 2.0 -  27.0 * e1 * e1 * e1 / 32.0
        val J2 = 21.0 * e1 * e1 / 16.0  -  55.0 * e1 * e1 * e1 * e1 / 32.0
        val J3 =  151.0 * e1 * e1 * e1 / 96.0
        val J4 = 1097 * e1 * e1 * e1 * e1 / 512.0
        // phi1 is the latitude on the central meridian whose meridian distance equals the scaled
        // northing.
        val phi1 = M + J1 * sin(2.0 * M) + J2 * sin(4.0 * M) + J3 * sin(6.0 * M) + J4 * sin(8.0 * M)

        // === Step 3: Calculate N1 (prime vertical), R1 (meridian), Dx, T1, C1 ===

        val cosPhi1 = cos(phi1); val sinPhi1 = sin(phi1); val tanPhi1 = tan(phi1)
        val eta1squared = secondEccentricitySquared * cosPhi1 * cosPhi1
        val R1 = (6378137.0 * (1.0 - eccentricity * eccentricity)) / (1.0 - eccentricity * eccentricity * sinPhi1 * sinPhi1).pow(3.0/2.0)
        val N1 = 6378137.0 / sqrt(1.0 - eccentricity * eccentricity * sinPhi1 * sinPhi1)
        // Distance from the central meridian, with the false easting removed, divided by the
        // scaled prime vertical radius.
        val Dx = (point.x - 500000.0) / (N1 * 0.9996)
        val T1Pow2 = tanPhi1 * tanPhi1

        // === Step 4: Calculate latitude and longitude ===

        val Dx2 = Dx * Dx; val Dx3 = Dx2 * Dx; val Dx4 = Dx2 * Dx2; val Dx5 = Dx4 * Dx

        val lat = phi1 - (N1 * tanPhi1 / R1) * (Dx2 / 2.0
                                                 - (5 + 3 * T1Pow2 + 10 * eta1squared - 4 * eta1squared * eta1squared - 9 * secondEccentricitySquared) * Dx4 / 24.0
                                                 + (61 + 90 * T1Pow2 + 298 * eta1squared + 45 * T1Pow2 * T1Pow2 - 252 * secondEccentricitySquared - 3 * eta1squared * eta1squared) * Dx4 * Dx2 / 720.0)

        val lon = (Dx - (1.0 + 2.0 * T1Pow2 + eta1squared) * Dx3 / 6.0
                      + (5.0 - (2 * eta1squared) + (28 * T1Pow2) - (3 * (eta1squared * eta1squared)) + (8 * secondEccentricitySquared) + (24 * T1Pow2 * T1Pow2)) * Dx5 / 120.0) / cosPhi1

        // Adds the central meridian back before converting to degrees; the result has x as
        // longitude and y as latitude.
        val lonDegrees = (lon + lambda0) * 180.0 / Math.PI
        val latDegrees = lat * 180.0 / Math.PI

        return PointF(lonDegrees.toFloat(), latDegrees.toFloat())
    }

    fun copyToClipboard(context: Context, text: CharSequence) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip label is always "label", and the new clip replaces whatever the clipboard held.
        val clip = ClipData.newPlainText("label", text)
        clipboard.setPrimaryClip(clip)
        }
}
