package stubs

import android.app.Activity
import android.graphics.PointF
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.preference.PreferenceManager
import app.weather.WeatherReport
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.ralsaria.mapslibrary.AppStorage
import com.ralsaria.mapslibrary.DownloadManager
import com.ralsaria.mapslibrary.MapView
import com.ralsaria.mapslibrary.SrtmElevation
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.server.StubServer
import stubs.server.Terrain
import stubs.server.Weather
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.roundToInt

/** The app's own weather, elevation and place-search calls, answered by the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner::class)
class StandInsTest {
    private lateinit var server: StubServer
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        server = StubServer.start()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        server.applyTo(PreferenceManager.getDefaultSharedPreferences(activity))
        // as MapActivity.onCreate does
        DownloadManager.mapView = MapView(activity)
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    // the app hands its answers to the main thread
    private fun <T> awaitOnMain(answer: () -> T?): T {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            answer()?.let { return it }
            Thread.sleep(50)
        }
        fail("no answer")
        throw AssertionError()
    }

    @Test
    fun routeForecastIsForTheRequestedPlacesHeightsAndHours() {
        val hour = (System.currentTimeMillis() / 3600000 + 20) * 3600000
        val requests = listOf(
            WeatherReport.WeatherRequest(1, "1", PointF(7.44f, 46.95f), 540f, hour),
            WeatherReport.WeatherRequest(2, "2", PointF(7.98f, 46.55f), 3400f, hour + 3 * 3600000))
        var forecasts: List<Map<String, Any?>>? = null
        WeatherReport.loadWeatherGeoJson(requests) { forecasts = it }

        val answer = awaitOnMain { forecasts }
        assertEquals(2, answer.size)
        for ((forecast, request) in answer.zip(requests)) {
            val time = Instant.ofEpochMilli(request.time).atZone(ZoneId.systemDefault()).toOffsetDateTime().truncatedTo(ChronoUnit.HOURS)
            val expected = Weather.weather(request.coor.y.toString().toDouble(), request.coor.x.toString().toDouble(), request.elevation.toDouble(), time)
            assertEquals(request.elevation.roundToInt(), forecast["alt"])
            assertEquals(expected["temp"]!!.jsonPrimitive.double, (forecast["temp"] as Number).toDouble(), 1e-9)
            assertEquals(expected["isDay"]!!.jsonPrimitive.int, (forecast["isDay"] as Number).toInt())
            assertEquals(expected["metadata"]!!.jsonObject["model"]!!.jsonPrimitive.content, forecast["model"])
        }
        // 2860 m higher is 18.6 °C colder, give or take the three hours between them
        assertEquals(true, (answer[0]["temp"] as Number).toDouble() > (answer[1]["temp"] as Number).toDouble() + 10)
    }

    @Test
    fun srtmTileIsDownloadedThenReadAtThePoint() {
        AppStorage.getStorageRoot(activity)
        var ready = false
        SrtmElevation.readyCallback = { ready = true }
        val point = PointF(8.5f, 47.25f)

        // not on the device yet: -1001 while the tile N47E008.hgt downloads
        assertEquals(-1001f, SrtmElevation.getElevation(point))
        awaitOnMain { ready.takeIf { it } }

        assertEquals(Terrain.height(47.25, 8.5).roundToInt().toFloat(), SrtmElevation.getElevation(point))
        assertEquals(Terrain.height(47.5, 8.75).roundToInt().toFloat(), SrtmElevation.getElevation(PointF(8.75f, 47.5f)))
    }

    @Test
    fun placeSearchAsSearchFragmentMakesIt() {
        // SearchFragment.onCreateView and searchPlaces
        if (!Places.isInitialized()) Places.initialize(activity, "key")
        val client = Places.createClient(activity)
        val request = FindAutocompletePredictionsRequest.builder()
            .setQuery("zür")
            .setTypesFilter(listOf("landmark", "natural_feature", "locality"))
            .setSessionToken(AutocompleteSessionToken.newInstance())
            .build()
        val placeFields = listOf(Place.Field.LOCATION, Place.Field.DISPLAY_NAME, Place.Field.FORMATTED_ADDRESS)
        val results = mutableListOf<String>()
        client.findAutocompletePredictions(request).addOnSuccessListener { response ->
            for (prediction in response.autocompletePredictions) {
                client.fetchPlace(FetchPlaceRequest.newInstance(prediction.placeId, placeFields)).addOnSuccessListener {
                    val place = it.place
                    results.add("${place.location!!.longitude}|||${place.location!!.latitude} ${place.displayName}")
                }
            }
        }
        awaitOnMain { results.takeIf { it.size == 2 } }
        assertEquals(listOf("8.5417|||47.3769 Zürich", "8.7523|||47.2225 Zürichsee"), results)
    }
}
