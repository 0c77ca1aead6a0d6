package com.ralsaria.smma

import android.app.Activity
import android.content.Intent
import android.graphics.PointF
import android.net.Uri
import android.preference.PreferenceManager
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import app.data.TrackDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.Base64
import kotlin.math.abs

/** The user's taps on a favourite action button, for the link and QR scan tests. */
internal object FavouriteActions {
    /** Starts the app with the action [name] made a favourite before, so its button shows on the map. */
    fun startWithFavourite(app: AppRun, name: String): MainActivity {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("isActionFavorite.$name", true).commit()
        return app.start()
    }

    /** The user taps the favourite action button [name] on the map. */
    fun clickAction(activity: MainActivity, name: String) {
        val entry = activity.actionButtons.single { it.name == name }
        assertTrue(activity.findViewById<View>(entry.id).findViewById<ImageButton>(com.ralsaria.mapslibrary.R.id.menu_button).performClick())
    }
}

/** Links: geo:/swisspos:/spmconfig: VIEW intents, and map links and track URLs handed to handleMapUri. */
@RunWith(RobolectricTestRunner::class)
class LinksTest {
    @get:Rule val app = AppRun()

    private fun view(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        .setClassName("com.ralsaria.smma", MainActivity::class.java.name)

    private fun assertCenter(activity: MainActivity, lon: Float, lat: Float) {
        assertEquals(lon, activity.mapView.center.x, 0.001f)
        assertEquals(lat, activity.mapView.center.y, 0.001f)
        // ProfileManager keeps the position under swapped names: "lat" holds the longitude
        assertEquals(lon, activity.prefs.getFloat("lat", 0f), 0.001f)
        assertEquals(lat, activity.prefs.getFloat("lon", 0f), 0.001f)
    }

    /** The same activity comes back to the front, after receiving another VIEW intent when [uri] is given. */
    private fun reopen(activity: MainActivity, uri: String? = null) {
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        instrumentation.runOnMainSync {
            instrumentation.callActivityOnPause(activity)
            if (uri != null) activity.intent = view(uri)
            instrumentation.callActivityOnResume(activity)
        }
        app.idle(100)
    }

    private fun gpx(name: String, lat: Double, lon: Double) = """<?xml version="1.0" encoding="UTF-8"?>
        <gpx version="1.1" creator="test" xmlns="http://www.topografix.com/GPX/1/1">
        <trk><name>$name</name><trkseg>
        <trkpt lat="$lat" lon="$lon"><ele>540</ele></trkpt>
        <trkpt lat="${lat + 0.01}" lon="${lon + 0.01}"><ele>560</ele></trkpt>
        </trkseg></trk></gpx>""".trimIndent()

    private fun trackNamed(name: String) = TrackDatabase.getTracks().firstOrNull { it.name == name }

    @Test
    fun geoLinkFromAnotherAppCentresTheMap() {
        // the form other apps send: with a query after the coordinates
        val intent = view("geo:46.95,7.44?z=14")
        val handler = RuntimeEnvironment.getApplication().packageManager.queryIntentActivities(
            Intent(intent).setComponent(null).setPackage("com.ralsaria.smma"), 0).single().activityInfo.name
        assertEquals(MainActivity::class.java.name, handler)

        val activity = app.start(intent)
        assertCenter(activity, 7.44f, 46.95f)
    }

    @Test
    fun swissposAndConfigLinksSetCentreAndScale() {
        val activity = app.start(view("swisspos://2600000-1200000"))
        // the Bern reference point of the Swiss grid, converted to WGS84
        assertCenter(activity, 7.4386f, 46.9511f)
        // panned away, the app is left and resumed: the link is not applied again
        activity.mapView.center = PointF(8.31f, 47.05f)
        reopen(activity)
        assertCenter(activity, 8.31f, 47.05f)

        reopen(activity, "spmconfig://lat-46.5-lon-8.25-scale-50000")
        assertCenter(activity, 8.25f, 46.5f)
        assertEquals(50000, activity.prefs.getInt("mapScale", 0))

        // a Swiss position with a third part is ignored: the map stays where it is
        reopen(activity, "swisspos://2600000-1200000-500")
        assertCenter(activity, 8.25f, 46.5f)
    }

    @Test
    fun scannedGpxUrlIsImportedAndTheMapCentredOnIt() {
        File(app.server.data, "walk.gpx").writeText(gpx("url walk", 46.7, 7.8))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA)
        val activity = FavouriteActions.startWithFavourite(app, "scanQRAction")
        FavouriteActions.clickAction(activity, "scanQRAction")
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(QRCodeScanningActivity::class.java.name, started.intent.component!!.className)

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().putExtra("code", app.server.url + "walk.gpx"))
        assertTrue(app.idleUntil(8000) { trackNamed("url walk") != null && abs(activity.mapView.center.x - 7.8f) < 1e-4f })
        assertEquals(2, trackNamed("url walk")!!.trackPoints.size)
        assertCenter(activity, 7.8f, 46.7f)
        assertTrue(activity.mapView.tracks.any { it.name == "url walk" })
    }

    @Test
    fun mapLinksOfEachKindCentreTheMap() {
        val activity = app.start()
        val links = listOf(
            "https://www.google.com/maps/@47.37,8.54,15z" to (8.54f to 47.37f),
            "https://www.google.com/maps/search/?api=1&query=47.1%2C8.2" to (8.2f to 47.1f),
            "https://maps.google.com/?q=Hut&ll=46.6,7.9" to (7.9f to 46.6f),
            "https://maps.apple.com/?ll=47.1,8.2&z=10" to (8.2f to 47.1f),
            "https://www.openstreetmap.org/#map=15/47.37/8.55" to (8.55f to 47.37f),
            "https://map.geo.admin.ch/?lang=de&center=2600000,1200000&z=5" to (7.4386f to 46.9511f),
            "geo:46.2,6.1" to (6.1f to 46.2f),
            "8FR9XC2R+22" to (7.44f to 46.95f),
        )
        for ((link, lonLat) in links) {
            activity.handleMapUri(link)
            assertCenter(activity, lonLat.first, lonLat.second)
        }
    }

    @Test
    fun swisstopoShareLinkLoadsTheKmlItNames() {
        File(app.server.data, "ridge.kml").writeText("""<?xml version="1.0" encoding="UTF-8"?>
            <kml xmlns="http://www.opengis.net/kml/2.2"><Document><Placemark><name>ridge</name>
            <LineString><coordinates>8.0,46.5,0 8.01,46.51,0</coordinates></LineString></Placemark></Document></kml>""")
        val activity = app.start()
        val encoded = Base64.getEncoder().encodeToString((app.server.url + "ridge.kml").toByteArray())
        activity.handleMapUri("https://swisstopo.app/u/$encoded")
        assertTrue(app.idleUntil(8000) { trackNamed("ridge") != null })
    }

    /**
     * The short-link hosts are names in the code, so a plain-HTTP stand-in for them answers through the JVM's
     * proxy setting: "http://bit.ly/walk" redirects to a Google link, every other address is unknown (404).
     */
    private fun <T> withShortLinkHost(block: () -> T): T {
        val host = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        host.createContext("/") { exchange ->
            when (exchange.requestURI.toString()) {
                "http://bit.ly/walk" -> exchange.responseHeaders.add("Location", "http://maps.google.com/?q=46.6,7.9")
                    .also { exchange.sendResponseHeaders(302, -1) }
                "http://maps.google.com/?q=46.6,7.9" -> exchange.sendResponseHeaders(200, -1)
                else -> exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        host.start()
        val proxy = Proxy(Proxy.Type.HTTP, host.address)
        val before = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(if (uri.scheme == "http") proxy else Proxy.NO_PROXY)
            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
        })
        try {
            return block()
        } finally {
            ProxySelector.setDefault(before)
            host.stop(0)
        }
    }

    @Test
    fun shortLinkIsFollowedToTheMapLinkItStandsFor() = withShortLinkHost {
        val activity = app.start()
        activity.handleMapUri("http://bit.ly/walk")
        assertTrue(app.idleUntil(5000) { abs(activity.mapView.center.x - 7.9f) < 1e-4f })
        assertCenter(activity, 7.9f, 46.6f)

        // a short link that leads nowhere is offered to open elsewhere
        activity.handleMapUri("http://bit.ly/gone")
        assertTrue(app.idleUntil(5000) { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertEquals("http://bit.ly/gone", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun textThatIsNoKnownLinkIsOfferedToOpenElsewhere() {
        val activity = app.start()
        // a geo: link with one number only, or a share link whose code is no Base64, is malformed and goes the same way
        for (text in listOf("geo:46.95", "hello world", "https://swisstopo.app/u/no*code")) {
            activity.handleMapUri(text)
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            assertEquals(text, dialog.findViewById<TextView>(android.R.id.message).text.toString())
            dialog.dismiss()
        }
    }
}
