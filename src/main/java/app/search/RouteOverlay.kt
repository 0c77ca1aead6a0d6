/*
 * Builds and maintains a time-ordered list of CompanionEntry rows for one track: points of
 * interest from the map databases, nearby public transport lines, climbs and descents, kilometre
 * and thousand-metre markers, turns, the highest point, the start and a movable current-position
 * row. toggle sets up the views once and, when a track is available, calls buildEntries, which
 * gathers and thins the rows, assigns their times and ends with refreshForPosition. updatePosition
 * re-runs refreshForPosition whenever the track segment nearest the map centre changes; each
 * refresh re-sorts by time and drops near-duplicates. For a future start with a route date,
 * loadWeather requests forecasts, stores them by row text and applies them on the next refresh.
 * captureGuideImage renders the laid-out list into a bitmap, and a refresh with guideImg sets
 * drawn after the next layout.
 */
package app.search

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.ScrollView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.createBitmap
import androidx.core.graphics.scale

import com.ralsaria.mapslibrary.CompanionEntry
import com.ralsaria.mapslibrary.DownloadManager
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.smma.CompanionView
import com.ralsaria.smma.MainActivity
import com.ralsaria.smma.R

import glyphs.GlyphSupport

import app.data.Track

import app.weather.WeatherReport

import app.util.ColorResolver

import kotlin.math.abs
import kotlin.math.roundToInt

// Description of the route
/*
 Used for:
 -- Describing a route in the companion widget, synchronized with the "current position"
 -- Export of a route guide to PDF
 */
class RouteOverlay(mainActivity: MainActivity) {
    /**
     * Declared before the icon fields because property initializers run in declaration order and
     * the icon initializers pass activity to loadBitmap.
     */
    var activity: MainActivity = mainActivity
    /**
     * True while the overlay is shown; updatePosition ignores position changes unless it is set.
     */
    var active = false
    var track: Track? = null
    /**
     * Stays 0.0 for the first point or when the first point has no timestamp.
     */
    var elapsedSeconds = 0.0 // seconds of travel time from start to currently selected point
    /**
     * Timestamp of the first track point in seconds, set in buildEntries and subtracted to turn
     * timestamps into seconds from the start.
     */
    private var startSeconds = 0.0
    private var scrollView: ScrollView? = null // outer scroll view containing the main layout
    var layout: ConstraintLayout? = null // as background to scroll view
    var companionView: CompanionView? = null // component to show the list and provide scrolling interaction
    private var toggleButton: ImageButton? = null
    private var dragHandle: ImageButton? = null
    /**
     * Pointer rawY and scroll view height are captured on ACTION_DOWN, so each ACTION_MOVE resizes
     * relative to where the drag began.
     */
    private var touchStartY = 0f
    private var startHeight = 0
    /**
     * Set through activity.routeOverlay by the layout listener registered in refreshForPosition;
     * no code here resets it to false.
     */
    var drawn = false // set once the CompanionView has been laid out for the guide image
    // Entries and data for each line; Updated if position changes (showing where we are on the anticipated overall route)
    var entries = mutableListOf<CompanionEntry>() // Main list for display
    /**
     * -1 means no segment has been chosen; toggle resets it to -1 when hiding, so the next
     * updatePosition after reopening treats the position as unset.
     */
    private var selectedIndex = -1 // Currently selected track point
    /**
     * These bitmaps are loaded once per instance and shared by many rows; Bitmap equality is by
     * reference, so removeOverlaps and the end-icon checks only match rows that hold these exact
     * objects.
     */
    val iconUp = loadBitmap(activity, R.drawable.arrow_up)
    val iconDown = loadBitmap(activity, R.drawable.arrow_down)
    val startIcon = loadBitmap(activity, R.drawable.output_onlinepngtools)
    val kmIcon = loadBitmap(activity, R.drawable.km_symbol)
    val upArrowIcon = loadBitmap(activity, R.drawable.arrow_up_symbol)
    val downArrowIcon = loadBitmap(activity, R.drawable.arrow_down_symbol)
    val endIcon = loadBitmap(activity, R.drawable.checkeredflag)
    /**
     * Keyed by row text; buildEntries clears it and the loadWeather callback fills it.
     */
    private var weatherByKey = mutableMapOf<String, String>() // simulated weather entries received, to be applied when refreshing points

