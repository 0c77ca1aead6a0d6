/*
 * Reads LOC, GPX and KML map files into the app's Track, Waypoint, Polygon and GroundOverlay
 * objects. LOC input goes through an XML pull parser and yields at most one waypoint, read a
 * second time as ISO-8859-1 when the first decode left replacement characters in the name. GPX
 * text is scanned tag by tag with regular expressions: the track, waypoint and trackpoint being
 * filled are kept as reader state and stored when the next trk, rte or wpt starts and again at the
 * end. KML is read by pull-parser callbacks that fill raw placemark and style records, which
 * become model objects once the document has ended. The three parse functions at the bottom each
 * create a new reader and log or catch failures instead of throwing.
 */
package app.data

import android.graphics.Color
import android.graphics.PointF
import android.os.Build
import android.util.Log
import com.ralsaria.mapslibrary.logDebug
import com.ralsaria.mapslibrary.logError
import com.ralsaria.mapslibrary.logWarning
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import java.util.Date
import java.util.regex.Pattern

/**
 * Has no state of its own. LocReader and GpxReader are inner classes, so they can only be created
 * through an instance of this class, which gives them unwrapCdata; KmlReader is a plain nested
 * class and does not use it.
 */
class TrackFileParser {

    /**
     * purpose: parse loc file using XmlPullParser
     */
    inner class LocReader {

        /**
         * Makes one pass over the parser events and acts only on waypoint, name and coord start
         * tags. Each waypoint tag replaces currentWaypoint, so with several waypoints only the
         * last is returned, and the result is null when there are none. A null encoding lets the
         * pull parser work out the encoding itself, from the XML declaration or the byte order.
         */
        @Throws(IOException::class, XmlPullParserException::class)
        private fun parseWithEncoding(stream: InputStream, encoding: String? = null): Waypoint? {
            val factory = XmlPullParserFactory.newInstance()
            // With namespaces off, xpp.name is the tag exactly as written, prefix included, so the
            // string matches below compare against the raw tag text.
            factory.isNamespaceAware      = false

            val xpp = factory.newPullParser()
            xpp.setInput(stream, encoding)

            var eventType      = xpp.eventType
            // Set to "name" by a name start tag and cleared by every end tag, so only text
            // directly inside a name element is used as the name.
            var currentElement = ""
            var currentWaypoint: Waypoint? = null

            while (eventType != XmlPullParser.END_DOCUMENT) {
                Log.v("locparse", "XPP-Eventtype = $eventType")

                when (eventType) {
                    XmlPullParser.START_DOCUMENT -> Log.v("locparse", "Start parsing")

                    XmlPullParser.START_TAG -> {
                        Log.v("locparse", "Start tag " + xpp.name)

                        when (xpp.name) {
                            "name" -> currentElement = "name"
                            "waypoint" -> {
                                currentWaypoint = Waypoint()
                                // The waypoint's timestamp is the time of import, because no time
                                // is read from the LOC data.
                                currentWaypoint.timestamp = Date().time
                            }
                            "coord" -> {
                                // The coordinate is only read when the coord tag has exactly two
                                // attributes; otherwise the waypoint keeps its default coordinate.
                                // A value that is not a number makes toFloat throw
                                // NumberFormatException, which leaves parse and is caught in
                                // parseLoc.
                                if (xpp.attributeCount == 2) {
                                    val lat  = xpp.getAttributeValue(null, "lat")
                                    val lon  = xpp.getAttributeValue(null, "lon")

                                    Log.v("locparse", "Lat $lat - Lon: $lon")

                                    val iLat = lat.toFloat()
                                    val iLon = lon.toFloat()

                                    // PointF stores longitude as x and latitude as y: lat="48.2"
                                    // lon="16.37" gives PointF(16.37, 48.2). The GPX and KML
                                    // readers build their points in the same x = lon, y = lat
                                    // order.
                                    currentWaypoint?.coor = PointF(iLon, iLat)
                                }
                            }
                        }
                    }

                    XmlPullParser.TEXT -> {
                        val temp = xpp.text

                        // Name text that appears before any waypoint tag is dropped, because there
                        // is no waypoint yet to hold it.
                        if (currentElement == "name") {
                            if (currentWaypoint != null) {
                                try {
                                    // If unwrapCdata throws because a CDATA start has no matching
                                    // end, the untrimmed raw text is used as the name.
                                    currentWaypoint.name = unwrapCdata(temp)
                                } catch (e: IllegalStateException) {
                                    currentWaypoint.name = temp
                                }
                            }
                        }
                    }

                    XmlPullParser.END_TAG -> {
                        Log.v("locparse", "End tag " + xpp.name)
                        currentElement = ""
                    }
                }

                eventType = xpp.next()
            }

            return currentWaypoint
        }

        // parse again as ISO-8859-1 if the name contains replacement characters
        @Throws(IOException::class, XmlPullParserException::class)
        fun parse(inputStream: InputStream): Waypoint? = BufferedInputStream(inputStream).use { stream ->
            stream.mark(16000)
            // The mark set just before this lets reset() rewind for a second pass.
            // BufferedInputStream keeps the mark only while no more than 16000 bytes have been
            // read past it; beyond that, reset throws IOException. When the first pass finds no
            // waypoint, null is returned without a retry. use closes the buffered stream, and with
            // it the caller's stream, on every path.
            var waypoint = parseWithEncoding(stream) ?: return@use null

            val name = waypoint.name
            // A decoder puts U+FFFD where bytes are not valid in the encoding it chose, for
            // example a single Latin-1 é byte read as UTF-8.
            if (name.contains("\uFFFD")) {
                stream.reset()
                // ISO-8859-1 maps every byte to a character, so this pass cannot produce
                // replacement characters. The waypoint from this pass replaces the first one
                // completely.
                waypoint = parseWithEncoding(stream, "ISO-8859-1") ?: return@use null
            }
            waypoint
        }
    }

