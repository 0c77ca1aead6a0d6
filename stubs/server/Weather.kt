// Stand-in weather API (see StubServer.kt), answering the calls of ForecastTask (v02/forecasts/route, GeoJSON in
// and out), CurrentWeatherLoader (v02/current/<lat>/<lon>) and KmlFetch (v01/rasterlayerparam/.../SNODsfc/<date>/
// .../wms2/<left>/<bottom>/<right>/<top>/<width>/<height>/kml, snow depth polygons) from a made-up climate: every
// value is computed from the request's position, height and time.
package stubs.server

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

object Weather {
    private val format = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")

    fun answer(path: String, body: ByteArray): ByteArray? {
        val parts = path.split("/")
        val text = when {
            path == "v02/forecasts/route" -> forecast(Json.parseToJsonElement(body.decodeToString()).jsonObject)
            parts.size == 4 && path.startsWith("v02/current/") -> current(parts[2].toDouble(), parts[3].toDouble())
            path.startsWith("v01/rasterlayerparam/") && parts.size == 16 && parts[3] == "SNODsfc" -> snowDepthKml(parts)
            else -> null
        }
        return text?.toByteArray()
    }

    // one forecast per feature, for its position, height and hour
    private fun forecast(request: JsonObject) = buildJsonObject {
        put("type", "FeatureCollection")
        putJsonArray("features") {
            for (feature in request["features"]!!.jsonArray.map { it.jsonObject }) {
                val properties = feature["properties"]!!.jsonObject
                val (lon, lat, alt) = feature["geometry"]!!.jsonObject["coordinates"]!!.jsonArray.map { it.jsonPrimitive.double }
                val time = OffsetDateTime.parse(properties["dateTime"]!!.jsonPrimitive.content).truncatedTo(ChronoUnit.HOURS)
                add(buildJsonObject {
                    put("type", "Feature")
                    putJsonObject("properties") {
                        put("sort", properties["sort"]!!)
                        put("forecast", weather(lat, lon, alt, time))
                    }
                    put("geometry", feature["geometry"]!!)
                })
            }
        }
    }.toString()

    private fun current(lat: Double, lon: Double) = buildJsonObject {
        put("lat", lat)
        put("lon", lon)
        putJsonObject("data") {
            for ((key, value) in weather(lat, lon, 0.0, OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MINUTES))) {
                if (key != "metadata") putJsonObject(key) { put("value", value) }
            }
        }
    }.toString()

    /**
     * The weather at a place and time; a height of 0 or less (unknown) is taken from the terrain. Temperatures
     * follow the season, the hour and the height; clouds, rain and wind drift with time and place.
     */
    internal fun weather(lat: Double, lon: Double, height: Double, time: OffsetDateTime): JsonObject {
        val alt = if (height > 0) height else Terrain.height(lat, lon)
        val hours = time.toEpochSecond() / 3600.0
        val season = seasonOf(time)
        val utc = time.withOffsetSameInstant(ZoneOffset.UTC)
        val solarHour = ((utc.hour + utc.minute / 60.0 + lon / 15) % 24 + 24) % 24
        val isDay = abs(solarHour - 12) < (12 + 3.5 * season) / 2
        val temp = 9 + 10 * season - 0.0065 * alt + 4 * cos(2 * PI * (solarHour - 15) / 24)
        val clouds = (50 + 50 * sin(hours / 29 + lat * 3 + lon * 2)).coerceIn(0.0, 100.0)
        val precipitation = max(0.0, (clouds - 75) / 2.5)
        val wind = 8 + alt / 150 + 12 * abs(sin(hours / 13 + lon))
        return buildJsonObject {
            put("dateTime", time.format(format))
            putJsonObject("metadata") { put("model", "STAND-IN"); put("alt", alt.roundToInt()) }
            put("temp", round1(temp))
            put("windSpeed", round1(wind))
            put("windGust", round1(wind * 1.6))
            put("windDirection", round1(((lon * 37 + lat * 11 + hours * 7) % 360 + 360) % 360))
            put("cloudCoverage", round1(clouds))
            put("precCurrent", round1(precipitation))
            put("precProb", clouds.roundToInt())
            put("sunHours", if (isDay) round1(1 - clouds / 100) else 0.0)
            put("isDay", if (isDay) 1 else 0)
            put("weatherSymbol", when {
                precipitation > 0 -> if (temp < 1) "snow" else "rain"
                clouds > 70 -> "cloudy"
                clouds > 30 -> if (isDay) "partly-sunny" else "partly-cloudy-night"
                else -> if (isDay) "sunny" else "clear-night"
            })
            // in metres
            put("snowHeight", snowCm(alt, season).roundToInt() / 100.0)
        }
    }

    // one polygon a cell of 30 x 30 pixels of the requested box, named "<lowest> to <highest>" snow depth in cm
    private fun snowDepthKml(parts: List<String>): String {
        val time = OffsetDateTime.of(parts[4].toInt(), parts[5].toInt(), parts[6].toInt(), 6, 0, 0, 0, ZoneOffset.UTC)
        val (left, bottom, right, top) = parts.subList(9, 13).map { it.toDouble() }
        val columns = max(1, parts[13].toInt() / 30)
        val rows = max(1, parts[14].toInt() / 30)
        val dx = (right - left) / columns
        val dy = (top - bottom) / rows
        val season = seasonOf(time)
        val placemarks = StringBuilder()
        for (row in 0 until rows) for (col in 0 until columns) {
            val x0 = left + col * dx
            val y0 = bottom + row * dy
            val corners = listOf(x0 to y0, x0 + dx to y0, x0 + dx to y0 + dy, x0 to y0 + dy)
            val depths = corners.map { (lon, lat) -> snowCm(Terrain.height(lat, lon), season) }
            val low = depths.min()
            val high = depths.max()
            val blue = (255 - high.coerceAtMost(200.0)).roundToInt()
            placemarks.append("<Placemark><name>${"%.1f to %.1f".format(Locale.ROOT, low, high)}</name>")
                .append("<Style><PolyStyle><color>${if (high > 0) "80ff%02x%02x".format(blue, blue) else "00ffffff"}</color></PolyStyle></Style>")
                .append("<Polygon><outerBoundaryIs><LinearRing><coordinates>")
                .append((corners + corners[0]).joinToString(" ") { (lon, lat) -> "$lon,$lat" })
                .append("</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>\n")
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n$placemarks</Document></kml>\n"
    }

    // 1 in mid July, -1 in mid January
    private fun seasonOf(time: OffsetDateTime) = cos(2 * PI * (time.dayOfYear - 196) / 365.0)

    // snow lies above a snow line that rises from 1100 m in winter to 3500 m in summer, 1 cm a 10 m
    private fun snowCm(alt: Double, season: Double) = max(0.0, (alt - (2300 + 1200 * season)) / 10)

    private fun round1(value: Double) = (value * 10).roundToInt() / 10.0
}