    /**
     * Orders rows by position along the track, so rows that are close on the route end up next to
     * each other before removeOverlaps runs.
     */
    class EntryIndexComparator : Comparator<CompanionEntry> { override fun compare(a: CompanionEntry, b: CompanionEntry) = compareValues(a.trackIndex, b.trackIndex) }
    /**
     * Orders rows by their time field, which holds seconds from the start.
     */
    class EntryDistanceComparator : Comparator<CompanionEntry> { override fun compare(a: CompanionEntry, b: CompanionEntry) = compareValues(a.time, b.time) }

    /**
     * Recomputes elapsedSeconds for guideIndex and moves the first type-1 row to the segment
     * nearest the map centre. It then re-sorts by time, drops near-duplicates, applies stored
     * weather and redraws; with guideImg it also arranges for drawn to be set after the next
     * layout.
     */
    private fun refreshForPosition(guideIndex: Int, guideImg: Boolean) { // if guideImg=true, to prepare an image to be printed
        val t = track!!
        // elapsedSeconds is the pause-adjusted time returned for guideIndex minus the first
        // point's timestamp in seconds; index 0 or a first timestamp of 0 gives 0.0.
        if (t.trackPoints.first().timestamp != 0L && guideIndex > 0)
            elapsedSeconds = (if (guideIndex < t.trackPoints.size)
                    t.getPauseAdjustedTime(activity, guideIndex, t.trackPoints[guideIndex].timestamp / 1000.0) else t.trackPoints[0].timestamp / 1000.0) -
                t.trackPoints[0].timestamp / 1000.0
        else elapsedSeconds = 0.0
        // Dynamic points of time of the guide
        val sel = t.findClosestSegment(activity.mapView.center, 0.2f)
        val currentSegment = sel.first // selected relevant point on track for the cyan line, adjust the selection
        // Only the first type-1 row is changed: all other types are skipped, and the loop breaks
        // after that row.
        for (c in entries) {
            if (c.type != 1)
                continue // start point (cyan)
            // A time of -1.0 sorts this row to the top when the centre is not near a segment that
            // has a following point.
            c.time = -1.0
            if (currentSegment >= 0 && currentSegment < t.trackPoints.size - 1) {
                c.text = t.describe(currentSegment, false, 2, activity.mapView.whichTrackInfoIcon())
                c.textdetail = t.describe(currentSegment, false, 1, activity.mapView.whichTrackInfoIcon())
                // Seconds from the start, the same scale as the other rows, so the sort below
                // places this row among them; a segment stamped 900 s after the first point gets
                // time 900.0.
                c.time = t.trackPoints[currentSegment].timestamp / 1000.0 - startSeconds
                c.coor = activity.mapView.center
                c.trackIndex = currentSegment
            }
            break
        }

        // Must run after the current-position time is updated and before the duplicate pass, which
        // only looks back at the five preceding rows in time order.
        entries.sortWith(EntryDistanceComparator()); // Sort entries by time

        // Remove duplicate entries in local neighborhood (e.g. shops in same building)
        var startIdx = 0
        // Each row is compared with up to five preceding rows; a match needs equal text, an equal
        // first word of textdetail and less than 250 m between them. After a removal startIdx
        // stays the same, because the next row has shifted into that slot.
        while (startIdx < entries.size) {
            var removed = false
            for (s in (startIdx - 5) until startIdx) if (s >= 0 && entries[s].text == entries[startIdx].text &&
                entries[s].textdetail.substringBefore(" ") == entries[startIdx].textdetail.substringBefore(" ") &&
                (GeoUtils.distanceMeters(entries[startIdx].coor, entries[s].coor) < 250)) {
                // remove newer one (more right in GuideView), but never the one with the end icon
                if (entries[startIdx].icon == endIcon) break
                entries.removeAt(startIdx)
                removed = true
                break
            }
            if (!removed) startIdx++
        }

        // Weather is applied only when the map has a positive route date; rows whose text matches
        // a stored key receive the forecast.
        if ((activity.mapView.routeDate?.time ?: 0) > 0) {
            // Write the newly received simulated weather entries
            for (c in entries.indices) {
                val e0 = entries[c]
                val w = weatherByKey[e0.text]
                // copy creates a new row object, so the list slot is replaced and the old instance
                // is left unchanged.
                if (w != null) entries[c] = e0.copy(weather = w)
            }
        }

        // Setting the controller on every refresh keeps the view reading this overlay's current
        // list.
        companionView?.controller = this
        companionView?.invalidate() // redraw texts

        // For the printable guide, a one-shot global-layout listener posts to the main looper,
        // sets drawn on the activity's routeOverlay and then removes itself.
        if (guideImg) {
            val handler = Handler(Looper.getMainLooper())
            Log.d("PDF_CREATION", "Waiting for CompanionView onDraw to finish")
            companionView?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    handler.post {
                        Log.d("PDF_CREATION", "CompanionView onDraw finished")
                        activity.routeOverlay?.drawn = true
                        companionView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    }
                }
            })
        }
    }

    /**
     * Renders a drawable at its intrinsic size into a new bitmap; the !! throws if the resource is
     * not found, and createBitmap needs a positive intrinsic width and height.
     */
    private fun loadBitmap(context: Context, resId: Int): Bitmap {
        val drawable = ColorResolver.getDrawable(context, resId)!!
        val bitmap = createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height )
        drawable.draw(canvas)
        return bitmap
    }

    // Scrolls to the given entry
    fun scrollToEntry(index: Int, passedEntries: MutableList<CompanionEntry>) {
        // An out-of-range index is ignored; otherwise the outer scroll view jumps to the row's
        // starty, truncated to whole pixels.
        if (index < 0 || index >= passedEntries.size) return
        val entry = passedEntries[index]
        scrollView?.scrollTo(0, entry.starty.toInt())
    }

    /**
     * Hides the overlay when it is active. Otherwise it does the one-time view setup, picks a
     * track and, if there is one, builds the rows, shows the layout and syncs with the map centre.
     */
    fun toggle() {
        if (active) { active = false; layout?.visibility = View.GONE; selectedIndex = -1
        } else {
            // Setup runs only while companionView is still null, so it happens once after a
            // successful lookup.
            if (companionView == null) {
                // === Initialization
                layout = activity.findViewById<ConstraintLayout>(R.id.guideLayout) // layout with button and background for guide
                scrollView = activity.findViewById<ScrollView>(R.id.routeOverlayScrollView) // outer scroll view containing the main layout
                companionView = activity.findViewById<CompanionView>(R.id.routeOverlayView) // component to show the list data
                // Button to toggle the overlay
                toggleButton = activity.findViewById<ImageButton>(R.id.routeOverlayButton)
                // Drag handle for vertical increase/decrease of height
                dragHandle = activity.findViewById<ImageButton>(R.id.dragHandle)
                // The maximum height is half the screen height in pixels, at least 150 px; the
                // minimum is 150 dp converted to pixels.
                val maxHeight = (Resources.getSystem().displayMetrics.heightPixels / 2).coerceAtLeast(150)
                val minHeight = GeoUtils.dpToPx(150f, activity).toInt()
                dragHandle?.setOnTouchListener { _, event ->
                    activity.handleUserInteraction() // user interaction
                    val params = scrollView?.layoutParams
                    when (event.action) {
                        // The starting height is read from the layout params, or 0 if there are
                        // none.
                        MotionEvent.ACTION_DOWN -> { touchStartY = event.rawY; startHeight = params?.height ?: 0 }
                        MotionEvent.ACTION_MOVE -> {
                            val dy = event.rawY - touchStartY
                            // Example: startHeight 600 and a drag of 120 px downward give 720,
                            // which is then clamped to minHeight..maxHeight.
                            val newHeight = (startHeight + dy.toInt())
                            params?.height = newHeight.coerceIn(minHeight, maxHeight); scrollView?.layoutParams = params
                        }
                    }
                    // Returning true consumes every touch on the handle, including actions the
                    // when block ignores.
                    true; }
                toggleButton?.setOnClickListener { toggle() }

                // Counts how many times the overlay has been set up and stores the count in
                // preferences.
                val count = activity.prefs.getInt("companioncounter", 0) + 1
                activity.prefs.edit().putInt("companioncounter", count).apply()
            }
            // The first map track is used; if the map has none but an earlier track remains, that
            // track is put back at the front of the map's tracks.
            if (activity.mapView.tracks.isNotEmpty()) track = activity.mapView.tracks[0] // use the first track
            else if (track != null) activity.mapView.tracks.add(0, track!!)
            // Without a track the overlay stays inactive and hidden.
            if (track != null) {
                active = true
                buildEntries()
                layout?.visibility = View.VISIBLE // show overlay
                updatePosition()
            }
        }
    }

    // Build entry list initially and for detailed overview
    private fun buildEntries() {
        // Rebuilds all rows for the track from scratch, assigns times relative to the first point
        // and adds derived markers. It then calls refreshForPosition(0) and, for a start in the
        // future, loadWeather. The track must be non-null and have at least one point, because
        // first() and index 0 are used.
        val t = track!!

        // === POIs with specific-data db, along track just computed = OSM db
        entries = mutableListOf()
        weatherByKey = mutableMapOf()
        var mapObjects = activity.mapView.mapObjectsList
        // POI sources are looked up by database file name; any database that is missing is skipped
        // by ?.let.
        mapObjects["osm_pois_" + activity.getString(R.string.osmCategory) + ".db"]?.let {
            entries.addAll(it.getPoisAlongTrack(t)) }
        mapObjects["ch_oev.db"]?.let { entries.addAll(it.getPoisAlongTrack(t)) }
        // ch public transport
        val category = activity.getString(R.string.osmCategory)
        // An additional database is used only if it is selected in preferences and listed among a
        // map type's downloads for the current category; map types without downloads for that
        // category are skipped by continue.
        val dbs_additional = activity.prefs.getStringSet("com.ralsaria.smma.pref_OSMAdditional", setOf())?.toTypedArray()
        for (mapType in activity.mapTypes) {
            for (b in mapType.db_downloads?.get(category) ?: continue) {
                dbs_additional?.forEach { if (b.db == it)
                    mapObjects[it]?.let { m -> entries.addAll(m.getPoisAlongTrack(t)) }
                }
            }
        } // additional point-specific DBs
        entries.addAll(activity.nameObjects.getPoisAlongTrack(t, ))
        // Sorting by track index is needed because removeOverlaps only compares each row with the
        // next six rows.
        entries.sortWith(EntryIndexComparator())
        removeOverlaps()
        // === POIs with specific-data db, along track just computed = Wikipedia db
        mapObjects["ch_wiki_" + activity.getString(R.string.osmCategory) + ".db"]?.let {
            // Wikipedia rows are added after removeOverlaps has run, so they are never thinned by
            // it.
            entries.addAll(it.getPoisAlongTrack(t)) }

        // === Public transport lines
        for (line in activity.visibleTracks) {
            // Find nearest segment and position for each of these public transport tracks
            val sel = t.findClosestSegment(line.coor, 2.0f)
            // Each visible line is matched to its nearest track segment; lines with no segment or
            // more than 250 m away are skipped.
            val seg = sel.first; val dist = sel.second; val side = sel.third
            if (seg < 0 || seg >= t.trackPoints.size || dist > 250.0f) continue // not close to it
            // The side text rounds to tens: 134 m gives (134 + 5) / 10 * 10 = 130 and 146 m gives
            // 150. At 30 m or less the text is empty, and side codes other than 1 or 2 add no
            // direction.
            val sideText = if (dist <= 30.0f) "" else "(" + ((dist + 5).toInt() / 10 * 10) + " m" +
                    when (side) {
                        1 -> { " " + activity.getString(R.string.left)	}
                        2 -> { " " + activity.getString(R.string.right)	}
                        else -> "" // "on route"
                    } + ")"
            // Rendered text icon if it can be displayed, else the transit icon
            val itemIcon = if (!GlyphSupport.getInstance().canRender(line.description)) loadBitmap(activity, R.drawable.ic_transit)
                else GeoUtils.emojiToBitmap(activity, line.description, 60f)
            // Type 5 marks transit rows; their time stays 0.0 until the point loop below reaches
            // index seg.
            entries.add(CompanionEntry (seg, 5, line.coor, 0.0, line.name, sideText, itemIcon,
                0f, 0f, 0f,0, null, line.pauseSeconds))
        }

        // === LOOP THROUGH ALL TRACKPOINTS
        if (t.trackPoints.first().timestamp == 0L) t.estimateTimestamps() // all at once
        // By here the points have timestamps, estimated just above when the first one was 0.
        var locationOld = t.trackPoints[0].coor
        var maxElevPos = -1; var minElevPos = -1 // Max/Min elevation points
        // turnPos starts at -10 so a turn can be reported from index 1, and slopePosition starts
        // at -100 so a slope can begin at the first points.
        var totalDistance = 0.0f; var totalDistanceOld = 0.0f; var elevOld = 0f; var turnPos = -10
        val elevDifferences = ArrayList<Float>(); val distances = ArrayList<Float>()
        var slopePosition = -100

        // Precomputes each segment's elevation change and length: element j of both lists
        // describes the step from point j to point j + 1, so each list has one element fewer than
        // the points.
        var locationSlope = t.trackPoints[0].coor
        var ele = t.trackPoints[0].elevation
        // Vorabberechnungen ausführen
        for (i in 1 until t.trackPoints.size) {
            val point = t.trackPoints[i]
            val newElevation = point.elevation
            val newLocation = point.coor
            elevDifferences.add(newElevation - ele)
            distances.add(GeoUtils.distanceMeters(locationSlope, newLocation))
            locationSlope = newLocation
            ele = newElevation
        }

        // Main pass over every point: it tracks extreme elevations, gives times to rows already
        // tied to this index, and adds slope, kilometre, thousand-metre, total and turn rows.
        var windowSize = 0.0f; for (i in t.trackPoints.indices) {
            val ele = t.trackPoints[i].elevation
            val loc = t.trackPoints[i].coor
            // The strict comparisons keep the first point reached when several points share the
            // extreme elevation.
            if (maxElevPos < 0 || t.trackPoints[maxElevPos].elevation < ele) maxElevPos = i
            if (minElevPos < 0 || t.trackPoints[minElevPos].elevation > ele) minElevPos = i
            val m = t.trackPoints[i].timestamp / 1000.0
            if (i == 0) startSeconds = m // initialize
            val current = m - startSeconds
            // Rows at this index get 0.1 + seconds from start + 0.8 × their dist, so they sort
            // after markers at the same point, which use offsets 0.01 or 0.03; 600 s with dist 50
            // gives 640.1.
            loc.let { location -> entries.forEach { if (it.trackIndex == i) { it.time = 0.1 + current + it.dist * 0.8 }} }
            if (i > 0) totalDistance += distances[i - 1]

            // This guard keeps distances[i] and elevDifferences[i] valid and leaves out the last
            // segments.
            if (i < distances.size - 1) {
                val elevDifference = elevDifferences[i]
                val d = distances[i]
                // Grade of the segment that starts at point i; 12 m up over 100 m gives 0.12.
                val derivation = (elevDifference / d).toDouble()
                // A climb starts on a grade above 10%, more than two points after the previous
                // slope ended. The window then grows one segment at a time while the next four
                // segments average at least 2%, and it stops four segments before the end.
                if (derivation > 0.1 && (i - slopePosition) > 2) {
                    var counter = i + 1
                    windowSize = distances[i]
                    while (counter < distances.size - 4) {
                        val ele1 = elevDifferences[counter] + elevDifferences[counter + 1] + elevDifferences[counter + 2] + elevDifferences[counter + 3]
                        val len = distances[counter] + distances[counter + 1] + distances[counter + 2] + distances[counter + 3]
                        if ((ele1 / len) < 0.02) { break } else { windowSize += distances[counter]; counter += 1 }
                    } // As long as 2% avg is met
                    val totalElev = t.trackPoints[counter].elevation - t.trackPoints[i].elevation
                    // Example: 27.4 m rounds to 30 and 16 m to 20; 14 m rounds to 10, which fails
                    // the > 15 test below.
                    val rtElev = 10 * ((totalElev / 10.0f).roundToInt()) // Rounding to nearest ten
                    if (windowSize > 15f && rtElev > 15) {
                        // The row is placed at the previous point and its coordinate, with time
                        // offset 0.01.
                        entries.add(CompanionEntry(if (i > 0) (i - 1) else 0, 3, locationOld, 0.01 + current,
                            activity.getString(R.string.rising), "\u2197\ufe0e${rtElev}m " + activity.getString(R.string.length) + " \u2192" +
                                10 * ((windowSize / 10.0f).roundToInt()) + "m", upArrowIcon))
                        // Setting slopePosition to the end of the window prevents overlapping
                        // slope rows at the following points.
                        slopePosition = counter
                    }
                } else if (derivation < -0.1 && (i - slopePosition) > 2) {
                    var counter = i + 1
                    windowSize = distances[i]
                    while (counter < distances.size - 4) {
                        val ele1 = elevDifferences[counter] + elevDifferences[counter + 1] + elevDifferences[counter + 2] + elevDifferences[counter + 3]
                        val len = distances[counter] + distances[counter + 1] + distances[counter + 2] + distances[counter + 3]
                        if ((ele1 / len) > -0.02) { break } else { windowSize += distances[counter]; counter += 1 }
                    }
                    val totalElev = t.trackPoints[i].elevation - t.trackPoints[counter].elevation
                    val rtElev = 10 * ((totalElev / 10.0f).roundToInt()) // Rounding to nearest ten
                    if (windowSize > 15f && rtElev > 15) {
                        entries.add(CompanionEntry(if (i > 0) (i - 1) else 0, 3, locationOld, 0.01 + current,
                            activity.getString(R.string.falling), "\u2198\ufe0e${rtElev}m " + activity.getString(R.string.length) + " \u2192" +
                                10 * ((windowSize / 10.0f).roundToInt()) + "m", downArrowIcon))
                        slopePosition = counter
                    }
                }
            }
            // A kilometre row is added whenever the whole-kilometre count changes between points;
            // 1950 m followed by 2030 m gives "2 km", and a step that crosses several kilometres
            // gives only one row.
            if ((totalDistance / 1000).toInt() != (totalDistanceOld / 1000).toInt()) {
                entries.add(CompanionEntry(i, 2, loc, 0.01 + current,
                    "" + (totalDistance / 1000).toInt() + " km", "", kmIcon))
            }
            // A thousand-metre row is added when the thousands of elevation change; elevOld starts
            // at 0, so a first point above 1000 m gives an ascending row at index 0. Going from
            // 2100 m to 1900 m reports a descent at 2000.
            if ((ele / 1000).toInt() != (elevOld / 1000).toInt()) {
                if (ele > elevOld) entries.add(CompanionEntry(i, 3, loc, 0.01 + current,
                    "" + activity.getString(R.string.asc) + " " + ((ele / 1000).toInt()) + "000 " + activity.getString(R.string.meters), "", iconUp))
                else entries.add(CompanionEntry(i, 3, loc, 0.01 + current,
                    "" + activity.getString(R.string.desc) + " " + ((elevOld / 1000).toInt()) + "000 " + activity.getString(R.string.meters), "", iconDown))
            } // might be at the same point as "1000m ascending" upper category
            // The total is truncated to whole metres before dividing, so 12345.6 m becomes 12.345
            // km.
            if (i == t.trackPoints.size - 1) entries.add(CompanionEntry(i, 2, loc, 0.03 + current,
                "" + activity.getString(R.string.total) + " " + (totalDistance.toInt() / 1000f) + " km","", loadBitmap(activity, R.drawable.dashboard_ic)))
            // Turn information
            var dir = 0f
            // Turns are checked only more than ten points after the last reported turn, and never
            // at the last point, which has no next point.
            if (i > turnPos + 10 && i < t.trackPoints.size - 1) {
                dir = GeoUtils.computeRepelOffset(t.trackPoints[i].coor, t.trackPoints[i + 1].coor, mapView = activity.mapView)
            }
            // A positive result is reported as a right turn and a negative one as a left turn;
            // zero adds no row.
            if (abs(dir) > 0f) {
                if (dir > 0f) entries.add(CompanionEntry(i, 3, loc, 0.01 + current, activity.getString(R.string.turn),
                    activity.getString(R.string.right), loadBitmap(activity, R.drawable.turn_right3)))
                else entries.add(CompanionEntry(i, 3, loc, 0.01 + current, activity.getString(R.string.turn),
                    activity.getString(R.string.left), loadBitmap(activity, R.drawable.turn_left3)))

                turnPos = i
            }
            // Previous-point state is updated last, so the checks above compare point i with point
            // i - 1.
            totalDistanceOld = totalDistance
            elevOld = ele; locationOld = loc
        }
        // The highest point is listed only if it is at least 50 m above the lowest point; 820 m
        // against 760 m qualifies.
        if (maxElevPos >= 0 && t.trackPoints[maxElevPos].elevation >= t.trackPoints[minElevPos].elevation + 50) { val loc = t.trackPoints[maxElevPos].coor
            entries.add(CompanionEntry(maxElevPos, 3, loc,
                t.trackPoints[maxElevPos].timestamp / 1000.0 - startSeconds + 0.01, "" + activity.getString(R.string.highest) + " " +
                    ((t.trackPoints[maxElevPos].elevation.toInt())) + " " + activity.getString(R.string.meters), "", loadBitmap(activity, R.drawable.mountain)))
        }

        // == START/END POSITION

        entries.add(CompanionEntry(0, 2, t.trackPoints[0].coor, 0.0,
            t.describe(0, false, 2, activity.mapView.whichTrackInfoIcon()),
            t.describe(0, false, 1, activity.mapView.whichTrackInfoIcon()),
            endIcon))
        // The start row (type 2, time 0.0, endIcon) and a type-1 placeholder at time -1.0 are
        // added last; refreshForPosition below fills the placeholder with the segment nearest the
        // map centre.
        entries.add(CompanionEntry(0, 1, PointF(0f, 0f),-1.0, "", "", startIcon))

        refreshForPosition(0, false) // updates points array with times and positions and re-draw
        // Weather is loaded only when the first timestamp lies in the future, compared in
        // milliseconds with the system clock.
        if (t.trackPoints.first().timestamp > System.currentTimeMillis()) loadWeather(totalDistance) // for simulated weather
    }

    /**
     * Draws the scroll view's content child at full size into a bitmap. toggle must have set
     * scrollView, and the child must be laid out with a nonzero width and height.
     */
    fun captureGuideImage(maxHeight: Int): Bitmap {
        val scrollView = scrollView!!
        val width = scrollView.getChildAt(0).width
        var fullBitmap = createBitmap(width, scrollView.getChildAt(0).height)
        val canvas = Canvas(fullBitmap)
        scrollView.getChildAt(0).draw(canvas)
        if (fullBitmap.height > maxHeight) // shrink to fit
            // Shrinking scales both sides by (maxHeight - 120) / height, so the aspect ratio is
            // kept; 800 x 3000 with maxHeight 1000 uses 880 / 3000 and gives about 234 x 880.
            fullBitmap = fullBitmap.scale((fullBitmap.width.toFloat() * ((maxHeight.toFloat() - 120) / fullBitmap.height.toFloat())).toInt(),
                (fullBitmap.height.toFloat() * ((maxHeight.toFloat() - 120) / fullBitmap.height.toFloat())).toInt())
        Log.d("PDF_CREATION", "guideImg generated")
        return fullBitmap
    }

    // === Update list according to current position
    fun updatePosition(guideImg: Boolean = false) { // if guideImg=true: resets all positions considering the chosen track
        // A guide request always runs refreshForPosition(0, true) and returns, even while the
        // overlay is hidden; without a guide request a hidden overlay does nothing.
        if (!active || guideImg) {
            if (guideImg) refreshForPosition(0, true) // guide, not as overlay
            return
        }
        val t = track!!
        // Update entries with current position
        val sel = t.findClosestSegment(activity.mapView.center, 1.0f)
        // The list is refreshed only when the nearest segment changes, so moving the map within
        // one segment causes no re-sort or redraw.
        val selectedIndex0 = sel.first // selected relevant point on track
        if (selectedIndex != selectedIndex0) {
            selectedIndex = selectedIndex0
            refreshForPosition(selectedIndex, false)
        } else if (selectedIndex < 0) { // never set before: set initial position
            selectedIndex = 0
            refreshForPosition(0, false) // no image
        }
    }

    /**
     * Thins rows that share an icon object and lie within six positions of each other, dropping
     * the one with the larger dist. After any removal it restarts the whole scan by recursion,
     * which is why it runs on the list sorted by index.
     */
    fun removeOverlaps() {
        val n = entries.size
        for (i in 0..n - 2) {
            for (k in (i + 1)..(i + 6)) {
                if (k >= n) break
                // Rows with different icons are never compared, and a transit row at position i is
                // never the first of a pair.
                if (entries[i].icon != entries[k].icon || entries[i].type == 5) continue
                // A pair collides if either row has a dist above 80 or the two lie less than 100 m
                // apart.
                if (entries[i].dist>80f || entries[k].dist>80f || GeoUtils.distanceMeters(entries[i].coor, entries[k].coor) < 100f) {
                    // Ties pick k. With the same icon 60 m apart, dists 10 and 30 remove the row
                    // with 30; dists 5 and 12 at different coordinates keep both rows, because the
                    // larger dist is under 20.
                    val max = if (entries[i].dist > entries[k].dist) i else k
                    if (entries[max].dist < 20f && entries[i].coor!=entries[k].coor) continue
                    if (entries[max].icon != endIcon) entries.removeAt(max) // keep start and checkered finish line
                    removeOverlaps()
                    return
                }
            }
        }
    }

    // For simulated weather entries
    private fun loadWeather(totalDistance: Float) {
        // Builds one forecast request for each selected row and passes them to WeatherReport. It
        // returns early without a positive route date, without active calibration or without
        // network permission.
        if ((activity.mapView.routeDate?.time ?: 0) <= 0) return
        if (!WeatherReport.isCalibrationActive(activity.prefs)) { return }
        if (!DownloadManager.isNetworkAllowed()) return // Keine Berechtigung

        val weatherRequests = mutableListOf<WeatherReport.WeatherRequest>()
        var addIndex = 1
        for (c in entries) {
            // Only type-2 rows whose text parses as a whole number once "km" is removed, or rows
            // with time 0.0, get a kilometre value; all others get -1.
            val kmKm = if (c.type == 2 && (c.text.contains("km") || c.time == 0.0)) // kilometer markers
                c.text.replace("km", "").trim().toIntOrNull() else null
            val addKm = kmKm ?: -1
            // A row at time 0.0 counts as kilometre 0, which passes every thinning rule.
            val addKmValid = if (c.time == 0.0) 0 else addKm // 0-distance 'start' point
            // Thinning example: on a 60 km route only kilometres divisible by 5 stay (10 yes, 7
            // no), and on a 20 km route only even ones. Up to 16 km every marker stays, and -1 % 5
            // is -1, so non-marker rows stay at -1.
            val addValid = if (totalDistance > 50000.0f && (addKmValid % 5 != 0)) -1 // only every 5th km when route exceeds 50 kilometers
                else if (totalDistance > 16000.0f && addKmValid % 2 != 0) -1 else addKmValid
            // A row that failed thinning still gets a request if it is the highest-point row, or a
            // type-5 row with no database and a pointObjectType above 0.
            if (addValid < 0 && !(c.type == 3 && c.text.contains(activity.getString(R.string.highest))) &&
                !(c.pointObjectDB == null && c.pointObjectType > 0 && c.type == 5) // Any named waypoint
            ) continue
            // The row's weather is first set to its key; refreshForPosition later looks up the
            // received forecasts by this same text.
            val key = c.text; c.weather = key // both same values
            val position = c.coor
            val elevation = track!!.trackPoints[c.trackIndex].elevation
            // The request time is the route date in milliseconds plus the pause-adjusted offset,
            // truncated to whole seconds and then scaled to milliseconds.
            val time = activity.mapView.routeDate!!.time + track!!.getPauseAdjustedTime(
                activity, c.trackIndex, c.time).toInt() * 1000
            // addIndex numbers the requests from 1 in list order.
            weatherRequests.add(WeatherReport.WeatherRequest(addIndex++, key, position, elevation, time))
        }
        if (weatherRequests.isEmpty()) return
        Log.d("Weather", "Requesting ${weatherRequests.size} weather forecasts")

        WeatherReport.loadWeatherRequests(weatherRequests, activity,
            plainText = true, compact = true) { data: Map<String, String> ->
            weatherByKey.clear()
            // The callback replaces all stored forecasts with the received map.
            for ( (key, value) in data)
                weatherByKey[key] = value
            // If fewer forecasts arrive than were requested, every row's weather is cleared; rows
            // with a matching key are filled again from weatherByKey on the refresh below.
            if (weatherRequests.size > weatherByKey.size) {
                Log.e("Weather", "**** Only ${weatherByKey.size} instead of ${weatherRequests.size} weather entries received")
                for (e in entries) {
                    if (e.weather != null) e.weather = null
                }
            }
            // The refresh runs on the UI thread because it changes the list and invalidates the
            // view.
            activity.runOnUiThread { refreshForPosition(selectedIndex, false) } // list update with received weather
        }
    }
}
