/*
 * Posts a prepared route body to the forecast endpoint of weatherServer and turns the returned
 * features array into one ordered map per usable feature. run signs the request with a timestamp
 * header and a hash from WeatherReport.hashKey, then copies each forecast object's fields,
 * flattens its metadata into model and alt, and adds an accuracy tag based on how far ahead the
 * forecast time lies. The callback runs on the main dispatcher with that list, or with an empty
 * list on a non-200 status, a missing features array or any exception.
 */
package app.weather

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * requests is indexed by feature position, so it needs an entry for every feature whose forecast
 * time falls within four days of now.
 */
internal class ForecastTask(
    private val body: String,
    private val callback: (List<MutableMap<String, Any?>>) -> Unit,
    private val requests: List<WeatherReport.WeatherRequest>,
) {

    /* - run - */
    suspend fun run() {

        val urlString = "${weatherServer}v02/forecasts/route"

        // connect to server
        val httpConn = URL(urlString).openConnection() as HttpURLConnection

        // request Kachelmann data & get response
        val sdf2 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        // The same formatted string goes into X-Auth-Time and into the hashed text, so both
        // headers come from a single format call.
        val currTs = sdf2.format(Date())
        val hashKey = WeatherReport.hashKey(
            "https://app.example/android-$currTs-Cancel"
        )
        // Seconds with a fractional part, so it can be compared directly with item times derived
        // below.
        val now = System.currentTimeMillis() / 1000.0
        try {
            httpConn.requestMethod = "POST"
            httpConn.setRequestProperty("Accept", "application/json, text/xml")
            httpConn.setRequestProperty("Referer", "https://app.example/android")
            httpConn.setRequestProperty("X-Auth-Time", currTs)
            httpConn.setRequestProperty("X-Auth-Hash", hashKey)
            httpConn.doOutput = true
            // Writing the body sends the POST; the response code is read only after the stream is
            // closed.
            httpConn.outputStream.use { it.write(body.toByteArray()) }

            val responseCode = httpConn.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {

                // read JSON file
                val json = httpConn.inputStream.bufferedReader().readText()
                val jsonRoot = JSONObject(json)
                val array = jsonRoot.optJSONArray("features")
                // A reply without features is reported like a failure, as an empty list.
                if (array == null) {
                    Log.e("Forecast", "**** No features in weather data.")
                    withContext(Dispatchers.Main) {
                        callback(ArrayList())
                    }
                } else {
                    val returnValue: MutableList<MutableMap<String, Any?>> = ArrayList()
                    // modelFrom holds the previous model name; once modelChanged becomes true it
                    // stays true for all later features.
                    var modelFrom = ""
                    var modelChanged = false
                    for (j in 0 until array.length()) {
                        val featureObj = array.getJSONObject(j)
                        // Skipped features still advance j, so returnValue can be shorter than the
                        // features array.
                        val properties = featureObj.optJSONObject("properties") ?: continue
                        val forecastObj = properties.optJSONObject("forecast") ?: continue
                        val dict: MutableMap<String, Any?> = LinkedHashMap()
                        val keys = forecastObj.keys()
                        while (keys.hasNext()) {
                            val k = keys.next()
                            if (k == "metadata") {
                                val metaObj = forecastObj.optJSONObject("metadata")
                                // Missing metadata gives "?", while metadata without a model gives
                                // optString's empty string.
                                val modelName = metaObj?.optString("model") ?: "?"
                                dict["model"] = modelName
                                if (modelFrom.isNotEmpty() && modelFrom != modelName
                                ) modelChanged = true
                                modelFrom = modelName
                                val alt = metaObj?.optInt("alt") ?: 0
                                dict["alt"] = alt
                            } else dict[k] = forecastObj.get(k)
                            if (k == "dateTime") {
                                val dateTime = forecastObj.optString("dateTime")
                                // An unparsable dateTime throws, and the catch below then reports
                                // an empty list for the whole response.
                                val date = sdf2.parse(dateTime)
                                val itemNow: Double =
                                    (if (date != null) date.time / 1000 else 0).toDouble()
                                // flag uncertain data
                                var accuracy = ""
                                // 691200 s is 8 days and 345600 s is 4 days: an item 5 days ahead
                                // gets "?", one 9 days ahead gets "??".
                                if (itemNow > now + 691200) accuracy = "??"
                                else if (itemNow > now + 345600) accuracy = "?"
                                else {
                                    // 21600 s is six hours; this check only runs for items at most
                                    // four days ahead.
                                    if (itemNow > requests[j].time + 21600) {
                                        Log.e(
                                            "Forecast",
                                            "**** received data more than 6h newer than requested time: $dateTime"
                                        )
                                        accuracy = "nohistory"
                                    }
                                }
                                // 172800 s is two days: after a model change an item 3 days ahead
                                // goes from "" to "?", one 5 days ahead from "?" to "??", and "??"
                                // or "nohistory" stay unchanged.
                                if (modelChanged && itemNow > now + 172800) accuracy =
                                    if (accuracy == "") "?" else if (accuracy == "?") "??" else accuracy
                                dict["accuracy"] = accuracy
                            }
                        }
                        returnValue.add(dict)
                    }
                    withContext(Dispatchers.Main) {
                        callback(returnValue)
                    }
                }
            } else {
                Log.e(
                    "Forecast",
                    "**** Got status $responseCode for $urlString"
                )
                withContext(Dispatchers.Main) {
                    callback(ArrayList())
                }
            }
        } catch (e: Exception) {
            // JSON, parse and network errors all end here with an empty result.
            Log.e("Forecast", "**** Error: ${e.message}")
            withContext(Dispatchers.Main) {
                callback(ArrayList())
            }
        } finally {
            // Runs on every path, including after the callback has been invoked.
            httpConn.disconnect()
        }

    } /* run */
}