    /**
     * purpose: parse gpx file with regular expressions
     */
    inner class GpxReader {
        /**
         * parse replaces these lists with new ones at the start of each call, so lists a caller
         * took from an earlier call are left as they were. tracks gets both trk and rte elements,
         * and only those that have at least one point. waypoints gets each wpt as soon as its tag
         * is read, in document order.
         */
        var tracks    :MutableList<Track>     = ArrayList()
        var waypoints :MutableList<Waypoint>  = ArrayList()
        var routes    :MutableList<Track>     = ArrayList()

        /**
         * These are the objects that later tags write to. parse does not reset them or the
         * metadata fields below, so leftovers would carry into a second call on the same reader;
         * parseGpx creates a new reader for every call.
         */
        private var currentTrack      :Track?      = null
        private var currentWaypoint   :Waypoint?   = null
        private var currentTrackPoint :Trackpoint? = null
        /**
         * inMetadata is flipped by every tag that contains "metadata". hasName and currentName
         * keep a name read inside metadata, and that name is then used for the tracks and
         * waypoints that follow.
         */
        private var inMetadata        = false
        private var hasName           = false
        private var currentName       = ""

        /**
         * The zone-less patterns read times in the device's default time zone. XXX accepts ISO
         * 8601 offsets such as Z or +02:00. SimpleDateFormat is not thread-safe, and each reader
         * has its own instances.
         */
        private val dateFormatMillis     = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
        private val dateFormat           = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        private val dateFormatMillisZone = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
        private val dateFormatZone       = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX")

        /**
         * Returns true once the whole text has been scanned, and false after logging any
         * exception. On failure, tracks already stored and waypoints already created stay in the
         * lists, but the track being built is not added.
         */
        fun parse(text: String): Boolean {
            try {
                tracks    = ArrayList()
                waypoints = ArrayList()
                routes    = ArrayList()

                // trackDate keeps a time read while no trackpoint or waypoint was open and becomes
                // the fallback timestamp. alpha keeps the last opacity as 0 to 255 for later
                // trackcolor tags. isTrack tells whether a trk/rte or a wpt was opened last.
                // hasNewPart starts as true, so the first trackpoint is marked as the start of a
                // segment.
                var trackDate: Date? = null
                var alpha = 255
                var isTrack = false
                var hasNewPart = true
                var color: String? = null

                var startIndicator = 0

                // Group 1 is the text between < and >, and group 2 is everything up to the next <
                // that is not followed by !. Because of that, CDATA blocks and comments stay in
                // the content: <name><![CDATA[Hut]]></name> gives tag "name" and content
                // "<![CDATA[Hut]]>", which is why unwrapCdata is needed.
                val regExpTag  = Pattern.compile("<([\\s\\S][^<!]*?)>([\\s\\S]*?)<(?!!)")
                // Each match is a key="value" pair, and the key is everything since the previous
                // match, trimmed: lat="48.1" lon="16.3" gives lat→48.1 and lon→16.3. Attributes in
                // single quotes are not matched.
                val regExpAtr  = Pattern.compile("(.*?)=\"(.*?)\"")
                val wordSpacer = "\\s+".toRegex()

                val mStart     = regExpTag.matcher(text)

                while (mStart.find(startIndicator)) {
                    // end() points just past the < that the match consumed, so end()-1 makes the
                    // next find start on that same <, which is the next tag. The last tag in the
                    // text has no < after it and is never matched.
                    startIndicator = mStart.end() - 1
                    var nodeTag = mStart.group(1) ?: ""

                    // Opening and closing metadata tags both flip the flag. Because this is a
                    // contains check, any tag text with "metadata" in it, attributes included,
                    // flips it too.
                    if (nodeTag.contains("metadata")) {
                        inMetadata = !inMetadata
                        Log.d("gpximport", inMetadata.toString())
                    }

                    // Closing tags change nothing else. currentTrackPoint and currentWaypoint stay
                    // set after </trkpt> or </wpt> until the next trk, rte or wpt replaces them.
                    if (nodeTag.startsWith("/")) {
                        // skip closing tags
                    } else {
                        // turn parsing results into fitting types
                        val nodeStuff: Array<String> = nodeTag.split(wordSpacer, limit = 2).toTypedArray()
                        if (nodeStuff.isNotEmpty()) {
                            nodeTag = nodeStuff[0]
                        }

                        val nodeAttr: String? = if (nodeStuff.size > 1) nodeStuff[1] else null
                        // Content made only of whitespace or control characters becomes null, so
                        // most structural tags have null nodeCont and are skipped by the branches
                        // that need text.
                        val nodeCont: String? = mStart.group(2)?.trim { it <= ' ' }.let {
                            if (it?.isNotEmpty() == true) it else null
                        }

                        // An attribute whose key comes out null is stored as "dummy". With a
                        // repeated key, the last value wins.
                        val nodeAtts: HashMap<String, String>? = nodeAttr?.let { tag ->
                            val tagAttributes = HashMap<String, String>()
                            regExpAtr
                                    .matcher(tag)
                                    .also { matcher ->
                                        while (matcher.find()) {
                                            val key = matcher.group(1)?.trim { it <= ' ' }
                                            val value = matcher.group(2)?.trim { it <= ' ' }
                                            tagAttributes.put(
                                                    key ?: "dummy",
                                                    value ?: ""
                                            )
                                        }
                                    }
                            tagAttributes
                        }

                        when {
                            // store finished objects and create new Track
                            nodeTag == "trk" || nodeTag == "rte" -> {
                                // Stores the previous element. Its timestamp falls back to
                                // trackDate, or to the current time when that is missing. A track
                                // with no points is dropped. The waypoint was already added to the
                                // list when it was created, so only its timestamp is set here. The
                                // wpt branch and the code after the loop repeat this same storing
                                // step.
                                if (currentTrack != null) {
                                    if (currentTrack!!.timestamp == 0L) {
                                        if (trackDate != null) {
                                            currentTrack!!.timestamp = trackDate.time
                                        } else {
                                            currentTrack!!.timestamp = Date().time
                                        }
                                    }
                                    if (currentTrack!!.trackPoints.size > 0) {
                                        tracks.add(currentTrack!!)
                                    }
                                    currentTrack = null
                                }
                                if (currentWaypoint != null) {
                                    if (currentWaypoint!!.timestamp == 0L) {
                                        if (trackDate != null) {
                                            currentWaypoint!!.timestamp = trackDate.time
                                        } else {
                                            currentWaypoint!!.timestamp = Date().time
                                        }
                                    }
                                    currentWaypoint = null
                                }

                                // hasNewPart is not changed here. Only trkseg sets it, and after
                                // the first trkpt of a file it is true only when a trkseg came
                                // before that point.
                                currentTrack      = Track()
                                currentWaypoint   = null
                                currentTrackPoint = null
                                isTrack       = true
                            }
                            // store finished objects and create new Waypoint object
                            nodeTag == "wpt" -> {
                                if (currentTrack != null) {
                                    if (currentTrack!!.timestamp == 0L) {
                                        if (trackDate != null) {
                                            currentTrack!!.timestamp = trackDate.time
                                        } else {
                                            currentTrack!!.timestamp = Date().time
                                        }
                                    }
                                    if (currentTrack!!.trackPoints.size > 0) {
                                        tracks.add(currentTrack!!)
                                    }
                                    currentTrack = null
                                }
                                if (currentWaypoint != null) {
                                    if (currentWaypoint!!.timestamp == 0L) {
                                        if (trackDate != null) {
                                            currentWaypoint!!.timestamp = trackDate.time
                                        } else {
                                            currentWaypoint!!.timestamp = Date().time
                                        }
                                    }
                                    currentWaypoint = null
                                }

                                currentTrack      = null
                                // Both lat and lon must be present: a missing one fails the !! and
                                // a non-number throws NumberFormatException, and either one ends
                                // parse with false.
                                currentWaypoint   = Waypoint(
                                        coor = PointF(nodeAtts?.get("lon")!!.toFloat(),
                                                nodeAtts["lat"]!!.toFloat())
                                )
                                waypoints.add(currentWaypoint!!)
                                currentTrackPoint = null
                                // With isTrack false, the name, cmt and desc tags that follow go
                                // to this waypoint.
                                isTrack       = false
                            }
                            // set Colors for Track
                            nodeTag == "color" -> {
                                // Color.parseColor accepts #RRGGBB, #AARRGGBB and a few color
                                // names; other text is logged and the track keeps its color.
                                // Unlike trackcolor, the stored alpha is not applied here, so a
                                // color tag after an opacity tag replaces that opacity.
                                color = nodeCont
                                if (color != "") {
                                    try {
                                        currentTrack?.color = Color.parseColor(nodeCont)
                                    } catch (e: IllegalArgumentException) {
                                        logWarning { "Color ${color} can not be parsed" }
                                    }

                                }
                            }
                            // set opacity for Track
                            nodeTag == "trackopacity" || nodeTag == "opacity" -> {
                                // NumberFormatException is an IllegalArgumentException, so text
                                // that is not a number is caught here. Values below 0.01 are
                                // logged and treated as 1. For example, 0.5 gives alpha
                                // (0.5*255).toInt() = 127, which is applied to the track's current
                                // color and kept for later trackcolor tags, on this track and
                                // later ones.
                                if (nodeCont != "") {
                                    var opacity = 1f
                                    try {
                                        val a = (nodeCont?.toFloat() ?: 1f)
                                        if (a < 0.01) {
                                            logWarning { "Opacity ${nodeCont} is invalid" }
                                        } else {
                                            opacity = a
                                        }
                                        alpha = (opacity * 255).toInt()
                                        currentTrack?.let { it.color = Color.argb(alpha, Color.red(it.color), Color.green(it.color), Color.blue(it.color)) }
                                    } catch (e: IllegalArgumentException) {
                                        logWarning { "Opacity ${nodeCont} can not be parsed" }
                                    }

                                }
                            }
                            // set line width for Track
                            nodeTag == "width" || nodeTag == "weight" -> {
                                if (nodeCont != "") {
                                    try {
                                        // An empty width or weight tag has null content, which is
                                        // not "", so it sets the width to the 4.0 default. Text
                                        // that is not a number is logged and leaves the width
                                        // unchanged.
                                        currentTrack?.lineWidth = nodeCont?.toFloat() ?: 4.0f
                                    } catch (e: IllegalArgumentException) {
                                        logWarning { "Width ${nodeCont} can not be parsed" }
                                    }
                                }
                            }
                            // set color for Track with the current opacity
                            nodeTag == "trackcolor" -> {
                                // The stored alpha is applied on top of the parsed color: after
                                // opacity 0.5, trackcolor #FF0000 gives argb(127, 255, 0, 0).
                                color = nodeCont
                                if (color != "") {
                                    try {
                                        currentTrack?.color = Color.parseColor(nodeCont)
                                        currentTrack?.let { it.color = Color.argb(alpha, Color.red(it.color), Color.green(it.color), Color.blue(it.color)) }

                                    } catch (e: IllegalArgumentException) {
                                        logWarning { "Trackcolor ${color} can not be parsed" }
                                    }
                                }
                            }
                            // set Track/Waypoint names
                            nodeTag.equals("name", ignoreCase = true) && nodeCont != null -> {
                                if (inMetadata) {
                                    currentName = nodeCont
                                    hasName = true
                                } // get metadata name
                                if (!inMetadata) {
                                    // A name read from metadata takes priority over the element's
                                    // own text: with metadata name Trip, a trk named Day 1 is
                                    // named Trip, and so is every waypoint that follows.
                                    if (hasName&&currentName!="") {
                                        // The name goes to the track only before the track's first
                                        // trkpt. After that, currentTrackPoint is set and the name
                                        // goes to currentWaypoint, which is null inside a track,
                                        // so it is dropped.
                                        if (isTrack && currentTrackPoint == null) {
                                            currentTrack?.name = currentName
                                        } else {
                                            currentWaypoint?.name = currentName
                                        }
                                    } else if (isTrack && currentTrackPoint == null) {
                                        currentTrack?.name = unwrapCdata(nodeCont)
                                    } else {
                                        currentWaypoint?.name = unwrapCdata(nodeCont)
                                    }
                                } // if name-tag was set in metadata, track name is always overwritten.
                            }
                            // Track description - from cmt tag if description is still empty
                            nodeTag.equals("cmt", ignoreCase = true) && nodeCont != null -> {
                                // cmt only fills a description that is still empty, while desc
                                // always overwrites it, so a desc with text wins whatever the tag
                                // order. currentTrack is never null when isTrack is true, because
                                // both are set together in the trk/rte branch.
                                if (isTrack && currentTrackPoint == null && currentTrack!!.description == "") {
                                    currentTrack?.description = unwrapCdata(nodeCont)
                                }
                                else {
                                    if (currentWaypoint?.description=="")  currentWaypoint?.description = unwrapCdata(nodeCont)
                                }
                            }

                            // Track description - for most cases
                            nodeTag.equals("desc", ignoreCase = true) && nodeCont != null -> {
                                if (isTrack && currentTrackPoint == null) {
                                    currentTrack?.description = unwrapCdata(nodeCont)
                                }
                                else {
                                    currentWaypoint?.description = unwrapCdata(nodeCont)
                                }
                            }

                            // indicate a new line segment for Track
                            nodeTag.equals("trkseg", ignoreCase = true) -> {
                                // Marks the next trkpt as the start of a new segment. A trkseg
                                // seen while a waypoint is open has no effect.
                                if (isTrack) {
                                    hasNewPart        = true
                                }
                            }
                            // create new Trackpoint
                            nodeTag.equals("trkpt", ignoreCase = true) || nodeTag.equals("rtept", ignoreCase = true) -> {
                                // As with wpt, a missing or non-numeric lat or lon ends parse with
                                // false. If there is no current track, the point is created but
                                // never stored. Later time and ele tags go to this point until it
                                // is replaced.
                                currentTrackPoint = Trackpoint(
                                        coor = PointF(nodeAtts?.get("lon")!!.toFloat(),
                                                nodeAtts["lat"]!!.toFloat())
                                )
                                if (hasNewPart) {
                                    currentTrackPoint?.newPart = true
                                    hasNewPart = false
                                }
                                currentTrack?.addTrackPoint(currentTrackPoint!!)
                            }
                            // extract and parse timestamp
                            nodeTag.equals("time", ignoreCase = true) && nodeCont != null -> {
                                var t: Date? = null
                                // On API 26 and above an ISO offset timestamp is parsed first. The
                                // SimpleDateFormat patterns below are tried in order, each only
                                // when nothing has parsed yet: those with a zone first, since the
                                // zone-less ones would read the start of a zoned time in the
                                // device's zone.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    try {
                                        // OffsetDateTime.parse needs an offset such as Z or
                                        // +02:00. A time without one throws, and the
                                        // SimpleDateFormat patterns below get their turn.
                                        t = Date.from(OffsetDateTime.parse(nodeCont).toInstant())
                                    } catch (e: DateTimeParseException) {
                                        Log.d("MapImport", "error")
                                    }
                                }

                                if (t == null) {
                                    try {
                                        t = dateFormatMillisZone.parse(nodeCont)
                                    } catch (e: ParseException) {
                                        Log.d("MapImport", "error")
                                    }
                                }
                                if (t == null) {
                                    try {
                                        t = dateFormatZone.parse(nodeCont)
                                    } catch (e: ParseException) {
                                        Log.d("MapImport", "error")
                                    }
                                }
                                if (t == null) {
                                    try {
                                        t = dateFormatMillis.parse(nodeCont)
                                    } catch (e: ParseException) {
                                        Log.d("MapImport", "error")
                                    }
                                }
                                if (t == null) {
                                    try {
                                        t = dateFormat.parse(nodeCont)
                                    } catch (e: ParseException) {
                                        Log.d("MapImport", "error")
                                    }
                                }

                                // The time goes to the current trackpoint first, then to the
                                // current waypoint. Only while neither exists, for example in
                                // metadata or in a track before its first point, does it become
                                // trackDate, the fallback timestamp for elements that have none.
                                if (t != null) when {
                                    currentTrackPoint != null -> {
                                        currentTrackPoint?.timestamp = t.time
                                    }
                                    currentWaypoint != null -> {
                                        currentWaypoint?.timestamp = t.time
                                    }
                                    else -> {
                                        trackDate = t
                                    }
                                } else logDebug { "GpxReader: could not parse date: $nodeCont" }
                            }
                            // set / overwrite elevation
                            nodeTag.equals("ele", ignoreCase = true) && nodeCont != null -> {
                                try {
                                    // Elevation goes to the current trackpoint, or else to the
                                    // current waypoint. Text that is not a number is ignored
                                    // without logging.
                                    if (currentTrackPoint != null) currentTrackPoint?.elevation = nodeCont.toFloat()
                                    else currentWaypoint?.elevation = nodeCont.toFloat()
                                } catch (e: Exception) {
                                }
                            }
                        }

                    }

                }

                // store the last Track/Waypoint
                if (currentTrack != null) {
                    // Without this final step, the last track would never be added to tracks and
                    // the last waypoint would keep a zero timestamp.
                    if (currentTrack!!.timestamp == 0L) {
                        if (trackDate != null) {
                            currentTrack!!.timestamp = trackDate.time
                        } else {
                            currentTrack!!.timestamp = Date().time
                        }
                    }
                    if (currentTrack!!.trackPoints.size > 0) {
                        tracks.add(currentTrack!!)
                    }
                    currentTrack = null
                }
                if (currentWaypoint != null) {
                    if (currentWaypoint!!.timestamp == 0L) {
                        if (trackDate != null) {
                            currentWaypoint!!.timestamp = trackDate.time
                        } else {
                            currentWaypoint!!.timestamp = Date().time
                        }
                    }
                    currentWaypoint = null
                }

                return true
            }

