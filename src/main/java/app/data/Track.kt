/*
 * Holds a GPS track as an ordered list of Trackpoint objects and provides the operations that
 * edit, measure, annotate, export and follow it. Recording arrives through onLocationChanged,
 * which appends points. Editing methods trim, merge, shift or simplify the list, and the elevation
 * and time helpers fill in smoothedElevation and estimated timestamps, which describe and the
 * ascent sums read. Background passes set per-point bits for forest, paved and shade, record in
 * bitsAvailable which of those layers are ready, and then call an onDone callback. During
 * navigation, provideDirections uses findNearestTrackPoint together with nearestPoint,
 * lastDirection and offTrackCount to decide which spoken cues to queue.
 */
package app.data

import kotlinx.coroutines.Dispatchers
import android.content.Context
import android.content.res.AssetFileDescriptor
import android.graphics.Color
import android.graphics.PointF
import android.location.Location
import android.os.Build
import android.text.TextUtils
import android.util.Log
import app.weather.AssetController
import app.weather.LineSegment
import app.weather.SoundPlayer
import com.ralsaria.mapslibrary.AppStrings
import com.ralsaria.mapslibrary.DhmTileCache
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.GooglePlayLocationController
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.MapObjectList
import com.ralsaria.mapslibrary.SunShadow
import com.ralsaria.mapslibrary.gui.TrackGraphView
import com.ralsaria.mapslibrary.logDebug
import com.ralsaria.mapslibrary.logError
import com.ralsaria.mapslibrary.logWarning
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * As a data class, equals, hashCode and copy cover only the constructor properties. nearestIndex,
 * nearestPoint, offTrackCount and lastDirection live in the body, so equals ignores them and every
 * copy starts them at their initial values. A point added to an empty list through addPoint or
 * addTrackPoint gets newPart = true. bitsAvailable uses bit 0b1 for forest, 0b10 for paved and
 * 0b100 for shade, matching the per-point bits set further down.
 */
