/*
 * Builds a raster-layer URL for a snow-depth grid around a map point, downloads the KML and hands
 * its polygons to the map's buffer and to the optional callback. The URL encodes model and layer,
 * the day of date (or of now) with a fixed 0600 hour, a square box of half-width size around
 * point, and a 300 by 300 output size. The request is signed like the forecast call, with a time
 * header and WeatherReport.hashKey. On a non-200 reply, an undated request is retried through
 * WeatherReport.loadWeatherAtTime for 24 hours earlier, while a dated one clears the snow drawings
 * after one second.
 */
package app.weather

import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.data.TrackFileParser
import com.ralsaria.mapslibrary.MapView
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class KmlFetch(
    private val date: Date?, private val type: String, private val point: PointF,
    private val size: Float, private val view: MapView, private val callback: ((List<Any>) -> Unit)?,
) {
    /* - run - */
    suspend fun run() {
        val sdf2 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)

        val urlStringComponents = ArrayList<String>()
        // The formatter uses the device's default time zone, so the date parts below are local
        // calendar values.
        val currTs = sdf2.format(date ?: Date())
        urlStringComponents.add("${weatherServer}v01/rasterlayerparam/")

        // choose model & layer
        when (type) {
            "snowdepth" -> urlStringComponents.add("WRF_GER_MESO/SNODsfc/")
            else -> {
                Log.e("KML", "Unknown type $type")
                // Returns before any network access, and the callback is never invoked.
                return
            }
        }

        // add date
        urlStringComponents.add(currTs.substring(0, 4)) // year
        urlStringComponents.add("/")
        // The offsets rely on the fixed yyyy-MM-dd prefix: 5..7 is the month and 8..10 the day.
        urlStringComponents.add(currTs.substring(5, 7)) // month
        urlStringComponents.add("/")
        urlStringComponents.add(currTs.substring(8, 10)) // day
        urlStringComponents.add("/")
        // The hour is fixed and ignores the time of day in date.
        urlStringComponents.add("0600/") // hour

        // add map coordinate (bbox) [left, bottom, right, top]
        urlStringComponents.add("wms2/")
        // For point (10.0, 50.0) and size 0.5 the box segments read 9.5/49.5/10.5/50.5.
        urlStringComponents.add((point.x - size).toString())
        urlStringComponents.add("/")
        urlStringComponents.add((point.y - size).toString())
        urlStringComponents.add("/")
        urlStringComponents.add((point.x + size).toString())
        urlStringComponents.add("/")
        urlStringComponents.add((point.y + size).toString())
        urlStringComponents.add("/")

        // add width & height
        urlStringComponents.add("300/")
        urlStringComponents.add("300/")

        // add endpoint
        urlStringComponents.add("kml")

        // connect to server
        val urlString = urlStringComponents.joinToString(separator = "")
        val url = URL(urlString)
        val httpConn = url.openConnection() as HttpURLConnection

        // request Kachelmann data & get response
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        // Signed with the current time, independent of the date used in the URL.
        val curr = sdf.format(Date())
        val hash = WeatherReport.hashKey(
            "https://app.example/android-$curr-Cancel"
        )
        try {
            httpConn.requestMethod = "GET"
            httpConn.setRequestProperty("Accept", "application/json, text/xml")
            httpConn.setRequestProperty("Referer", "https://app.example/android")
            httpConn.setRequestProperty("X-Auth-Time", curr)
            httpConn.setRequestProperty("X-Auth-Hash", hash)
            val responseCode = httpConn.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {

                // parse KML file
                val reader = TrackFileParser()
                // Parsed straight from the stream, before the finally block disconnects.
                val tracks = reader.parseKml(httpConn.inputStream)

                // draw polygons
                withContext(Dispatchers.Main) {
                    // With no mapBuffer the assignment is skipped, but the callback still receives
                    // the polygons.
                    view.mapBuffer?.polygons = tracks.polygons
                    // Like the other paths, this invokes the callback on the main dispatcher.
                    callback?.invoke(tracks.polygons)
                }
            } else {
                Log.e("KML", "**** Got status $responseCode for $urlString")

                // Only a request made without an explicit date takes the retry branch.
                if (date == null) {
                    // if last weather load was not successful, try again with one day in the past
                    Log.d("KML", "Trying again with date one day in the past")
                    // 1000 * 60 * 60 * 24 is 86,400,000 ms, which fits in an Int.
                    WeatherReport.loadWeatherAtTime(
                        WeatherType = type, locationPlace = point, cellSize = size,
                        utcTime = Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24), // one day in the past
                        view = view, callback = callback,
                    )
                } else {
                    withContext(Dispatchers.Main) {
                        // The clearing runs one second later on the main looper, after run has
                        // already returned.
                        Handler(Looper.getMainLooper()).postDelayed(
                            { clearSnowLayer(view = view, callback = callback) }, 1000L
                        )
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("KML", "**** Error: ${e.message}")
            // On an exception the current layer is left as it is.
            withContext(Dispatchers.Main) {
                callback?.invoke(ArrayList())
            }
        } finally {
            httpConn.disconnect()
        }
    } /* run */

    /* - clearSnowLayer - */
    private fun clearSnowLayer(view: MapView, callback: ((List<Any>) -> Unit)?) {
        // Clears drawings rather than polygons, resets lastSnowLevelID to an empty string, redraws
        // the map, and then reports an empty list.
        view.mapBuffer?.drawings?.clear()
        view.lastSnowLevelID = ""
        view.redrawMapBuffer()
        callback?.invoke(ArrayList())
    } /* clearSnowLayer */
}
