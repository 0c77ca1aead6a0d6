/*
 * Checks that GPX, KML, KMZ, ZIP and LOC files handed over by another app end up in TrackDatabase
 * and on the map. Each test serves the file's bytes under a content URI through the shadow content
 * resolver and starts MainActivity through the AppRun rule with an intent that points at it. It
 * then polls with idleUntil, because the import finishes after start returns. A second file for an
 * activity that is already running goes through onNewIntent. One test calls the KML parser
 * directly, without any activity.
 */
package com.ralsaria.mapslibrary

import android.content.Intent
import android.net.Uri
import androidx.test.platform.app.InstrumentationRegistry
import app.data.TrackDatabase
import app.data.TrackFileParser
import com.ralsaria.smma.AppRun
import com.ralsaria.smma.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.abs

/** GPX, KML, KMZ, ZIP and LOC files opened (VIEW) or shared (SEND) from another app. */
@RunWith(RobolectricTestRunner::class)
class FileImportTest {
    /**
     * The rule starts the activity and lets its queued work run, through start, idle and
     * idleUntil.
     */
    @get:Rule val app = AppRun()

    /**
     * A getter, so each access reads the application of the test that is running now.
     */
    private val app0 get() = RuntimeEnvironment.getApplication()

    /** The other app's file, served under a content: URI of its own. */
    private fun offered(name: String, bytes: ByteArray): Uri {
        val uri = Uri.parse("content://com.example.files/$name")
        // The supplier builds a new stream on each call, so the app can open the URI several times
        // and read from the first byte each time.
        shadowOf(app0.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        return uri
    }

    /**
     * Naming the class sends the intent straight to MainActivity, so no intent filter has to match
     * the given type.
     */
    private fun viewIntent(uri: Uri, type: String) = Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
        .setClassName(app0.packageName, MainActivity::class.java.name)

    /** The running app gets another file, as when the user opens one more from a file manager. */
    private fun open(activity: MainActivity, intent: Intent) {
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        // callActivityOnNewIntent has to run on the main thread, and runOnMainSync blocks until it
        // has returned.
        instrumentation.runOnMainSync { instrumentation.callActivityOnNewIntent(activity, intent) }
    }

    /**
     * Closing the ZipOutputStream in use writes the archive's directory, and toByteArray runs only
     * after that.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> for ((name, data) in entries) { z.putNextEntry(ZipEntry(name)); z.write(data); z.closeEntry() } }
    }.toByteArray()

    /**
     * Makes a waypoint named "<name> spring" at elevation 612, 0.02° south-west of the track, and
     * a two-point track whose first point has a time without a zone; gpx("lake", 46.8, 7.6) puts
     * the waypoint at 46.78, 7.58.
     */
    private fun gpx(name: String, lat: Double, lon: Double) = """<?xml version="1.0" encoding="UTF-8"?>
        <gpx version="1.1" creator="test" xmlns="http://www.topografix.com/GPX/1/1">
        <wpt lat="${lat - 0.02}" lon="${lon - 0.02}"><ele>612</ele><name>$name spring</name></wpt>
        <trk><name>$name</name><trkseg>
        <trkpt lat="$lat" lon="$lon"><ele>540</ele><time>2024-05-01T09:30:00</time></trkpt>
        <trkpt lat="${lat + 0.01}" lon="${lon + 0.01}"><ele>560</ele></trkpt>
        </trkseg></trk></gpx>""".trimIndent()

    /**
     * Returns null when no track has the name, and the tests read null as "not imported".
     */
    private fun track(name: String) = TrackDatabase.getTracks().firstOrNull { it.name == name }
    private fun waypoint(name: String) = TrackDatabase.getWaypoints().firstOrNull { it.name == name }

    /**
     * The tolerance is 1e-4 degrees, which absorbs float rounding of the coordinates.
     */
    private fun near(a: Float, b: Float) = abs(a - b) < 1e-4f

    @Test
    fun sharedGpxFileIsStoredShownAndCentred() {
        val uri = offered("lake.gpx", gpx("lake", 46.8, 7.6).toByteArray())
        val share = Intent(Intent.ACTION_SEND).setType("application/gpx+xml").putExtra(Intent.EXTRA_STREAM, uri)
        // single() fails unless exactly one activity of the package handles this SEND type.
        val handler = app0.packageManager.queryIntentActivities(Intent(share).setPackage(app0.packageName), 0)
        assertEquals(MainActivity::class.java.name, handler.single().activityInfo.name)

        val activity = app.start(share.setClassName(app0.packageName, MainActivity::class.java.name))
        // The map centre's x is the longitude, so the map must move to 7.6, the first track point.
        assertTrue(app.idleUntil(8000) { track("lake") != null && near(activity.mapView.center.x, 7.6f) })
        assertEquals(2, track("lake")!!.trackPoints.size)
        // The file's waypoint is tied to the imported track through trackId.
        assertEquals(track("lake")!!.id, waypoint("lake spring")!!.trackId)
        assertEquals(612f, waypoint("lake spring")!!.elevation)
        // a time without a zone is read in the device's zone
        assertEquals(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse("2024-05-01T09:30:00")!!.time,
            TrackDatabase.getTrack(track("lake")!!.id).trackPoints[0].timestamp)
        assertTrue(near(activity.mapView.center.y, 46.8f))
        assertTrue(activity.mapView.tracks.any { it.name == "lake" })
    }

    @Test
    fun kmlAndLocFilesAreStoredAndTheLocCentred() {
        val kml = """<?xml version="1.0" encoding="UTF-8"?>
            <kml xmlns="http://www.opengis.net/kml/2.2"><Document>
            <Placemark><name>crest</name><LineString><coordinates>8.0,46.5,0 8.01,46.51,0 8.02,46.5,0</coordinates></LineString></Placemark>
            <Placemark><name>summit</name><Point><coordinates>8.03,46.52,2100</coordinates></Point></Placemark>
            </Document></kml>"""
        val activity = app.start(viewIntent(offered("ridge.kml", kml.toByteArray()), "application/vnd.google-earth.kml+xml"))
        assertTrue(app.idleUntil(8000) { track("crest") != null && waypoint("summit") != null })
        assertEquals(3, track("crest")!!.trackPoints.size)
        // KML lists lon,lat,alt, so the centre is the LineString's first point, 8.0 and 46.5.
        assertTrue(app.idleUntil(2000) { near(activity.mapView.center.x, 8.0f) && near(activity.mapView.center.y, 46.5f) })

        // a geocache LOC file, sent by a file manager without a useful MIME type; the header tells what it is
        val loc = """<?xml version="1.0" encoding="UTF-8"?>
            <loc version="1.0" src="Groundspeak"><waypoint><name id="GC1ABC"><![CDATA[cache]]></name>
            <coord lat="46.7" lon="7.9"/></waypoint></loc>"""
        // With application/octet-stream the app has to recognise the LOC format from the content.
        open(activity, viewIntent(offered("cache.loc", loc.toByteArray()), "application/octet-stream"))
        assertTrue(app.idleUntil(8000) { waypoint("cache") != null && near(activity.mapView.center.x, 7.9f) })
        assertTrue(near(activity.mapView.center.y, 46.7f))
    }

    @Test
    fun kmlPolygonKeepsItsOuterRingAndALabelStyleGivesOneColour() {
        val kml = """<?xml version="1.0" encoding="UTF-8"?>
            <kml xmlns="http://www.opengis.net/kml/2.2"><Document>
            <Style id="label"><LabelStyle>
              <color>ff0000ff</color>
              <scale>1.2</scale>
            </LabelStyle></Style>
            <Placemark><name>field</name><Polygon>
            <outerBoundaryIs><LinearRing><coordinates>7.0,46.0 7.1,46.0 7.1,46.1 7.0,46.0</coordinates></LinearRing></outerBoundaryIs>
            <innerBoundaryIs><LinearRing><coordinates>7.04,46.04 7.06,46.04 7.05,46.06 7.04,46.04</coordinates></LinearRing></innerBoundaryIs>
            </Polygon></Placemark></Document></kml>"""
        // Parses the KML without any activity, so only the parser's own output is checked.
        val reader = TrackFileParser().parseKml(kml.byteInputStream())
        // The four x values are those of the outer ring; the inner ring's 7.04 to 7.06 points do
        // not appear.
        assertEquals(listOf(7.0f, 7.1f, 7.1f, 7.0f), reader.polygons.single().polypoints.map { it.coor.x })
        assertEquals(1, reader.labelColors.size)
    }

    @Test
    fun kmzGroundOverlayLoadsItsImage() {
        // A real 4x4 PNG, so the extracted overlay file has bytes to check.
        val png = ByteArrayOutputStream().also {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val kml = """<?xml version="1.0" encoding="UTF-8"?>
            <kml xmlns="http://www.opengis.net/kml/2.2"><Document><GroundOverlay><name>plan</name>
            <Icon><href>files/plan.png</href></Icon>
            <LatLonBox><north>46.9</north><south>46.8</south><east>7.5</east><west>7.4</west></LatLonBox>
            </GroundOverlay></Document></kml>"""
        // The href names the archive entry's path inside the KMZ.
        val kmz = zip("doc.kml" to kml.toByteArray(), "files/plan.png" to png)
        val activity = app.start(viewIntent(offered("plan.kmz", kmz), "application/vnd.google-earth.kmz"))
        assertTrue(app.idleUntil(8000) { activity.mapView.mapBuffer!!.drawings.any { it.name == "plan" } })
        val overlay = activity.mapView.mapBuffer!!.drawings.single { it.name == "plan" }
        // The image is extracted under cacheDir at the same relative path.
        assertEquals(File(app0.cacheDir, "files/plan.png").path, overlay.imagePath)
        assertTrue(File(overlay.imagePath).length() > 0)
        // The centre is the middle of the LatLonBox: (7.4 + 7.5) / 2 = 7.45 and (46.8 + 46.9) / 2
        // = 46.85.
        assertTrue(app.idleUntil(3000) { near(activity.mapView.center.x, 7.45f) && near(activity.mapView.center.y, 46.85f) })
    }

    @Test
    fun zipEntryPointingOutsideTheCacheIsRefused() {
        // Extracted under cacheDir, the entry "../escape.gpx" would land here, in cacheDir's
        // parent.
        val outside = File(app0.cacheDir.parentFile, "escape.gpx")
        val archive = zip("../escape.gpx" to gpx("escape", 46.0, 7.0).toByteArray(),
            "tours/valley.gpx" to gpx("valley", 46.3, 7.3).toByteArray())
        val activity = app.start(viewIntent(offered("tours.zip", archive), "application/zip"))
        // The valley track shows that the rest of the archive is still imported.
        assertTrue(app.idleUntil(8000) { track("valley") != null })
        assertFalse(outside.exists())
        assertNull(track("escape"))
        // the summary counts the one file imported
        val summary = { activity.mapView.messageBar.statusMessageQueue.find { it.id == "tracksWaypointsImportCounter" } }
        // The counter message shows up later than the track, so it is polled on its own.
        assertTrue(app.idleUntil(2000) { summary() != null })
        assertEquals("1 Tracks/Waypoints imported", summary()!!.text)
    }

    @Test
    fun malformedOrUnknownFilesImportNothing() {
        // The coordinates are not numbers, so no track point can be read.
        val broken = """<?xml version="1.0" encoding="UTF-8"?>
            <gpx version="1.1" creator="test"><trk><name>broken</name><trkseg>
            <trkpt lat="north" lon="east"></trkpt></trkseg></trk></gpx>"""
        val activity = app.start(viewIntent(offered("broken.gpx", broken.toByteArray()), "application/gpx+xml"))
        // There is nothing to poll for, so the test waits a fixed 1500 ms.
        app.idle(1500)
        // Passes whether the track is stored without points or not stored at all.
        assertTrue(track("broken")?.trackPoints.isNullOrEmpty())
        assertFalse(activity.mapView.messageBar.hasMessage("import"))

        // a text file that is no track file at all
        val tracksBefore = TrackDatabase.getTracks().size
        // The counts are taken before the import, because earlier imports already filled the
        // database.
        val waypointsBefore = TrackDatabase.getWaypoints().size
        open(activity, viewIntent(offered("notes.txt", "shopping: bread, milk".toByteArray()), "application/octet-stream"))
        app.idle(1500)
        assertEquals(tracksBefore, TrackDatabase.getTracks().size)
        assertEquals(waypointsBefore, TrackDatabase.getWaypoints().size)
        assertFalse(activity.mapView.messageBar.hasMessage("import"))
    }
}
