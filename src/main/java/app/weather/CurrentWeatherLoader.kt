/*
 * Fetches current weather for a point and hands it to a callback on the main thread. The request
 * carries a time header and a hash built from that same time string. A 200 reply's "data" object
 * is flattened into a key-to-value map. A non-200 status, a missing "data" object or any exception
 * gives the callback an empty map instead.
 */
package app.weather

import android.graphics.PointF
import android.util.Log
import com.ralsaria.mapslibrary.DownloadManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.Locale

// the weather API's base URL; a setting, so that a run can point it at another server
internal val weatherServer: String get() = DownloadManager.mapView.sharedPref.getString("weatherServer", "https://api.kachelmannwetter.com/")!!

//
// Load current weather data.
//

suspend fun CoroutineScope.loadCurrentWeather(
	pt:PointF,
	callback:(weather:Map<String,Any>)->Unit
) {
	// The y coordinate comes before x, so y=52.5, x=13.4 gives ".../v02/current/52.5/13.4".
	val url = URL("${weatherServer}v02/current/${pt.y}/${pt.x}")
	val conn = url.openConnection() as HttpURLConnection
	val time = java.text.SimpleDateFormat(
		"yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US
	).format(Date())
	// The hash input embeds the same time string that goes out in X-Auth-Time, so both headers
	// must come from this one value.
	val hash = WeatherReport.hashKey("https://maps.example/android-$time-Cancel")
	try {
		conn.requestMethod = "GET"
		conn.setRequestProperty("Accept", "application/json, text/xml")
		conn.setRequestProperty("Referer", "https://maps.example/android")
		conn.setRequestProperty("X-Auth-Time", time)
		conn.setRequestProperty("X-Auth-Hash", hash)
		val responseCode = conn.responseCode
		if (responseCode == 200) {
			val json = conn.inputStream.bufferedReader().readText()
			val obj = JSONObject(json)
			val data = obj.optJSONObject("data")
			if (data == null) {
				Log.e("Weather", "**** No current weather data.")
				withContext(Dispatchers.Main) {
					callback(mapOf())
				}
				return
			}
			// keep only the "value" of each entry
			val res = mutableMapOf<String,Any>()
			// Entries that are not objects or lack "value" are dropped, so
			// {"temp":{"value":3.1},"note":"x"} becomes {"temp":3.1}.
			for (key in data.keys()) {
				val entry = data.optJSONObject(key)
				if (entry == null) continue
				val value = entry.opt("value")
				if (value == null) continue
				res[key] = value
			}
			// A missing temperature is only logged, and the map is still delivered.
			if (!res.containsKey("temp")) Log.e("Weather", "**** Missing temperature")
			withContext(Dispatchers.Main) {
				callback(res)
			}
		} else {
			Log.e("Weather", "**** Got status $responseCode for $url")
			withContext(Dispatchers.Main) {
				callback(mapOf())
			}
		}
	} catch (ex:Exception) {
		Log.e("Weather", "**** Error: ${ex.message}")
		withContext(Dispatchers.Main) {
			callback(mapOf())
		}
	} finally {
		// Runs on every path, including the early return when "data" is missing.
		conn.disconnect()
	}
}