data class Track(
    var id: Int = 0,
    var name: String = "Track",
    var description: String = "",
    var timestamp: Long = 0,
    var color: Int = Color.argb(0xBF, 217, 70, 210),
    var lineWidth: Float = 7f,
    val commercialId: String = "",
    val image: String = "",
    val lastChange: Long = 0,
    val serverId: Int = 0,
    private var pauses: MutableList<Pair<Int, Int>>? = null,
    var trackPoints: MutableList<Trackpoint> = mutableListOf(),
    var modifiedTrack: Boolean = false,
    var modifiedCoors: Boolean = false, // coordinates/timestamps of track have been changed
    var preventSaveDialogue: Boolean = false,
    var bitsAvailable: Int = 0b00
) : GooglePlayLocationController.LocationDelegate {
    /**
     * Index of the point chosen by the last findNearestTrackPoint call. Only that method writes
     * it, and it resets the value to 0 at the start of each call.
     */
    var nearestIndex = 0
        private set

    // last announced track point and count of imprecise positions in a row
    private var nearestPoint: Trackpoint? = null
    private var offTrackCount = 0

    // last reported direction to user
    private var lastDirection = -1.0.toInt()

    /**
     * Works on the track passed in, not on this one, and compares points by coor only, using
     * PointF equality on x and y. Without removeFromArray, the filtered list is built and dropped
     * and only serves to fill seen, so the answer is whether there are fewer distinct coordinates
     * than points. With removeFromArray, the list is replaced by one that keeps the first point at
     * each coordinate. Example: coordinates A, B, A give seen size 2 against 3 points, so the
     * result is true, and in removal mode the list becomes A, B.
     */
    fun removeDuplicatePoints(track: Track, removeFromArray: Boolean=false): Boolean {
        val seen = mutableSetOf<PointF>()
        val trackPointCount = track.trackPoints.size
        if (!removeFromArray) {
            track.trackPoints.mapNotNull { point ->
                if (seen.add(point.coor)) point else null
            }
            if (trackPointCount == seen.size) {
                return false
            }
        } else {
            track.trackPoints = track.trackPoints.mapNotNull { point ->
                if (seen.add(point.coor)) point else null
            }.toMutableList()
            if (trackPointCount == track.trackPoints.size) {
                return false
            }
        }
        return true
    }

    /**
     * Projects point onto the segment and measures the straight-line distance in coordinate units,
     * so threshold must use those units too. A point whose projection falls before the start or
     * past the end counts as not near, even if it is close to an endpoint. For a zero-length
     * segment the division yields NaN, neither range test fires, the distance is NaN and the
     * result is false.
     */
    private fun isPointNearSegment(
            point: PointF,
            segmentStart: PointF,
            segmentEnd: PointF,
            threshold: Float
        ): Boolean {
            // Calculate the projection of the line to point onto the segment
            val lengthSquared = (segmentEnd.x - segmentStart.x) * (segmentEnd.x - segmentStart.x) +
                    (segmentEnd.y - segmentStart.y) * (segmentEnd.y - segmentStart.y)

            val u = ((point.x - segmentStart.x) * (segmentEnd.x - segmentStart.x) +
                    (point.y - segmentStart.y) * (segmentEnd.y - segmentStart.y)) / lengthSquared

            // If `u` is out of the range [0, 1], the point is outside the segment
            if (u < 0 || u > 1) {
                return false
            }

            // Calculate the closest point on the segment
            val closestX = segmentStart.x + u * (segmentEnd.x - segmentStart.x)
            val closestY = segmentStart.y + u * (segmentEnd.y - segmentStart.y)

            // Calculate the distance to this closest point
            val distance = sqrt((point.x - closestX).pow(2) + (point.y - closestY).pow(2))

            return distance < threshold
    }

    /**
     * Builds a one-line summary of the track from startIdx to the end. mode picks the fields: 1
     * gives distance and climb, 2 gives covered percentage and time, 3 gives everything, 4 is like
     * 3 but always from the start, and any other value gives ascent and descent only. The result
     * is empty for an empty track, when no time can be recorded or estimated outside mode 5, and
     * in mode 5 for fewer than 3 points. Mode 5 refetches elevations through updateElevations,
     * which changes the stored points.
     */
    fun describe(startIdx: Int = 0, withPauses: Boolean = false, mode: Int = 3, activity: Int): String {
        if (trackPoints.count() ==0) {
            return ""
        }
        var idx = startIdx
        if (mode == 4) {
            idx = 0
        }
        var fastest = idx == 0 && trackPoints.isEmpty() && trackPoints.last().timestamp != 0L
        if (withPauses) {
            fastest = false
        }
        // Tracks without recorded times get estimated ones here. estimateTimestamps does nothing
        // without elevation data, so the last timestamp can still be 0, and the next check then
        // gives up except in mode 5.
        if (trackPoints.last().timestamp == 0L && !fastest) {
            estimateTimestamps()
        }
        if (trackPoints.last().timestamp == 0L && !fastest && mode != 5) {
            return ""
        }
        var seconds: Double
        var seconds_fraction: Double
        var duration: String
        var fromIdx: Int
        if (!fastest && mode != 5) {
            fromIdx = idx
            // A start at or past the last point would leave no remaining span, so the whole track
            // is used instead.
            if (fromIdx >= trackPoints.size - 1) {
                fromIdx = 0
            }
            seconds = (trackPoints[trackPoints.size - 1].timestamp - trackPoints[fromIdx].timestamp).toDouble() / 1000.0
            duration = ""
            // Percentage of the total time already behind the start point. With 3600 s in total
            // and 900 s left from fromIdx, (1 - 900/3600) * 100 gives "75%". A total under 0.1 s
            // is replaced by 1 s so the division stays finite.
            if (fromIdx != 0) {
                seconds_fraction = (trackPoints[trackPoints.size - 1].timestamp - trackPoints[0].timestamp).toDouble() / 1000.0
                if (seconds_fraction < 0.1) {
                    seconds_fraction = 1.0
                }
                duration = ((1.0 - seconds / seconds_fraction) * 100.0).roundToInt().toString() + "%"
            }
        } else {
            seconds = 0.0
            duration = ""
            fromIdx = idx
        }
        if (fastest && mode != 5) {
            seconds = (trackPoints.last().timestamp - trackPoints.first().timestamp).toDouble() / 1000.0
        }
        if (mode == 5 && trackPoints.size < 3) {
            return ""
        }
        if (mode == 5) {
            updateElevations()
        }
        // Time is rounded to whole minutes before it is split. 5460 s gives 91 minutes, shown as
        // "1" and "31". 65 minutes gives "1" and "05", because only the minutes are zero-padded.
        val totalMinutes = (seconds / 60).roundToInt()
        val hours  = totalMinutes / 60
        val minutes = totalMinutes % 60
        var h = hours.toString()
        var m = minutes.toString()
        if (hours < 10) {
            h = hours.toString()
        }
        if (minutes < 10) {
            m = "0$minutes"
        }
        // Ascent and descent start at fromIdx and read smoothedElevation, so they follow the
        // six-point smoothing window rather than the raw readings.
        val ascent = round(calculateAscent(fromIdx)).toInt()
        val descent = round(calculateDescent(fromIdx)).toInt()
        // The elapsedSeconds value is rounded to three decimals, so 12.34567 becomes 12.346.
        val km = round(elapsedSeconds(idx) * 1000f) / 1000f
        // The position icon appears only when a percentage was computed, which happens only when
        // the summary starts past the first point.
        val walkingIcon = if(duration.length > 1) "\u2316" else ""
        val activityIcon: String
        // One of three icons is picked from activity; any value other than 1 or 2 gets the last
        // one.
        activityIcon = when(activity) {
            1 -> "\uD83E\uDD7E"
            2 -> "\uD83D\uDEB2\uFE0F"
            else -> "\u23F1"
            }
        when(mode) {
            1 -> return  "\u2192\uFE0E${km}km \u2197\uFE0E\uFE0E${ascent}m \u2198\uFE0E${descent}m"
            2 -> return  duration + "  " + h + "h " + m + " "
            3 -> return  walkingIcon+duration+" \u2192\uFE0E${km}km \u2197\uFE0E\uFE0E${ascent}m \u2198\uFE0E${descent}m $activityIcon $h" + "h " + "$m"
            4 -> return  "\u2192\uFE0E${km}km \u2197\uFE0E\uFE0E${ascent}m \u2198\uFE0E${descent}m $activityIcon $h" + "h " + "$m"
            else -> return  " \u2197\uFE0E\uFE0E${ascent}m \u2198\uFE0E${descent}m"
        }
    }

    /**
     * The first point normally carries newPart, so only a flag from index 1 on marks a gap between
     * recorded parts.
     */
    fun hasSeveralParts(): Boolean {
        trackPoints.forEachIndexed { index, point ->
            if (index != 0 && point.newPart) {
                return true
            }
        }
        return false
    }

    /**
     * maxDistance is in coordinate units, as isPointNearSegment expects. Points within 9 ×
     * maxDistance on both axes are gathered first, so with maxDistance 0.001 only points within
     * ±0.009 are looked at. Each candidate then has the segment before it and the segment after it
     * tested, which covers every segment with at least one endpoint in that box.
     */
    fun isNearTrack(c: PointF, maxDistance: Float): Boolean {
        // coarse pre-selection of points around c before checking the segments
        val searchRange = 9 * maxDistance
        val candidates = ArrayList<Int>()
        trackPoints.forEachIndexed { index, point ->
            if (abs(c.x - point.coor.x) < searchRange && abs(c.y - point.coor.y) < searchRange) {
                candidates.add(index)
            }
        }
        if (candidates.isEmpty()) {
            return false
        }
        for (index in candidates) {
            val coor = trackPoints[index].coor
            if (index > 0 && isPointNearSegment(c, trackPoints[index - 1].coor, coor, maxDistance)) {
                return true
            }
            if (index < trackPoints.size - 1 && isPointNearSegment(c, coor, trackPoints[index + 1].coor, maxDistance)) {
                return true
            }
        }
        return false
    }

    /**
     * Reverses the point order and clears every timestamp, so estimateTimestamps can fill new
     * times starting from the new first point.
     */
    fun resetTimes() {
        trackPoints.reverse()
        trackPoints.forEach { point ->
            point.timestamp = 0
        }
    }

    fun setNameToCurrentDate() {
        val currentDate = Date()
        // The pattern uses the default locale and time zone of the device.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val name = "Track " + simpleDateFormat.format(currentDate)
        this.name = name
    }

    /**
     * A point added to an empty track is always marked as the start of a part, whatever newPart
     * says. timestampMs 0 means no recorded time.
     */
    fun addPoint(coor: PointF, elevation: Float = 0.0f, newPart: Boolean=false, timestampMs: Long = 0) {
        val p = Trackpoint(
            newPart = newPart, coor = coor, elevation =elevation, timestamp = timestampMs
        )
        if (trackPoints.size == 0) {
            p.newPart = true
        }
        trackPoints.add(p)
    }

    /**
     * Appends copies of the points of other, leaving out each point that lies within dist_filter
     * (in coordinate units) of the last point kept. Returns this track.
     */
    fun mergeWith(other: Track, dist_filter: Double): Track {
        // Each point is compared with the last point kept so far; for the first one, that is the
        // current last point of this track. Copying with a new PointF means later edits to
        // coordinates here don't reach the points of other.
        for (point in other.trackPoints) {
            val last = trackPoints.lastOrNull()
            if (last == null || sqrt((point.coor.x - last.coor.x).pow(2) + (point.coor.y - last.coor.y).pow(2)) >= dist_filter) {
                addTrackPoint(point.copy(coor = PointF(point.coor.x, point.coor.y)))
            }
        }
        modifiedCoors = true
        return this
    }

    /** True when the last point of this track lies on the first point of other. */
    fun isConnectedTo(other: Track): Boolean =
        trackPoints.isNotEmpty() && other.trackPoints.isNotEmpty() && trackPoints.last().coor == other.trackPoints.first().coor

    /**
     * Applies the same first-point rule as addPoint, so hasSeveralParts and estimateTimestamps see
     * a part boundary at index 0.
     */
    fun addTrackPoint(trackPoint: Trackpoint) {
        if (trackPoints.size == 0) {
            trackPoint.newPart = true
        }
        trackPoints.add(trackPoint)
    }

    /**
     * Moves every timestamp by the same amount so the first point lands on newStart. With a first
     * time of 1000 and newStart 5000, 4000 is added to every point. An empty track or a zero shift
     * changes nothing and leaves modifiedCoors untouched.
     */
    fun shiftTimestamps(newStart: Long) {
        if (trackPoints.size == 0) {
            return
        }
        val oldStart = trackPoints[0].timestamp
        val diff = newStart - oldStart
        if (diff == 0L) {
            return
        }
        trackPoints.forEach { point ->
            point.timestamp += diff
        }
        modifiedCoors = true
    }

    /**
     * If every point has the same elevation as the first, including when all are 0, the values are
     * set to 0, which estimateTimestamps reads as missing elevation. A single differing point
     * keeps all of them.
     */
    fun clearFlatElevations() {
        if (trackPoints.size == 0) {
            return
        }
        val first = trackPoints.first()
        trackPoints.forEach { point ->
            if (point.elevation != first.elevation) {
                return
            }
        }
        logWarning(this) { "All Elevations are the same ... deleting them" }
        trackPoints.forEach { point ->
            point.elevation = 0.0f
        }
    }

    /**
     * Keeps points 0 through ptIndex and drops the rest. With 10 points and ptIndex 4, removeItems
     * is 6 and the loop removes index 5 five times, leaving 5 points. An index of 0 or less, or
     * one past the end, changes nothing.
     */
    fun truncateAfter(ptIndex: Int) {
        if (ptIndex<=0) {
            return
        }
        if (ptIndex>= trackPoints.size) {
            return
        }
        val removeItems = this.trackPoints.size - ptIndex
        for (i in 1..removeItems - 1) {
            this.trackPoints.removeAt(ptIndex+1)
        }
    }

    /**
     * smoothedElevation -999 marks a value as not yet smoothed. estimateTimestamps treats anything
     * below -500 as this marker when deciding whether to smooth first.
     */
    fun resetPointValues(keepTimes: Boolean = false) {
        trackPoints.forEach { point ->
            point.elevation = 0.0f
            point.smoothedElevation = -999.0f
            if (!keepTimes) point.timestamp = 0L
        }
    }

    /**
     * Drops the first ptIndex points, so the point at ptIndex becomes the first, then flags it as
     * a part start to keep the first-point rule. An out-of-range index changes nothing.
     */
    fun trimStart(ptIndex: Int) {
        if (ptIndex <= 0) {
            return
        }
        if (ptIndex>= trackPoints.size) {
            return
        }
        for (i in 1..ptIndex) {
            this.trackPoints.removeAt(0)
        }
        if (this.trackPoints.size > 0) {
            this.trackPoints[0].newPart = true
        }
    }

    /**
     * Sums only the rises between neighbouring smoothedElevation values from idx to the end, so
     * 100, 110, 105, 120 gives 10 + 15 = 25. It relies on smoothElevations having filled
     * smoothedElevation.
     */
    fun calculateAscent(idx: Int): Float {
        if (trackPoints.size < 1) {
            return 0.0f
        }
        var ascent = 0.0f
        for (i in idx..<trackPoints.size-1) {
            val diff = trackPoints[i+1].smoothedElevation - trackPoints[i].smoothedElevation
            if (diff > 0) {
                ascent += diff
            }
        }
        return ascent
    }

    /**
     * Mirror of calculateAscent that sums only the drops and returns them as a positive number, so
     * 100, 110, 105, 120 gives 5.
     */
    private fun calculateDescent(idx: Int): Float {
        if (trackPoints.size < 1) {
            return 0.0f
        }
        var descent = 0.0f
        for (i in idx..<trackPoints.size-1) {
            val diff = trackPoints[i+1].smoothedElevation - trackPoints[i].smoothedElevation
            if (diff < 0) {
                descent += diff
            }
        }
        return -descent
    }

    /**
     * Writes the track as GPX 1.1 and returns the file, or null if writing throws an IOException.
     * Waypoints linked to this track id in TrackDatabase come first, then one trk with a single
     * trkseg holding every point, so part boundaries are not written. Elevation 0 and timestamp 0
     * are read as missing and left out of each trkpt.
     */
    fun writeGpxFile(file: File, context: Context): File? {
        val format : DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        // Times are written in UTC with a literal Z, as the GPX time format expects.
        format.timeZone = TimeZone.getTimeZone("UTC");

        val waypoints = TrackDatabase.getWaypointsForTrack(this.id)
        try {
            // The creator attribute is the lower-cased app name with spaces removed.
            var creator = context.getString(AppStrings.appName).lowercase(Locale.ROOT)
            creator = creator.replace(" ", "")
            var writer = OutputStreamWriter(FileOutputStream(file), "UTF-8")
            writer.use {
                it.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n")
                it.append("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\""+creator+"\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1/gpx.xsd\">\n")
                for (waypoint in waypoints) {
                    waypoint.writeXml(it)
                }
                it.append("  <trk>\n")
                it.append("    <name>"+TextUtils.htmlEncode(this.name)+"</name>\n")
                if (this.description != "") {
                    // Splitting each "]]>" across two CDATA sections keeps any description text
                    // from closing the section early.
                    it.append("    <desc><![CDATA["+this.description.replace("]]>", "]]]]><![CDATA[>")+"]]></desc>\n")
                }
                it.append("    <extensions><line xmlns=\"http://www.topografix.com/GPX/gpx_style/0/2\">\n")
                // The colour is written as RGB hex without alpha. Opacity is the alpha byte
                // divided by 255, so the default alpha 0xBF gives about 0.749.
                val color = String.format("#%06X", this.color and 0xFFFFFF)
                it.append("      <color>" + color + "</color>\n")
                it.append("      <trackcolor>" + color + "</trackcolor>\n")
                it.append("      <opacity>" + ((this.color shr 24 ) and 0xFF) / 255f.toFloat() + "</opacity>\n")
                it.append("      <trackopacity>" + ((this.color shr 24 ) and 0xFF) / 255f.toFloat() + "</trackopacity>\n")
                it.append("      <width>" + this.lineWidth + "</width>\n")
                it.append("      <weight>" + this.lineWidth.toInt() + "</weight>\n")
                it.append("    </line></extensions>\n")
                it.append("    <trkseg>\n")
                for (p in this.trackPoints) {
                    // coor.y is the latitude and coor.x the longitude throughout this class.
                    it.append("<trkpt lat=\"" + p.coor.y + "\" lon=\"" + p.coor.x + "\">")
                    if (p.elevation != 0.0f) {
                        it.append("\n<ele>" + p.elevation + "</ele>\n")
                    }
                    if (p.timestamp != 0L) {
                        val strDate = format.format(Date(p.timestamp))
                        it.append("<time>" + strDate + "</time>")
                    }
                    it.append("</trkpt>\n")
                }
                it.append("    </trkseg>\n")
                it.append("  </trk>\n")
                it.append("</gpx>\n")
                it.flush()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
        return file
    }

    /**
     * Returns (segment start index, meters, side) for the segment nearest to point. A segment
     * counts only if the projection falls no more than 0.1 of its length beyond either end, and
     * the perpendicular distance is below smallestRatio times the segment's own length, so short
     * segments accept only close points. side is 1 or 2 by the sign of the cross product, telling
     * which side of the travel direction the point lies on. If no segment qualifies, the nearer
     * track endpoint is returned with side 0. Fewer than 2 points give index -1.
     */
    fun findClosestSegment(point: PointF, smallestRatio: Float): Triple<Int, Float, Int> {
        if (trackPoints.size < 2) {
            return Triple(-1, 9999999.0f, 0)
        }
        var distance = 9999999.0f
        var side = 0
        var k = -1
        for ((index, tp) in trackPoints.withIndex()) {
            if (index < trackPoints.size - 1) {
                val tpSuc = trackPoints[index + 1]
                val tX = tpSuc.coor.x
                val minus = tX - tp.coor.x

                val tY = tpSuc.coor.y
                val tY2 = tp.coor.y
                val minusTy = tY - tY2
                val u = ((point.x - tp.coor.x) * minus + (point.y - tp.coor.y) * minusTy) / (minus * minus + minusTy * minusTy)

                if (u > -0.1 && u < 1.1) {
                    val crossPoint = PointF(
                        (tp.coor.x + u * minus),
                        (tp.coor.y + u * minusTy)
                    )
                    val meters = GeoUtils.distanceMeters(point, crossPoint)
                    if (meters < distance) {
                        val maxMeters = GeoUtils.distanceMeters(tp.coor, tpSuc.coor)
                        if (meters < smallestRatio * maxMeters) {
                            side = if ((tpSuc.coor.x - tp.coor.x) *
                                (point.y - tp.coor.y) - (tpSuc.coor.y - tp.coor.y) *
                                (point.x - tp.coor.x) > 0) 1 else 2
                            distance = meters
                            k = index
                        }
                    }
                }
            }
        }
        if (k != -1) {
            return Triple(k, distance, side)
        }
        val pStart = trackPoints[0]
        val pEnd = trackPoints.last()
        val dStart = GeoUtils.distanceMeters(point, pStart.coor)
        val dEnd = GeoUtils.distanceMeters(point, pEnd.coor)
        return if (dStart < dEnd) Triple(0, dStart, 0) else Triple(
            trackPoints.size - 1,
            dEnd,
            0
        )
    }

    /**
     * Copies the raw elevation into smoothedElevation, then replaces it with the mean of a
     * six-point window for each point from index 3 to size - 4. The window runs from three points
     * before to two points after. The first three and last three points keep their raw values, and
     * fewer than 7 points get no averaging. Example: elevations 0, 6, 12, 18, 24, 30, 36 give
     * point 3 the mean of indices 0 to 5, which is 15.
     */
    private fun smoothElevations() {
        for (point in trackPoints) {
            point.smoothedElevation = point.elevation
        }
        if (trackPoints.size < 7) {
            return
        }
        var sum: Float
        for (centerIndex in 3..trackPoints.size - 4) {
            sum = 0.0f
            for (idx in centerIndex - 3..centerIndex + 2) {
                if (idx >= 0) {
                    if (idx < trackPoints.size) {
                        sum += trackPoints[idx].elevation
                    }
                }
            }
            trackPoints[centerIndex].smoothedElevation = sum / 6
        }
    }

    /**
     * Picks and queues spoken cues for the track point nearest ahead of currentLocation. Nothing
     * happens for an empty track, a null location or volume 0. Three values choose the sounds: the
     * turn angle at the nearest point, the slope to the next point and a distance bucket.
     * nearestPoint and lastDirection keep the same cue from being repeated on each location
     * update.
     */
    fun provideDirections(
        currentLocation: PointF?,
        debouncedMeters: Double,
        context: Context,
        volumePreferenceKey: String
    ) {
        if (trackPoints.size == 0) {
            return
        }
        if (currentLocation == null) {
            return
        }
        val sp = SoundPlayer.getInstance(context, volumePreferenceKey)
        if (sp.applyStoredVolume() == 0) {
            return
        }
        val nextTrackCoor = this.findNearestTrackPoint(currentLocation) ?: return

        val distance = GeoUtils
            .distanceMeters(currentLocation, nextTrackCoor.coor)

        var slopeTrackPoint = 0.0
        var angle = 0.0
        val di: Int
        // Turn and slope need a point before and after. At the first or last point, angle is set
        // to 9999, which later selects the "reached" cue.
        if (nextTrackCoor.pointIndex > 0
            && nextTrackCoor.pointIndex < trackPoints.size - 1
        ) {
            val prePoint = trackPoints[nextTrackCoor.pointIndex - 1]
            val sucPoint = trackPoints[nextTrackCoor.pointIndex + 1]
            val angle1 = prePoint.bearingTo(nextTrackCoor)
            val angle2 = nextTrackCoor
                .bearingTo(sucPoint)

            // The turn angle is wrapped into -180..180. Bearings 350 then 10 give -340, which
            // wraps to 20, a slight right by the thresholds below.
            angle = angle2 - angle1
            if (angle > 180) {
                val deltaAngle = 360 - angle
                angle = -deltaAngle
            }
            if (angle < -180) {
                angle += 360
            }

            val horizontalDistance = GeoUtils
                .distanceMeters(nextTrackCoor.coor, sucPoint.coor).toDouble()

            if (horizontalDistance > 0)
                // Slope is in percent, rise over horizontal run: 5 up over 100 gives 5, which
                // selects the "hup" cue below.
                slopeTrackPoint = 100 * (sucPoint.elevation - nextTrackCoor.elevation) / horizontalDistance
        } else {
            angle = 9999.0
        }
        val a = AssetController.getInstance(context)
        // Distance is bucketed so small changes don't produce new announcements. Up to 12 gives
        // 10. Otherwise the first step of 25, 35, … 265 above the distance gives that step minus
        // 5, so 13 gives 20 and 100 gives 100. Any distance left unbucketed stays 9999, which
        // selects the "cont" cue.
        di = if (distance <= 265) {
            var delta = 25f
            var diIn = 9999
            if (distance <= 12f) {
                diIn = 10
            } else {
                while (delta <= 265f) {
                    if (distance < delta) {
                        diIn = delta.toInt() - 5
                        break
                    }
                    delta += 10f
                }
            }
            diIn
        } else {
            9999
        }
        // Nothing is said when the same point was already announced at this bucket or a nearer
        // one. The next branch also stays silent for some step-downs of 10 to 80 from the last
        // bucket while di is at least 20, each larger step needing a larger di. Going from 100 to
        // 90 stays silent, but 100 to 30 is announced.
        if (nextTrackCoor == nearestPoint && di>=lastDirection) {
            // already announced for this point
        } else if (nextTrackCoor == nearestPoint && di>=20 && (di == lastDirection - 10 || (di == lastDirection - 20 && di > 20) || (di == lastDirection - 30 && di > 30) || (di == lastDirection - 40 && di > 30) || (di == lastDirection - 50 && di > 40) || (di == lastDirection - 60 && di > 40)
                || (di == lastDirection - 70 && di > 40) || (di == lastDirection - 80 && di > 40))) {
            // approaching step already announced
        } else {
            // The slope descriptor is opened before the decision below, and every path either
            // queues it or closes it.
            var assetSlope: AssetFileDescriptor? = null
            when {
                slopeTrackPoint > 20 -> {
                    assetSlope = a.openAudioFd("sup")
                }
                slopeTrackPoint > 8 -> {
                    assetSlope = a.openAudioFd("up")
                }
                slopeTrackPoint > 2.5 -> {
                    assetSlope = a.openAudioFd("hup")
                }
                slopeTrackPoint < -20 -> {
                    assetSlope = a.openAudioFd("sdown")
                }
                slopeTrackPoint < -8 -> {
                    assetSlope =  a.openAudioFd("down")
                }
                slopeTrackPoint < -2.5 -> {
                    assetSlope =  a.openAudioFd("hdown")
                }
            }
            nearestPoint = nextTrackCoor
            // A cue is given when debouncedMeters exceeds 30, or when the nearest segment lies
            // within 50 but not at exactly 0. Otherwise the user counts as off the track.
            if (debouncedMeters > 30 || (nextTrackCoor.distanceToTrackLine <= 50 && nextTrackCoor.distanceToTrackLine != 0.0)) {
                this.lastDirection = di
                // Three updates in a row with debouncedMeters of 100 or more queue the "badpos"
                // cue once. The count resets only when a smaller value arrives, so the cue doesn't
                // repeat while the count keeps rising.
                if (debouncedMeters < 100) {
                    offTrackCount = 0
                } else {
                    offTrackCount++
                    if (offTrackCount == 3) {
                        sp.enqueue(AssetController.getSharedInstance().openAudioFd("badpos"))
                    }
                }

                if (di == 9999) {
                    assetSlope?.close()
                    sp.enqueue(AssetController.getSharedInstance().openAudioFd("cont"))
                    sp.playNext()
                } else {
                    var instantDi = false

                    var assetName: AssetFileDescriptor? = null
                    // Angle buckets: within ±18 is straight, up to ±45 slight, up to ±100 normal
                    // and beyond that sharp, with positive angles to the right. Straight sets
                    // instantDi, so no "now" cue is added at bucket 10.
                    if (angle == 9999.0) {
                        assetName =  a.openAudioFd("reached")
                    } else if (angle < 18 && angle > -18) {
                        assetName =  a.openAudioFd("straight")
                        instantDi = true
                    } else if (angle >= 18 && angle < 45) {
                        assetName =  a.openAudioFd("hright")
                    } else if (angle <= -18 && angle > -45) {
                        assetName =  a.openAudioFd("hleft")
                    } else if (angle >= 45 && angle < 100) {
                        assetName =  a.openAudioFd("right")
                    } else if (angle <= -45 && angle > -100) {
                        assetName =  a.openAudioFd("left")
                    } else if (angle >= 100.0) {
                        assetName =  a.openAudioFd("sright")
                    }
                    else if (angle <= -100.0) {
                        assetName =  a.openAudioFd("sleft")
                    }
                    Log.v("smma", "Track provideDirections ang:$angle slope:$slopeTrackPoint dist:$distance di:$di")
                    // Bucket 10 means the point is reached now. Other buckets say "in <dia>
                    // meter", where buckets above 230 are spoken as 250 and those above 200 as
                    // 200. The queue order is distance, then turn, then slope.
                    if (di == 10) {
                        if (!instantDi) {
                            val a_n = AssetController.getSharedInstance().openAudioFd("now")
                            sp.enqueue(a_n)
                        }
                    } else {
                        var dia = di
                        if (dia > 230) {
                            dia = 250
                        } else if (dia > 200) {
                            dia = 200
                        }
                        val a_in = AssetController.getSharedInstance().openAudioFd("in")
                        sp.enqueue(a_in)
                        val diasset =  a.openAudioFd("" + dia)
                        sp.enqueue(diasset)
                        val a_m = AssetController.getSharedInstance().openAudioFd("meter")
                        sp.enqueue(a_m)
                    }
                    if (assetName != null) {
                        sp.enqueue(assetName)
                    }
                    if (assetSlope != null) {
                        sp.enqueue(assetSlope)
                    }
                    sp.playNext()
                }
            } else {
                Log.v("smma", "nextTrackCoor.distanceToTrackLine:${nextTrackCoor.distanceToTrackLine}")
                assetSlope?.close()
                // "off" is queued only on the first off-track update. 987654 in lastDirection
                // marks it as said until a later cue replaces the value.
                if (this.lastDirection != 987654) {
                    sp.enqueue(AssetController.getSharedInstance().openAudioFd("off"))
                    sp.playNext()
                }
                this.lastDirection = 987654
            }
        }
    }

    /**
     * Scans every segment, since nearestIndex is reset to 0 first. It keeps the end point of the
     * closest segment whose projection ratio lies in -0.05..1 and whose LineSegment.distanceTo is
     * under 50. The returned object is the stored Trackpoint, with distanceToTrackLine and
     * pointIndex overwritten. When no segment qualifies, it is the first point with
     * distanceToTrackLine 50, and a single-point track always returns that point.
     */
    fun findNearestTrackPoint(nearbyCoor: PointF?): Trackpoint? {
        if (nearbyCoor==null) {
            Log.v("smma", "Track.getNextTrackCoor nearbyCoor==null")
            return null
        }
        if (this.trackPoints.size < 1) {
            return null
        }
        nearestIndex = 0
        var distance = 50.0
        if (this.trackPoints.size > 1) {
            var idx = this.nearestIndex - 2
            if (idx < 0) {
                idx = 0
            }
            for (i in idx..<this.trackPoints.size-1) {
                val coor1 = this.trackPoints[i].coor
                val coor2 = this.trackPoints[i+1].coor
                val line = LineSegment(coor1, coor2)
                val r = line.projectionRatio(nearbyCoor)
                if (!(r >= -0.05 && r <= 1.0)) {
                    continue
                }
                val lineDistance = line.distanceTo(nearbyCoor)
                if (lineDistance < distance) {
                    if (i+1 >= this.nearestIndex) {
                        this.nearestIndex = i + 1
                        distance = lineDistance
                    }
                }
            }
        }
        val tp = this.trackPoints[this.nearestIndex]
        tp.distanceToTrackLine = distance
        tp.pointIndex = this.nearestIndex
        return tp
    }

    /**
     * Runs on Dispatchers.Default. It sets bit 0b1 on points inside any forest polygon, then bit
     * 0b1 in bitsAvailable, and calls onDone on that background thread. Only the first list that
     * is a forest and shown triggers the test, yet each point is tested against all lists. A null
     * hit test means the data is not loaded: bit 0b1 of bitsAvailable is cleared and the whole
     * pass is retried after one second from a Timer thread. If no forest list is shown, bit 0b1 is
     * still set with no points flagged.
     */
    private fun addForestToRoute(forests: List<MapObjectList>, onDone: () -> Unit) {
        CoroutineScope(Dispatchers.Default).launch {

            val start = System.currentTimeMillis()
            trackPoints.forEach { tp ->
                tp.bits = tp.bits and 0b1.inv()
            }
            for (forest in forests) {
                if (forest.isForest && forest.showObjects) {
                    for (tp in this@Track.trackPoints) {
                        val isForest = GeoUtils.hitTestPolygons(tp.coor, forests)
                        if (isForest == null) {
                            this@Track.bitsAvailable = this@Track.bitsAvailable and 0b1.inv()
                            Log.i("forest", "Forest data not yet ready.")
                            val retryTimer = Timer()
                            retryTimer.schedule(object : TimerTask() {
                                override fun run() {
                                    retryTimer.cancel()
                                    addForestToRoute(forests, onDone)
                                }
                            }, 1000)
                            return@launch
                        }
                        if (isForest) {
                            tp.bits = tp.bits or 0b1
                        }
                    }
                    this@Track.bitsAvailable = this@Track.bitsAvailable or 0b1
                    Log.i("forest", "Added forest to route in %.3fs".format((System.currentTimeMillis() - start) / 1000.0))

                    onDone()
                    return@launch
                }
            }
            this@Track.bitsAvailable = this@Track.bitsAvailable or 0b1
            Log.i("forest", "No forest data available.")
            onDone()
            return@launch
        }
    }

    /**
     * Marks points near a cycling-network line with bit 0b10. It uses the first shown
     * cycling-network list that covers either corner of the track's bounding box. Without one, bit
     * 0b10 of bitsAvailable is set with no points flagged. If fetchLinesInBox returns false, the
     * pass is retried after 100 ms in a new coroutine. onDone runs on a background thread, which
     * is why refreshGraph uses postInvalidate.
     */
    private fun addPavedToRoute(paved: List<MapObjectList>, onDone: () -> Unit) {
        CoroutineScope(Dispatchers.Default).launch {
            val start = System.currentTimeMillis()
            Log.i("Map", "Adding paved to route...")
            val trackCoords = this@Track.trackPoints.map { trackPoint ->
                trackPoint.coor
            }
            val bounds = GeoUtils.boundsOfPoints(trackCoords)

            var pavedCount = 0
            var access: MapObjectList? = null
            var bestLines: MutableList<Triple<Float,Float,Boolean>> = mutableListOf()
            paved.forEach { area ->
                if (access == null && area.isCyclingNetwork && area.showObjects && (area.isCovered(PointF(bounds.minLon, bounds.minLat))
                            || area.isCovered(PointF(bounds.maxLon, bounds.maxLat)))) {
                    access = area
                }
            }
            if (access == null) {
                bitsAvailable = bitsAvailable or 0b10
                Log.i("Map", "No paved data available for area of track.")
                onDone()
                return@launch
            }
            if (access!!.fetchLinesInBox(6, bounds.minLon, bounds.maxLon, bounds.minLat, bounds.maxLat, bestLines)) {
                if (bestLines.size>1) {
                    this@Track.trackPoints.forEach { trackPoint ->
                        var pointIsClose = false
                        // Consecutive entries of bestLines form segments. An entry whose third
                        // value is true ends no segment, so the pair leading to it is skipped.
                        for (i in 1..bestLines.size - 1) {
                            val pt = trackPoint.coor
                            val p1 = bestLines[i]
                            if (p1.third) {
                                continue
                            }
                            // line points are stored as (y, x, flag)
                            val p0 = bestLines[i-1]
                            val dx = p0.second - pt.x
                            val dy = p0.first - pt.y
                            // A cheap squared-distance check in coordinate units against the
                            // segment's first point runs before the projection and the meter
                            // distance are computed.
                            if ((dx * dx + dy * dy) > 2.0249998e-05f) {
                                continue
                            }
                            // projection of the point onto the line segment
                            val t =
                                ((pt.x - p0.second) * (p1.second - p0.second) + (pt.y - p0.first) * (p1.first - p0.first)) /
                                    ((p1.second - p0.second) * (p1.second - p0.second) + (p1.first - p0.first) * (p1.first - p0.first))
                            // The projection may fall up to 0.05 of the segment beyond either end.
                            // Being within 5 meters of the projected point counts as paved, and
                            // the first match ends the search for this point.
                            if (t > -0.05 && t < 1.05) {
                                val closestPt = PointF(p0.second + t * (p1.second - p0.second),
                                                        p0.first + t * (p1.first - p0.first))
                                val metersToLine = GeoUtils.distanceMeters(pt, closestPt)
                                if (metersToLine < 5.0f) {
                                    pointIsClose = true
                                    break
                                }
                            }
                        }
                        if (pointIsClose) {
                            trackPoint.bits = trackPoint.bits or 0b10
                            pavedCount++
                        }
                    }
                }
                this@Track.bitsAvailable = this@Track.bitsAvailable or 0b10
                Log.i("Map", "Added paved ($pavedCount/${this@Track.trackPoints.size}) to route in %.3fs".format((System.currentTimeMillis() - start) / 1000.0))
                onDone()
                return@launch
            }
            Log.i("Map", "Paved data currently not accessible.")
            delay(100)
            addPavedToRoute(paved, onDone)
            return@launch
        }
    }

    /**
     * Runs on the caller's thread. It iterates over the points of track but updates bitsAvailable
     * of this track. Bits 0b100 and 0b1000 are cleared first, both in bitsAvailable and on each
     * point. For each point, the sun position is set for its pause-adjusted time. shadowLevel bit
     * 0b10 then maps to point bit 0b100, and bit 0b1 to point bit 0b1000. Only 0b100 is set back
     * in bitsAvailable, and onDone is posted to the UI thread.
     */
    private fun addShadesToRoute(track: Track, mapActivity: MapActivity, onDone: () -> Unit) {
        val start = System.nanoTime()
        Log.i("Trackshade", "Adding shade to route...")
        this@Track.bitsAvailable = this@Track.bitsAvailable and (0b1100).inv()
        track.trackPoints.forEachIndexed { ptIndex, trackPoint ->
            trackPoint.bits = trackPoint.bits and (0b1100).inv()
            // The millisecond timestamp becomes seconds, pauses before this point are added, and
            // the result goes back to milliseconds for the Date.
            val timeSeconds = getPauseAdjustedTime(mapActivity, ptIndex, (trackPoint.timestamp / 1000).toDouble()).toLong()
            val pt = trackPoint
            SunShadow.computeSunPosition(Date(timeSeconds * 1000L), pt.coor)
            val shadeLevel = SunShadow.shadowLevel(pt.coor.y,
                pt.coor.x, pt.elevation, true)
            if ((shadeLevel and 0b10) != 0) {
                trackPoint.bits = trackPoint.bits or 0b100
            }
            if ((shadeLevel and 0b1) != 0) {
                trackPoint.bits = trackPoint.bits or 0b1000
            }
        }
        this.bitsAvailable = this.bitsAvailable or 0b100
        Log.i("Trackshade",  "Added shades to route in %.3fs".format((System.nanoTime() - start) / 1000000000.0))
        mapActivity.runOnUiThread {
            onDone()
        }
    }

    /**
     * Runs addShadesToRoute on a new thread so the per-point sun computation stays off the UI
     * thread. onDone still arrives on the UI thread.
     */
    fun addShadesInBackground(mapActivity: MapActivity, track: Track, onDone: () -> Unit) {
        Thread(Runnable {
            addShadesToRoute(track, mapActivity, onDone)
        }).start()
    }

    /**
     * Resetting bitsAvailable to 0 also drops the shade bit. After clearing the forest and paved
     * bits on every point, the forest pass runs, and the paved pass starts only when it finishes,
     * so the two never run at the same time. postInvalidate is used because onDone arrives on a
     * background thread.
     */
    fun refreshGraph(mapObjects: List<MapObjectList>, trackGraphView: TrackGraphView) {
        this.bitsAvailable = 0 // cleared until forest and paved flags have been added to the track points
        for (point in this.trackPoints) {
            point.bits = point.bits and (0b11).inv()
        }
        addForestToRoute(mapObjects) {
            addPavedToRoute(mapObjects) {
                trackGraphView.postInvalidate()
            }
        }
    }

    /**
     * Fills times from 0 onward. For each step, GeoUtils.estimateDuration takes the distance and
     * the two smoothed elevations, and its result is multiplied by 1000 and added as milliseconds.
     * Nothing happens for an empty track, when the first elevation is 0, or when the last point
     * already has a positive time. Smoothing runs first when the -999 marker is present. A point
     * that starts a new part copies the previous time, so a jump between parts adds no time.
     */
    fun estimateTimestamps() {
        if (this.trackPoints.size==0) {
            return
        }
        if (this.trackPoints[0].elevation==0.0f) {
            // no time estimation if no elevation data
            return
        }
        val count = this.trackPoints.size
        if (this.trackPoints.first().smoothedElevation < -500f) {
            smoothElevations()
        }
        // Still below -500 after smoothing means the first point's raw elevation is itself below
        // -500, because index 0 keeps its raw value; the track is then left without estimated
        // times.
        if (this.trackPoints.first().smoothedElevation < -500f) {
            return
        }
        if (this.trackPoints.last().timestamp > 0) {
            return
        }
        this.trackPoints[0].timestamp = 0
        if (count>=2) {
            for (i in 1..<count) {
                val prev = this.trackPoints[i-1]
                val pt = this.trackPoints[i]
                if (pt.newPart) {
                    this.trackPoints[i].timestamp = this.trackPoints[i-1].timestamp
                    continue
                }
                val distance = GeoUtils.distanceMeters(prev.coor, pt.coor)
                val duration = GeoUtils.estimateDuration(distance, this.trackPoints[i-1].smoothedElevation, this.trackPoints[i].smoothedElevation)
                this.trackPoints[i].timestamp = this.trackPoints[i-1].timestamp + (duration * 1000).toLong()
            }
        }
    }

    /**
     * Returns the earliest point time, not the first point's time, so reordered points give the
     * same result. If that minimum is 0, as with estimated times or any point lacking a time, the
     * track's own timestamp is used.
     */
    fun getStartDate() : Date {
        if (this.trackPoints.size==0) {
            return Date(this.timestamp)
        }
        var oldest: Long = this.trackPoints.first{ v -> true}.timestamp
        for (pt in this.trackPoints) {
            if (oldest > pt.timestamp) {
                oldest = pt.timestamp
            }
        }
        if (oldest == 0L) {
            oldest = this.timestamp
        }
        return Date(oldest)
    }

    // adds the pauses of the waypoints located before the given point to the time
    fun getPauseAdjustedTime(mapActivity: MapActivity, ptIndex: Int, disabledTimestamp: Double): Double {
        // Adds to disabledTimestamp, in seconds, the pauseSeconds of each waypoint whose closest
        // segment index lies before ptIndex. The pause list is built on first use from
        // mapActivity.visibleTracks, keeping only entries within 250 meters of a segment as found
        // by findClosestSegment with ratio 2. After that it is reused on every later call without
        // being rebuilt. Example: pauses (3, 600) and (10, 300) add 600 s for ptIndex 5 and 900 s
        // for ptIndex 11.
        var timeSeconds = disabledTimestamp
        if (pauses == null) {
            // read pause info on demand
            pauses = mutableListOf()
            mapActivity.visibleTracks.forEach { waypoint ->
                val (id, distance) = findClosestSegment(waypoint.coor, 2f)
                if (id < 0 || id >= trackPoints.size || distance > 250f) {
                    return@forEach
                }
                val pauseSeconds = waypoint.pauseSeconds
                if (pauseSeconds > 0) {
                    pauses?.add(Pair(id, pauseSeconds))
                }
            }
        }
        pauses?.forEach { (pauseId, pauseSeconds) ->
            if (pauseId < ptIndex) {
                timeSeconds += pauseSeconds;
            }
        }
        return timeSeconds;
    }

    private fun updateElevations() {
        // All elevations are zeroed first, so each one is fetched again. Values of -1000 or below
        // count as missing and stay 0. Recorded times are kept; estimated ones start at 0.
        this.resetPointValues(keepTimes = trackPoints.first().timestamp != 0L)
        var startTp: PointF? = null
        var min = 10000.0f
        var max = 0.0f
        var i = 0
        for (tp in trackPoints) {
            if (startTp == null) {
                startTp = tp.coor
            }
            GeoUtils.distanceMeters(tp.coor, startTp)
            var E = tp.elevation
            if (E == 0.0f) {
                E = DhmTileCache.getAltitude(tp.coor, true)
                if (E > -1000.0f) {
                    tp.elevation = E

                } else {
                    tp.elevation = 0.0f
                    E = 0.0f
                }
            }
            if (E > 0.0f && E < min) {
                min = E
            }
            if (E > max) {
                max = E
            }
            startTp = tp.coor
            trackPoints[i].elevation = E
            i++
        }
        // Timestamps are estimated only when resetPointValues cleared the recorded ones, because
        // estimateTimestamps skips a track whose last point has a time. Smoothing runs again
        // afterwards so smoothedElevation matches the refetched values.
        estimateTimestamps()
        smoothElevations()
    }

    /**
     * Returns GeoUtils.trackDistance from startIdx divided by 1000, which describe shows as the km
     * figure.
     */
    fun elapsedSeconds(startIdx: Int): Float {
        return GeoUtils.trackDistance(this, startIdx)  / 1000.0f
    }

    /**
     * Clears bits 0b100 and 0b1000 on every point of the given track, the same pair
     * addShadesToRoute sets. bitsAvailable is left unchanged.
     */
    fun clearSpeedFlags(track: Track) {
        for (i in 0..track.trackPoints.size-1) {
            val tp = track.trackPoints[i]
            tp.bits = tp.bits and 0b1100.inv()
        }
    }

    // implement GooglePlayLocationController.LocationDelegate
    override fun onLocationChanged(location: Location?) {
        // Turns each fix into a point with x as longitude and y as latitude. Fixes with a
        // horizontal accuracy of 250 or more are logged and dropped. When vertical accuracy is
        // worse than 50, the altitude is replaced by the previous point's elevation, or 0 for the
        // first point; before API 26, or without a vertical value, horizontal accuracy stands in
        // for it.
        if (null != location) {
            val latitude = location.latitude
            val longitude = location.longitude
            var elevation = location.altitude.toFloat()
            val horizontalAccuracy = location.accuracy
            var verticalAccuracyMeters = horizontalAccuracy
            if (Build.VERSION.SDK_INT >= 26) {
                if (location.hasVerticalAccuracy()) {
                    verticalAccuracyMeters = location.verticalAccuracyMeters
                }
            }
            logDebug(this) { "TRACK GOT LOCATION: LAT: " + latitude + " LON: " + longitude + " (Acc: " + horizontalAccuracy + ") Elevation: " + elevation +
                    " (VertAcc: " + verticalAccuracyMeters + ") BEARING: " + location.bearing
            }
            val p = PointF(longitude.toFloat(), latitude.toFloat())
            val newPart = this.trackPoints.size == 0
            val timestamp = location.time

            if (horizontalAccuracy < 250) {
                if (verticalAccuracyMeters > 50) {
                    if (trackPoints.size > 0) {
                        elevation = trackPoints.last().elevation
                    } else {
                        elevation = 0f
                    }
                }
                this.addPoint(
                    coor = p,
                    elevation = elevation,
                    newPart = newPart,
                    timestampMs = timestamp
                )
            } else {
                logError(this) { "Not adding LOCATION, Accuracy is: " + horizontalAccuracy }
            }
        }
    }

    /**
     * Splits track into parts at the newPart flags and simplifies each part of more than 3 points
     * with GeoUtils.simplifyTrack and minAngle. Parts of 3 or fewer points are dropped. The first
     * point of each simplified part is flagged newPart so the parts stay apart. The result is a
     * copy of track holding the new list, with every other property taken over.
     */
    fun simplifyTrack(track: Track, minAngle: Double): Track {
        val segments = mutableListOf<MutableList<Trackpoint>>()
        var currentSegment = mutableListOf<Trackpoint>()

        // Points before the first newPart point are not collected; addPoint and addTrackPoint flag
        // the first point, so normally none are lost. Reaching the last point closes the current
        // part.
        track.trackPoints.forEachIndexed { index, point ->
            if (point.newPart && currentSegment.isNotEmpty() ) {
                segments.add(currentSegment)
                currentSegment = mutableListOf()
                currentSegment.add(point)
            } else if (point.newPart && currentSegment.isEmpty() ) {
                currentSegment = mutableListOf()
                currentSegment.add(point)
            } else if (currentSegment.isNotEmpty()) {
                currentSegment.add(point)
            }
            if (index + 1 == track.trackPoints.size) {
                segments.add(currentSegment)
            }
        }

        val resultPoints = mutableListOf<Trackpoint>()
        // An empty track leaves segments empty, so the empty current part is added here and then
        // skipped by the size check.
        if (segments.isEmpty()) {
            segments.add(currentSegment)
        }
        for (segment in segments) {
            if (segment.size > 3) {
                if (track.trackPoints[0].id == 1) {
                    segment.removeAt(segment.last().pointIndex)
                }
                val fltr_points = GeoUtils.simplifyTrack(segment, minAngle)
                fltr_points[0].newPart = true
                resultPoints.addAll(fltr_points)
            }
        }
        return track.copy(trackPoints = resultPoints)
    }
}
