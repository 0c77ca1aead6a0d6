package app.weather

import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.MapActivity
import java.text.SimpleDateFormat
import java.util.Date

class WeatherReport {
    object HexByteFormatter : Function1<Byte, CharSequence> {
        override fun invoke(b: Byte): CharSequence {
            return toHex(b)
        }
        fun toHex(b: Byte): String {
            // For a Byte, %02x yields two unsigned hex digits, so -1 gives "ff" and 10 gives "0a".
            return String.format("%02x", b)
        }
    }

    class ResultsCollector(
        private val callback: (Map<String, CharSequence>) -> Unit,
        private val target: MutableMap<String, CharSequence>,
        private val activity: MapActivity,
        private val flag1: Boolean,
        private val flag2: Boolean,
        private val flag3: Boolean,
        private val flag3b: Boolean?,
        private val flag4: Boolean,
        private val requests: List<WeatherRequest>
    ) : Function1<List<Any?>, Unit> {

        override fun invoke(results: List<Any?>) {
            for ((index, item) in results.withIndex()) {
                // Each result must be a Map; anything else throws ClassCastException here, and the
                // inner value types are not checked.
                val weatherData = item as Map<String, Map<String, Any?>>

                val html = FeatureBuilder.buildWeatherHtml(
                    weatherData,
                    GeoUtils.isDarkTheme(activity),
                    flag1,
                    flag2,
                    activity,
                    flag3,
                    flag3b,
                    flag4
                )

                // Only requests that produced output are stored under their key
                if (html.isNotEmpty()) {
                    // Results are matched to requests by position, so results must not outnumber
                    // requests.
                    val key = requests[index].key
                    target[key] = html
                }
            }
            // Runs once per batch, even for empty results, and passes the whole target map,
            // including entries stored earlier.
            callback(target)
        }
    }

    class ResultsForwarder(
        private val callback: (List<Any?>) -> Unit
    ) : Function1<List<Any?>, Unit> {
        override fun invoke(results: List<Any?>) {
            callback(results)
        }
    }

    class GeoJsonFeatureFormatter(
        private val dateFormat: SimpleDateFormat
    ) : Function1<WeatherRequest, CharSequence> {
        override fun invoke(req: WeatherRequest): CharSequence {
            // req.time is read as milliseconds since the epoch.
            val formattedTime = dateFormat.format(Date(req.time))
            return """
            {
                "type": "Feature",
                "properties": {
                    "sort": ${req.sort},
                    "dateTime": "$formattedTime"
                },
                "geometry": {
                    "coordinates": [${req.coor.x}, ${req.coor.y}, ${req.elevation}],
                    "type": "Point"
                }
            }
        """.trimIndent()
        }
    }
}