            catch (exception: Exception) {
                logError { "Exception while parsing GPX: $exception" }
            }

            return false
        }
    }

    /**
     * purpose: parse kml file using XmlPullParser
     */
    class KmlReader {
        /**
         * placemarks holds the raw records filled during the pull pass. The model lists are built
         * from them in parseDocument, which resets those lists but not groundOverlays, labelColors
         * or tagPath, so those keep growing if the same reader parses again.
         */
        var placemarks :MutableList<KmlPlacemark>    = ArrayList()
        var tracks     :MutableList<Track> = ArrayList()
        var waypoints  :MutableList<Waypoint>  = ArrayList()
        var polygons   :MutableList<Polygon>      = ArrayList()
        var groundOverlays :MutableList<GroundOverlay> = ArrayList()
        var tagPath    :MutableList<String> = ArrayList()

        /**
         * hasDrawing becomes true when the file has polygon text, a ground overlay, or a placemark
         * named SPM-Drawing. Once any LabelStyle text is read, hasLabelStyle stops waypoints from
         * adding their own label colors.
         */
        private var hasDrawing    = false
        private var hasLabelStyle = false

        /**
         * Gets one color per color tag inside a LabelStyle. When the file has no LabelStyle, it
         * gets one entry per waypoint that has a styleUrl instead.
         */
        var labelColors :MutableList<Int> = ArrayList()

        /**
         * Gives styles that are not reached by id the keys "0", "1" and so on in styleById, with
         * "#n" written as the placemark's styleUrl.
         */
        private var styleCounter:Int = 0

        /**
         * styleById maps a Style id or counter key to its KmlStyle. styleUrlMap maps a StyleMap id
         * to the style id of its "normal" pair. If styleUrlMap is empty, a track or polygon
         * styleUrl is looked up directly in styleById; otherwise it must be a StyleMap id.
         */
        private var styleById:HashMap<String?, KmlStyle?>? = null
        private var styleUrlMap:HashMap<String, String>? = null

        private var currentTrackPoint   :Trackpoint?   = null
        private var currentPolygonPoint :Polygonpoint? = null
        /**
         * currentTag is the element opened last and is cleared by every end tag. section is set by
         * some start tags and cleared only by an end tag with the same name. A nested section
         * replaces the outer one: after </LineStyle> inside a Placemark, section is "" rather than
         * Placemark, so a name that follows there is not read.
         */
        private var currentTag           = ""
        private var currentStyle         :KmlStyle?      = null
        private var styleId:String? = null

        private var section   = ""
        /**
         * Set when a Pair's key text is "normal", and used up by the styleUrl that follows it in
         * the same Pair.
         */
        private var normalKey = false
        /**
         * A placeholder that is not in placemarks, so text read before the first Placemark or
         * GroundOverlay ends up here and is thrown away.
         */
        private var currentPlacemark :KmlPlacemark = KmlPlacemark()

        // kml colors are written as aabbggrr
        private fun parseKmlColor(color: String?): Int{
            // For ff0000ff, alpha is ff, the variable red gets the bb byte 00, green gets 00, and
            // blue gets the rr byte ff. Passing them as argb(alpha, blue, green, red) gives opaque
            // red. A null string or any length other than 8 gives Color.RED, and non-hex digits
            // throw NumberFormatException.
            if (color!=null && color.length == 8) {
                val alpha = color.substring(0, 2).toInt(16)
                val red = color.substring(2, 4).toInt(16)
                val green = color.substring(4, 6).toInt(16)
                val blue = color.substring(6).toInt(16)
                return Color.argb(alpha, blue, green, red)
            } else {
                Log.v("smmakmlparse", "Length of Color string is not 8")
                return Color.RED
            }
        }

        /**
         * setHasDrawing lets a caller override the flag that parsing sets.
         */
        fun hasDrawing() = hasDrawing
        fun setHasDrawing(b:Boolean) {hasDrawing = b}

        /**
         * Holds values as raw strings. type is set by the geometry tag, and the last one seen in a
         * placemark wins. coordinates holds the last coordinates text that was read.
         */
        class KmlPlacemark {
            var name        :String? = null
            var styleUrl    :String? = null
            var coordinates :String? = null
            var type        :PlacemarkType? = null
            var style       :KmlStyle? = null
            var latLonBox:  KmlLatLonBox? = null

            override fun toString(): String {
                return "Name=$name; type=$type; coordinates=$coordinates; styleURL=$styleUrl"
            }
        }

        /**
         * width starts at 5. color comes from LineStyle and fillColor from PolyStyle, both still
         * in the aabbggrr text form used by parseKmlColor.
         */
        class KmlStyle {

            var styleId :String? = null
            var width:Float? = 5f
            var color:String? = null
            var fillColor:String? = null

            override fun toString(): String {
                return "Id=$styleId; width=$width; color=$color; fillcolor=$fillColor"
            }
        }

        /**
         * Raw LatLonBox text and the image link, turned into floats and the imageUrl in
         * parseDocument.
         */
        class KmlLatLonBox {
            var north: String?=null
            var south: String?=null
            var east: String?=null
            var west: String?=null
            var rotation: String? = null
            var  href:String?=null
        }

        /**
         * Works in two phases. First the event loop sends each start tag, text and end tag to the
         * handlers, which fill placemarks and the style maps. Then each placemark is turned into a
         * model object by its type. Exceptions are passed on to parse.
         */
        @Throws(IOException::class, XmlPullParserException::class)
        private fun parseDocument(stream: InputStream) {
            val factory = XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = false
            val xpp = factory.newPullParser()
            // Forces UTF-8 whatever the XML declaration says.
            xpp.setInput(stream, "UTF-8")

            var eventType = xpp.eventType
            this.placemarks = ArrayList()
            this.waypoints  = ArrayList()
            this.tracks     = ArrayList()
            this.polygons   = ArrayList()
            this.styleById  = HashMap()
            this.styleUrlMap = HashMap()
            section = ""

            while (eventType != XmlPullParser.END_DOCUMENT) {

                when (eventType) {
                    XmlPullParser.START_DOCUMENT -> Log.v("smmakmlparse", "Start parsing")
                    XmlPullParser.START_TAG -> startElement(xpp)
                    XmlPullParser.END_TAG -> endElement(xpp)
                    XmlPullParser.TEXT -> readText(xpp)
                }

                eventType = xpp.next()
            }

            Log.v("smmakmlparse", "End parsing " + this.placemarks.size + " KMLPlacemarks")

            for(kmlPlacemark in this.placemarks){
                // north, south, east, west and href must all be present: a missing one fails its
                // !! and ends the whole parse, and later placemarks are not converted. A missing
                // rotation becomes 0. Because overlays have no coordinates, the chain below also
                // logs them as ignored.
                if(kmlPlacemark.type === PlacemarkType.GroundOverlay){
                    var groundOverlay = GroundOverlay()
                    this.groundOverlays.add(groundOverlay)
                    if(kmlPlacemark.name != null) {
                        kmlPlacemark.name?.let { groundOverlay.name = it }
                    }
                    var latLonBox = kmlPlacemark.latLonBox
                    if(latLonBox != null) {
                        if (latLonBox.rotation != null) groundOverlay.rotation = latLonBox.rotation!!.toFloat() else groundOverlay.rotation = 0f
                        groundOverlay.north = latLonBox.north!!.toFloat()
                        groundOverlay.south = latLonBox.south!!.toFloat()
                        groundOverlay.east = latLonBox.east!!.toFloat()
                        groundOverlay.west = latLonBox.west!!.toFloat()
                        groundOverlay.center = boundsCenter(groundOverlay.north,groundOverlay.south,groundOverlay.east,groundOverlay.west)

                        groundOverlay.imageUrl = latLonBox.href!!
                    }
                }
                if(kmlPlacemark.coordinates == null){
                    Log.v("smmakmlparse", "Ignoring Placemark, no coordinates found")
                }
                else if(kmlPlacemark.type === PlacemarkType.Track){
                    var track = Track()
                    this.tracks.add(track)
                    if(kmlPlacemark.name != null){
                        kmlPlacemark.name?.let { track.name = it }
                    }
                    // Example: styleUrl #msn_line has tab, newline and carriage-return characters
                    // removed and its first character dropped, giving msn_line. styleUrlMap maps
                    // that to sn_line, and styleById returns its style. When the map is not empty
                    // but has no such key, the lookup uses a null key and the track keeps its
                    // default style.
                    if(kmlPlacemark.styleUrl != null && this.styleUrlMap!!.size != 0 && styleById != null){
                        val key = kmlPlacemark.styleUrl!!.replace("\t|\n|\r".toRegex(), "").substring(1)
                        val urlMap = this.styleUrlMap!![key]
                        val styleUrl = this.styleById!![urlMap] as KmlStyle?
                        if(styleUrl != null){
                            if(styleUrl.color  != null) track.color = parseKmlColor(styleUrl.color)
                            if(styleUrl.width != null) styleUrl.width?.let { track.lineWidth = it }
                        }
                    }
                    else if(this.styleUrlMap!!.size == 0 && kmlPlacemark.styleUrl != null){
                        val urlKey = kmlPlacemark.styleUrl!!.replace("\t|\n|\r".toRegex(), "").substring(1)
                        val kmlStyle = this.styleById!![urlKey] as KmlStyle?
                        if(kmlStyle != null){
                            if(kmlStyle.color  != null) track.color = parseKmlColor(kmlStyle.color)
                            if(kmlStyle.width != null) kmlStyle.width?.let { track.lineWidth = it }
                        }
                    }
                    var nodeText = kmlPlacemark.coordinates!!
                    // The text is split into whitespace-separated lon,lat[,alt] tuples.
                    // 16.3,48.2,200 16.4,48.3 gives two points, the first at elevation 200. An
                    // empty item from leading whitespace has fewer than two fields and is skipped.
                    // An elevation that is not a number becomes 0, while a bad lon or lat throws
                    // and ends the parse.
                    var lines = nodeText.split("\\s+".toRegex()).toTypedArray()
                    for(line in lines){
                        val coordinates = line.split(",".toRegex()).toTypedArray()
                        if(coordinates.size >= 2){
                            this.currentTrackPoint = Trackpoint(coor = PointF(coordinates[0].toFloat(), coordinates[1].toFloat()))
                            track.addTrackPoint(this.currentTrackPoint!!)
                            if(coordinates.size >= 3){
                                val elevation = coordinates[2]

                                if(elevation != ""){
                                    try {
                                        this.currentTrackPoint!!.elevation = elevation.toFloat()
                                    }
                                    catch (ex: NumberFormatException){
                                        this.currentTrackPoint!!.elevation = 0f
                                    }
                                }
                            }
                        }
                    }
                }
                else if(kmlPlacemark.type === PlacemarkType.Waypoint){
                    var coor = kmlPlacemark.coordinates!!
                    // The whole coordinates text is split on commas. A single tuple 16.3,48.2,120
                    // gives lon 16.3, lat 48.2 and elevation 120.
                    var s = coor.split(",".toRegex()).toTypedArray()
                    if(s.size >= 2){
                        var w = Waypoint(coor = PointF(s[0].toFloat(), s[1].toFloat()))
                        this.waypoints.add(w)
                        if(s.size >= 3){
                            var elevation = s[2]
                            if(elevation != ""){
                                try {
                                    w.elevation = elevation.toFloat()
                                }
                                catch (ex: NumberFormatException){
                                    w.elevation = 0f
                                }
                            }
                        }
                        if(kmlPlacemark.name!=null){
                            w.name = kmlPlacemark.name!!
                        }

                        // A label color is added only if the placemark has a styleUrl and the file
                        // has no LabelStyle. The styleUrl is looked up directly in styleById,
                        // never through styleUrlMap. A style that is not found gives the fixed
                        // fallback color, and a style without a color gives Color.RED.
                        if(kmlPlacemark.styleUrl != null){
                            val key = kmlPlacemark.styleUrl!!.replace("\t|\n|\r".toRegex(), "").substring(1)
                            val kmlStyle = this.styleById!![key] as KmlStyle?

                            if(!this.hasLabelStyle){
                                if (kmlStyle == null) {
                                    this.labelColors.add(parseKmlColor("ffd654a0"))
                                }
                                else {
                                    this.labelColors.add(parseKmlColor(kmlStyle.color))
                                }
                            }
                        }
                    }
                }
                else if(kmlPlacemark.type === PlacemarkType.Polygon){
                    // Same style lookup as for tracks, with fillColor added. The points come from
                    // the coordinates text of the outer ring, because readText ignores coordinates
                    // inside innerBoundaryIs.
                    var polygon = Polygon()
                    this.polygons.add(polygon)
                    if(kmlPlacemark.name != null){
                        polygon.name = kmlPlacemark.name!!
                    }
                    if(kmlPlacemark.styleUrl != null && this.styleUrlMap!!.size != 0 && this.styleById != null){
                        var urlK = kmlPlacemark.styleUrl!!.replace("\t|\n|\r".toRegex(), "").substring(1)
                        var uMap = this.styleUrlMap!![urlK] as String?
                        var kS = this.styleById!![uMap] as KmlStyle?
                        if(kS != null){
                            if(kS.color != null) polygon.color = parseKmlColor(kS.color)
                            if(kS.fillColor != null) polygon.fillcolor = parseKmlColor(kS.fillColor)
                            if(kS.width != null) kS.width?.let { polygon.lineWidth = it }
                        }
                    }

                    else if(this.styleUrlMap!!.size == 0 && kmlPlacemark.styleUrl != null){
                        var key = kmlPlacemark.styleUrl!!.replace("\t|\n|\r".toRegex(), "").substring(1)
                        var kmlStyle = this.styleById!![key] as KmlStyle?
                        if(kmlStyle != null){
                            if(kmlStyle.color != null) polygon.color = parseKmlColor(kmlStyle.color)
                            if(kmlStyle.fillColor != null) polygon.fillcolor = parseKmlColor(kmlStyle.fillColor)
                            if(kmlStyle.width != null) kmlStyle.width?.let { polygon.lineWidth = it }
                        }
                    }
                    val coors = kmlPlacemark.coordinates!!
                    for(line in coors.split("\\s+".toRegex()).toTypedArray()){
                        val coordinates = line.split(",".toRegex()).toTypedArray()
                        if(coordinates.size >= 2){
                            this.currentPolygonPoint = Polygonpoint(coor = PointF(coordinates[0].toFloat(), coordinates[1].toFloat()))
                            polygon.addPolypoint(this.currentPolygonPoint!!)
                            if(coordinates.size >= 3){
                                val elevation = coordinates[2]
                                if(elevation != ""){
                                    try {
                                        this.currentPolygonPoint!!.elevation = elevation.toFloat()
                                    }
                                    catch (ex: NumberFormatException){
                                        this.currentPolygonPoint!!.elevation = 0f
                                    }
                                }
                            }
                        }
                    }
                }
                else{
                    Log.v("smmakmlparse", "Error: KML-Placemark with no Type found.")
                }
            }

        }

        /**
         * Only the end tag named by section clears it: </Polygon> clears "Polygon", but
         * </outerBoundaryIs> leaves it in place.
         */
        private fun endElement(xpp: XmlPullParser) {
            val tag = xpp.name
            if(tag == section){
                section = ""
            }
            this.currentTag = ""
        }

        /**
         * The checks are independent, and each sets the type, section or new record that later
         * text events depend on. Placemark and GroundOverlay add their record to placemarks at
         * once, before any of its content is read.
         */
        private fun startElement(xpp: XmlPullParser) {
            val tag = xpp.name
            this.currentTag = tag
            val count = xpp.name
            if(count.length > 0){
                if(tag == "Point")
                {
                    currentPlacemark.type = PlacemarkType.Waypoint
                    this.tagPath.add(currentTag)
                }

                if(tag == "LineString"){
                    currentPlacemark.type = PlacemarkType.Track
                    this.tagPath.add(currentTag)
                }
                if(tag == "Polygon"){
                    this.currentPlacemark.type = PlacemarkType.Polygon
                    section = "Polygon"
                }
                if(tag == "innerBoundaryIs"){
                    section = "innerBoundaryIs"
                }
                if(tag == "LineStyle"){
                    section = "LineStyle"
                    this.currentPlacemark.style = KmlStyle()
                }
                if(tag == "PolyStyle"){
                    section = "PolyStyle"
                    currentPlacemark.style = KmlStyle()
                }
                if(tag == "Placemark"){
                    currentPlacemark = KmlPlacemark()
                    placemarks.add(currentPlacemark)
                    section = "Placemark"
                }
                if(tag  == "GroundOverlay"){
                    currentPlacemark = KmlPlacemark()
                    currentPlacemark.latLonBox = KmlLatLonBox()
                    placemarks.add(currentPlacemark)
                    section = "GroundOverlay"
                }
                if(tag == "LatLonBox"){
                    section = "LatLonBox"
                    this.tagPath.add(currentTag)
                    this.currentPlacemark.type = PlacemarkType.GroundOverlay
                }
                if(tag == "href"){
                    section = "href"
                }
                if(tag == "Pair"){
                    section = "Pair"
                }
                // Uses the first attribute, whatever its name, as the StyleMap id. XmlPullParser
                // throws IndexOutOfBoundsException when there are no attributes. The id stays set
                // for the Pair mapping and for later Style tags.
                if(tag == "StyleMap") {
                    try {
                        if (xpp.getAttributeValue(0) != null) {
                            this.styleId = xpp.getAttributeValue(0)
                        }
                    }catch (indexOutOfBounds: IndexOutOfBoundsException){
                        Log.v("smmakmlparse", "style-id is null")
                    }
                }
                if(tag == "LabelStyle"){
                    section = "LabelStyle"
                }
                // A Style with no attributes is keyed by the counter. A Style with an id is keyed
                // by its first attribute value, and also by the counter while no StyleMap id has
                // been seen. In both counter cases, "#n" is written to the placemark opened last,
                // which may be one that has already closed, or the placeholder for styles before
                // the first placemark.
                if(tag == "Style"){
                    section = "Style"
                    this.currentStyle = KmlStyle()
                    try {
                        if(xpp.attributeCount == 0){
                            this.styleById!![this.styleCounter.toString()] = this.currentStyle
                            this.currentPlacemark.styleUrl = "#" + this.styleCounter
                            this.styleCounter++
                        }
                        else if(xpp.getAttributeValue(0) != null){
                            val id = xpp.getAttributeValue(0)
                            this.styleById!![id] = this.currentStyle
                            if (this.styleId == null){
                                this.styleById!![this.styleCounter.toString()] = this.currentStyle
                                this.currentPlacemark.styleUrl = "#" + this.styleCounter
                                this.styleCounter++
                            }
                        }
                        else{
                            Log.v("smmakmlparse", "style-id is null")
                        }
                    }catch (indexOutOfBounds: IndexOutOfBoundsException){
                        Log.v("smmakmlparse", "style-id is null")
                    }

                }
            }
        }

        /**
         * Runs for every text event, whitespace between tags included. Because currentTag is ""
         * after any end tag, such whitespace matches no tag check, but section-only checks such as
         * Polygon and LabelStyle still react to it.
         */
        private fun readText(xpp: XmlPullParser) {
            val text = xpp.text

            if(section == "Placemark"){
                this.tagPath.add(this.currentTag)
                if(this.currentTag == "styleUrl"){
                    // Stored as raw text. parseDocument later removes tab, newline and
                    // carriage-return characters and the first character.
                    currentPlacemark.styleUrl = text
                }
                if(this.currentTag == "name"){
                    if(text == "SPM-Drawing"){
                        this.hasDrawing = true // this name marks the file as a drawing
                        currentPlacemark.name = text
                    }
                    else{
                        currentPlacemark.name = text
                    }
                }
            }

            // Coordinates are taken in any section but a polygon's inner ring, always for the
            // placemark opened last.
            if(this.currentTag == "coordinates" && section != "innerBoundaryIs"){
                currentPlacemark.coordinates = text
            }

            // For StyleMap id m with key normal and styleUrl #s, this stores styleUrlMap[m] = s.
            // Highlight pairs are skipped because normalKey stays false. It needs a StyleMap id to
            // have been read, or styleId!! fails and the parse ends.
            if(section == "Pair"){
                if(this.currentTag == "key"){
                    this.normalKey = false
                    if(text == "normal"){
                        this.normalKey = true
                    }
                }
                if(this.currentTag == "styleUrl"){
                    if(this.normalKey){
                        var styleUrl = text.substring(1, text.length)
                        this.styleUrlMap?.put(this.styleId!!.replace("\t|\n|\r".toRegex(), ""), styleUrl)
                        this.normalKey = false
                    }
                }
            }

            // Values go into currentStyle, the Style opened last. A width that is not a number
            // throws NumberFormatException and ends the parse.
            if(section == "LineStyle"){
                if(this.currentTag == "color"){
                    currentStyle!!.color = text
                }
                if(this.currentTag == "width"){
                    currentStyle!!.width = text.toFloat()
                }
            }

            if(section == "PolyStyle"){
                if(this.currentTag == "color"){
                    currentStyle!!.fillColor = text
                }
            }
            // Any text inside the Polygon section, even whitespace, marks the file as a drawing.
            if(section == "Polygon"){
                this.hasDrawing = true
            }

            // Any text in a LabelStyle sets hasLabelStyle, and each color tag adds one entry to
            // labelColors.
            if(section == "LabelStyle"){
                this.hasLabelStyle = true
                if(this.currentTag == "color") this.labelColors.add(parseKmlColor(xpp.text))
            }


            // Only text read while section is still GroundOverlay is used here. After href or
            // LatLonBox changes the section and then closes, section is "", so a name given after
            // them is not read.
            if(section == "GroundOverlay"){
                this.hasDrawing = true
                this.tagPath.add(currentTag)
                currentPlacemark.type = PlacemarkType.GroundOverlay
                section = "GroundOverlay"
                if(currentTag == "name"){
                    currentPlacemark.name = text
                }
            }


            // Values are stored as raw text and only on placemarks that have a latLonBox, which
            // only GroundOverlay records get. They are turned into floats in parseDocument.
            if(section == "LatLonBox"){
                if(currentTag == "north"){
                    currentPlacemark.latLonBox?.north = text
                }
                if (currentTag =="south"){
                    currentPlacemark.latLonBox?.south = text
                }
                if (currentTag =="east"){
                    currentPlacemark.latLonBox?.east = text
                }
                if (currentTag =="west"){
                    currentPlacemark.latLonBox?.west = text
                }
                if (currentTag =="rotation"){
                    currentPlacemark.latLonBox?.rotation = text
                }
            }

            // A link ending in pushpin.png is not taken as the overlay image. Because of the ?.,
            // href values found outside a ground overlay are dropped.
            if(section == "href"){
                if(!text.endsWith("pushpin.png")){
                    currentPlacemark.latLonBox?.href = text
                }
            }
        }

        /**
         * Returns false after logging any exception from either phase. The lists may then be
         * partly filled.
         */
        fun parse(inputStream: InputStream): Boolean {
            try {
                parseDocument(inputStream)
                return true
            }
            catch (e:Exception){
                Log.v("smmakmlparse", "Exception while parsing $e")
                e.printStackTrace()
            }
            return false
        }
    }

    /**
     * Set from the geometry tag in startElement. A placemark with no such tag has a null type and
     * is only logged in parseDocument.
     */
    enum class PlacemarkType
    {
        Waypoint,
        Track,
        Polygon,
        GroundOverlay
    }

    /**
     * The Boolean from parse is ignored, so a failed parse shows only as a log line, and the
     * returned reader may hold partial lists.
     */
    fun parseGpx(string: String): GpxReader {
        val gpx = GpxReader()
        gpx.parse(string)
        logWarning { "GPX - Got tracks: ${gpx.tracks}" }
        logWarning { "Got Waypoints: ${gpx.waypoints}" }

        logWarning { "Done parsing" }
        return gpx
    }

    /**
     * As with parseGpx, the reader is returned even when parsing failed, possibly with partial
     * lists.
     */
    fun parseKml(inputStream: InputStream):KmlReader{


        val kmlReader = KmlReader()
        kmlReader.parse(inputStream)

        logWarning { "KML - Got tracks: ${kmlReader.tracks}" }
        logWarning { "Got Waypoints: ${kmlReader.waypoints}" }
        logWarning { "Got Polys: ${kmlReader.polygons}" }

        logWarning { "Done parsing" }

        return kmlReader
    }

    /**
     * Returns null when the file has no waypoint or any exception occurs. The stream has already
     * been closed by LocReader.parse.
     */
    fun parseLoc(inputStream: InputStream): Waypoint? {
        val reader = LocReader()
        var wp: Waypoint? = null
        try {
            wp = reader.parse(inputStream)
        } catch (ex: Exception) {
            logWarning { "Exception wile parsing Loc: ${ex.message}" }
        }

        return wp
    }

    /**
     * Trims characters up to space, then, if the text starts with the 9-character <![CDATA[
     * marker, returns what lies before the first ]]> and drops the rest: "  <![CDATA[Hut]]> "
     * gives "Hut". Other text is returned trimmed. A missing ]]> throws IllegalStateException,
     * which the LOC reader catches and which ends a GPX parse with false.
     */
    fun unwrapCdata(cdata: String): String {
        Log.v("locparse", "String detected: $cdata")

        return cdata.trim { it <= ' ' }
                .let {
                    if (it.startsWith("<![CDATA[")) {
                        it.substring(9).let {
                            val j = it.indexOf("]]>")
                            if (j >= 0) {
                                it.substring(0, j)
                            } else {
                                throw IllegalStateException("argument starts with <![CDATA[ but cannot find pairing ]]>")
                            }
                        }
                    } else {
                        it
                    }
                }
    }
}
