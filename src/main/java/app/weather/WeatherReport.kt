/*
 * Turns lists of WeatherRequest into a GeoJSON FeatureCollection, fetches forecasts for it on an
 * IO coroutine through ForecastTask, and renders each returned map as HTML or plain text.
 * loadWeatherRequests and loadWeatherGeoJson both go through startFetch, which cancels the pending
 * job first, so the newer call of either kind supersedes the older one. ResultsCollector stores
 * rendered text under each request's key, while ResultsForwarder passes the raw maps on.
 * buildWeatherHtml sets the shared useImageTags and plainTextMode flags that imageTag and
 * styledSpan read. classifyWeather and weatherColors reduce forecast maps to one summary icon or
 * one colour per entry.
 */
package app.weather

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PointF
import android.util.Base64
import android.util.Log
import androidx.appcompat.app.AlertDialog
import app.data.Polygon
import com.ralsaria.mapslibrary.AppStrings
import com.ralsaria.mapslibrary.DrawableIds
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.MapView
import com.ralsaria.mapslibrary.StyleIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

object WeatherReport {

    /**
     * sort, coor, elevation and time go into the GeoJSON feature, with time in epoch milliseconds
     * as passed to Date; key only names the rendered result in ResultsCollector.
     */
    data class WeatherRequest(val sort:Int, val key:String, val coor: PointF, val elevation:Float, val time:Long)

    /**
     * Set only by startFetch; the jobs launched by requestWeather and loadWeatherAtTime are not
     * tracked here and are never cancelled by it.
     */
    private var pendingJob:Job? = null

    /**
     * Numbers come back as the text of their Double value, so 5 becomes "5.0"; any type other than
     * String or Number is logged and treated as absent.
     */
    private fun readString(data:Map<String, Any?>, field:String): String? {
        return when (val value = data[field]) {
            null -> null
            is String -> value
            is Number -> value.toDouble().toString()
            else -> {
                Log.e("Weather", "Cannot interpret $value")
                null
            }
        }
    }

    /**
     * Missing, unparseable or non-numeric values all yield defaultValue: "abc" gives the default,
     * "3.5" gives 3.5.
     */
    private fun readDouble(data:Map<String, Any?>, field:String, defaultValue:Double): Double {
        return when (val value = data[field]) {
            null -> defaultValue
            is Number -> value.toDouble()
            is String -> value.toDoubleOrNull() ?: defaultValue
            else -> defaultValue
        }
    }

    /**
     * Numbers are truncated by toInt, so 3.9 gives 3, and Booleans map to 1 or 0, so a flag such
     * as isDay may arrive in either form.
     */
    private fun readInt(data:Map<String, Any?>, field:String, defaultValue:Int): Int {
        return when (val value = data[field]) {
            null -> defaultValue
            is Number -> value.toInt()
            is String -> value.toIntOrNull() ?: defaultValue
            is Boolean -> if (value) 1 else 0
            else -> defaultValue
        }
    }

    private fun startFetch(
        env: String,
        requests: List<WeatherRequest>,
        resultCallback: (List<Map<String, Any?>>) -> Unit,
    ) {
        // Cancelling before relaunching keeps at most one tracked fetch. Each call uses a fresh
        // scope on Dispatchers.IO, so the fetch does not run on the caller's thread.
        pendingJob?.cancel()

        val scope:CoroutineScope = CoroutineScope(Dispatchers.IO)
        pendingJob = scope.launch { ForecastTask(env, resultCallback, requests).run() }
    }

    fun loadWeatherRequests(
        requests: List<WeatherRequest>,
        mainActivity: MapActivity,
        showDate: Boolean = false,
        imageTags: Boolean = false,
        plainText: Boolean? = false,
        compact: Boolean,
        showWaterTemp: Boolean = false,
        completion: (Map<String, String>) -> Unit,
    ) {
        // Insertion-ordered, so the completion map lists keys in the order the results are
        // processed.
        val results = linkedMapOf<String, String>()

        // ISO 8601 with a numeric offset, or Z at zero offset; Locale.US keeps the digits ASCII
        // whatever the device language.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        val features = requests
            .map { GeoJsonFeatureFormatter(dateFormat).invoke(it) }
            .joinToString(",\n")
        // Features are joined with commas inside the array, so an empty request list yields an
        // empty FeatureCollection.
        val env = """
        {
            "type": "FeatureCollection",
            "features": [
                $features
            ]
        }
    """.trimIndent()

        // Arguments map by position onto ResultsCollector: compact to flag1, showDate to flag2,
        // imageTags to flag3, plainText to flag3b and showWaterTemp to flag4.
        val resultCallback = ResultsCollector(completion, results, mainActivity, compact, showDate, imageTags, plainText, showWaterTemp, requests)
        this.startFetch(env, requests, resultCallback)
    }


    /**
     * This render mode is shared by imageTag and styledSpan. buildWeatherHtml overwrites both
     * flags on every call, so it must set them before those helpers run for a given render.
     */
    private var useImageTags = false;
    private var plainTextMode = false;

    /**
     * Plain text mode takes priority over image tag mode. Image tag mode emits the raw resource id
     * as src for the consumer to resolve; otherwise the drawable is embedded as a data URI.
     */
    private fun imageTag(symbolId:Int, context:Context): String {
        if (plainTextMode)
            return "[$symbolId]"
        if (useImageTags) {
            return "<img width=\"22\" height=\"22\" style=\"vertical-align:middle\" src=\"$symbolId\">"
        }
        else {
            val weatherImageBytes = BitmapFactory.decodeResource(context.resources, symbolId)
            // decodeResource returns null when the resource cannot be decoded as a bitmap, and a
            // visible Missing marker is emitted instead.
            if (weatherImageBytes == null) {
                return "Missing($symbolId)"
            } else {
                // Scales the bitmap to 66 px wide and keeps its aspect ratio: a 132 by 100 bitmap
                // gives k 0.5 and a 66 by 50 result. The tag then displays it at 22 by 22.
                val k = 66.0 / weatherImageBytes.width
                val scaled = Bitmap.createScaledBitmap(weatherImageBytes, 66, (weatherImageBytes.height * k).toInt(), true)
                val baos = ByteArrayOutputStream()
                scaled.compress(Bitmap.CompressFormat.PNG, 100, baos)
                val byteArray = baos.toByteArray()
                val strBase64 = Base64.encodeToString(byteArray, Base64.NO_WRAP)
                return "<img width=22 height=22 style=\"vertical-align:middle\" src=\"data:image/png;base64,${strBase64}\">"
            }
        }

    }

    /**
     * Returns the SHA-256 digest of the UTF-8 bytes as lowercase hex, always 64 characters; the
     * empty string is returned only if the algorithm is unavailable.
     */
    fun hashKey(input: String): String {
        try {
            val md = MessageDigest.getInstance("SHA-256")
            val hash = md.digest(input.toByteArray(Charsets.UTF_8))
            return hash.joinToString("") { "%02x".format(it) }
        } catch (_: NoSuchAlgorithmException) {
            return ""
        }
    }

    private fun styledSpan(text:String, small:Boolean = false, optColorInt:Int? = null): String {
        val colorParam:String =
            if (optColorInt != null) {
                // Takes the red, green and blue bytes of an ARGB int and drops alpha, so
                // 0xFF6B9CEE gives rgb(107 156 238).
                val hr = (optColorInt shr 16) and 0xFF
                val hg = (optColorInt shr 8) and 0xFF
                val hb = optColorInt and 0xFF
                "color:rgb($hr $hg $hb);"
            }
            else
                ""

        //plainTextMode does not support size or color
        if (plainTextMode &&  colorParam.length > 1)
            // A non-empty colorParam means a colour was given. Plain text output is the text after
            // a literal dollar sign, with the colour appended as a signed decimal int after #.
            return "$${text}#$optColorInt"
        if (plainTextMode)
            return "$${text}"
        if (small)
            // font-size-adjust 0.38 shrinks small spans such as units, dates and percentages.
            return """<span style="font-size-adjust: 0.38; $colorParam">$text</span>"""
        else
            return """<span style="$colorParam">$text</span>"""
    }

    /**
     * Magnitudes under 2 keep one decimal and others keep none, so 1.5 gives "1.5" and 12.6 gives
     * "13"; the default locale may use a comma as the separator.
     */
    private fun formatDecimal(opt: Double): String {
        return if (abs(opt) < 2.0) String.format(Locale.getDefault(),"%.1f",opt) else String.format(Locale.getDefault(),"%.0f",opt)
    }


    fun requestWeather(
        coor: PointF,
        elevation: Float,
        completion: (Map<String, Any>) -> Unit
    ) {
        val scope:CoroutineScope = CoroutineScope(Dispatchers.IO)
        // loadCurrentWeather runs on a new IO scope, and its job is not kept in pendingJob.
        scope.launch { loadCurrentWeather(coor, completion) }
    }

    fun loadWeatherAtTime(WeatherType:String, locationPlace: PointF, cellSize: Float, utcTime: Date?, view: MapView, callback: ((List<Any>) -> Unit)?) {
        val scope:CoroutineScope = CoroutineScope(Dispatchers.IO)
        // KmlFetch also runs on its own IO scope, outside pendingJob.
        scope.launch { KmlFetch(utcTime, WeatherType, locationPlace, cellSize, view, callback).run() }
    }

    /**
     * Flags are collected across all entries, and the highest-priority flag wins: thunder, fog,
     * snow, rain, wind, frost, then heat. For example, one entry at 32 degrees and another with
     * windSpeed 45 gives SUMMARY_WIND.
     */
    fun classifyWeather(weatherDays: List<Map<String, Any?>>): Int {
        var thunder = false
        var fog = false
        var snow = false
        var rain = false
        var warmAreaSunny = false
        var windy = false
        var frost = false

        for (weatherDict in weatherDays) {
            val thunderField = weatherDict["thunderstorm"]?.toString()
            val snowAmount = readDouble(weatherDict, "snowAmount", 0.0)
            val precCurrent = readDouble(weatherDict, "precCurrent", 0.0)
            // A missing probability defaults to 100, so snow or rain signals that come without one
            // still count.
            val precProb = readDouble(weatherDict, "precProb", 100.0)
            val wmoCode = readInt(weatherDict, "wmoCode", -1)
            val weatherSymbol = weatherDict["weatherSymbol"]?.toString()
            val windGust = readDouble(weatherDict, "windGust", 0.0)
            val windSpeed = readDouble(weatherDict, "windSpeed", 0.0)
            // temp goes through readString, so a numeric 31 becomes "31.0" and then 31.0.
            val tempField = readString(weatherDict, "temp")?.toDoubleOrNull()
            val fogField = weatherDict["fog"]?.toString()

            var defaultWarmSunny = true

            // Thunder is set by any thunderstorm value, a symbol containing thunder, or wmoCode
            // 17, 29 or 95 to 99.
            if (thunderField != null ||
                (weatherSymbol != null &&  weatherSymbol.contains("thunder")) ||
                wmoCode == 17 || wmoCode == 29 ||
                (wmoCode in 95..99)) {
                thunder = true
            }
            // Fog is set by any fog value, wmoCode 10 to 12 or 40 to 49, or a symbol exactly equal
            // to "fog".
            if (fogField != null ||
                (wmoCode in 10..12) ||
                (wmoCode in 40..49) ||
                weatherSymbol == "fog"
            ) {
                fog = true
            }

            if ((snowAmount > 1 || (weatherSymbol != null && weatherSymbol.contains("snow"))) && precProb > 50) {
                snow = true
            }
            if ((precCurrent > 5 || (weatherSymbol != null && (weatherSymbol.contains("rain") || weatherSymbol.startsWith("rain") || weatherSymbol.contains("shower")))) && precProb > 50) {
                rain = true
            }
            // Wind is set when either the speed or the gust is 40 or above.
            if (windSpeed >= 40 || windGust >= 40) {
                windy = true
            }

            if (tempField != null) {
                if (tempField < -10) {
                    frost = true
                }
                // defaultWarmSunny stays true, so any entry above 30 sets heat.
                if (tempField > 30) {
                    warmAreaSunny = defaultWarmSunny
                }
            }

        }

        return if (thunder) DrawableIds.SUMMARY_THUNDER
          else if (fog) DrawableIds.SUMMARY_FOG
          else if (snow) DrawableIds.SUMMARY_SNOW
          else if (rain) DrawableIds.SUMMARY_RAIN
          else if (windy) DrawableIds.SUMMARY_WIND
          else if (frost) DrawableIds.SUMMARY_FROST
          else if (warmAreaSunny)  DrawableIds.SUMMARY_HEAT /* above 30 */
          else DrawableIds.SUMMARY_NONE /* no result */
    }

    /**
     * Returns one colour per entry in input order, taking the first match of thunder, rain,
     * cloudy, sunny, mixed, else grey. A single entry with accuracy "??" empties the whole result.
     */
    fun weatherColors(weatherDays: List<Map<String, Any?>>): MutableList<Int> {
        val colors = MutableList<Int>(0){0}
        var text = ""
        for (weatherDict in weatherDays) {
            if (weatherDict["accuracy"]?.toString() == "??") {
                Log.d("Weather","Returning empty weather colors because accuracy is too low")
                return MutableList<Int>(0){0}
            }
            val thunderField = weatherDict["thunderstorm"]?.toString()
            val weatherSymbol = weatherDict["weatherSymbol"]?.toString()
            val wmoCode = readInt(weatherDict, "wmoCode", -1)
            if (thunderField != null || (weatherSymbol != null && weatherSymbol.contains("thunder")) || wmoCode == 17 || wmoCode == 29 || wmoCode in 95..99) {
                colors.add(Color.parseColor("#DB17FF")) // Thunder
                text += "T"
                continue
            }

            val precCurrent = readDouble(weatherDict, "precCurrent", 0.0)
            val precProb = readDouble(weatherDict, "precProb", 100.0)
            if ((precCurrent > 5 || (weatherSymbol != null && (weatherSymbol.contains("rain") || weatherSymbol.startsWith("rain") || weatherSymbol.contains("shower")))) && precProb > 50) {
                colors.add(Color.parseColor("#184CFF")) // Rain
                text += "P"
                continue
            }

            val cloudCoverage = readDouble(weatherDict, "cloudCoverage", 0.0)
            // Cloudy needs coverage above 25; coverage from 16 to 25 falls through to the mixed
            // test below unless the sunny test matches first.
            if (cloudCoverage > 25 || weatherSymbol == "cloudy") {
                colors.add(Color.parseColor("#999999")) // Cloudy
                text += "C"
                continue
            }


            val sunHours = readDouble(weatherDict, "sunHours", 0.0)
            // Sunny requires isDay above 0. For example, coverage 20 at night fails here and
            // becomes mixed because 20 is above 15.
            if (readInt(weatherDict, "isDay", 0) > 0 && (sunHours > 0.7 || (weatherSymbol != null && weatherSymbol.contains("sun")))) {
                colors.add(Color.parseColor("#FDB93E")) // Sunny
                text += "S"
                continue
            }

            if (cloudCoverage > 15 || (weatherSymbol != null && weatherSymbol.startsWith("cloudy"))) {
                colors.add(Color.parseColor("#FDB93E")) // Mixed
                text += "c"
                continue
            }

            // Entries that match nothing get light grey and "." in the log text.
            colors.add(Color.parseColor("#CCCCCC")) // No result
            text += "."

        }
        // The letter string built from T, P, C, S, c and "." mirrors the colours and is logged
        // only when there is more than one entry.
        if (colors.size > 1) { // for debug-logging
            val first = (weatherDays.firstOrNull()?.get("dateTime") ?: "?")
            val last = (weatherDays.lastOrNull()?.get("dateTime") ?: "?")
            Log.d("Weather", "Added weather $text from $first to $last")
        }
        return colors
    }

    /**
     * Builds by hand the same feature shape as GeoJsonFeatureFormatter and hands the raw forecast
     * maps to completion. Because it goes through startFetch, it also cancels any pending
     * loadWeatherRequests fetch.
     */
    fun loadWeatherGeoJson(
        requests: List<WeatherRequest>,
        completion: (List<Map<String, Any?>>) -> Unit,
    ) {
        val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        val featuresDesc = StringBuilder()
        var firstFeature = true

        for (request:WeatherRequest in requests) {
            // Puts a comma before every feature except the first.
            if (firstFeature) firstFeature = false else featuresDesc.append(",\n")

            val coor = request.coor
            val timestamp = Date(request.time)
            val dateStr = dateFormat.format(timestamp)


            featuresDesc.append("""{
           "type": "Feature",
           "properties": {
              "sort": ${request.sort},
              "dateTime": "$dateStr"
           },
           "geometry": {
              "coordinates": [${coor.x},${coor.y},${request.elevation}],
              "type": "Point"}}""")
        }

        val env = """
            {"type": "FeatureCollection",
            "features": [$featuresDesc]}
            """.trimIndent()
        this.startFetch(env, requests, ResultsForwarder(completion))
    }

    fun buildWeatherHtml( map: Map<String, Any?>, darkMode:Boolean, compact:Boolean = false, showDate:Boolean = false,  context: Context, imageTags: Boolean? = false, plainText:Boolean? = false, showWaterTemp: Boolean = false): String {
        // Sets the shared mode flags before anything is rendered; null counts as false.
        useImageTags = imageTags ?: false
        plainTextMode = plainText ?: false
        val color = if (darkMode)
            "#FFFFFF"
        else
            "#000000"
        val bodyFontSize = if (compact) 14 else 16
        val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.getDefault())

        // Plain text has no wrapper; HTML output opens a centred div that is closed at the end.
        val out = if (plainTextMode)
            StringBuilder()
        else
            StringBuilder("""
    <div style="
        font-family: Helvetica; 
        font-size: ${bodyFontSize}px; 
        color:$color !important; 
        line-height: 20px; 
        text-align: center;
    ">
    """.trimIndent())

        if (showDate) {
            val dateStr = map["dateTime"] as? String
            if (dateStr != null) {
                // The date is parsed with the default locale and passed to formatEpochDate in
                // seconds as a Double; the small style marks it as secondary.
                val date = dateFormat.parse(dateStr)
                if (date != null) {

                    val formattedDate = GeoUtils.formatEpochDate(date.time / 1000.0,true)
                    out.append(styledSpan("$formattedDate ",true))
                }
            }
        }

        // An empty map returns right after the optional date, with no weather content.
        if (map.isEmpty()) {
            return out.toString()
        }

        val accuracy = map["accuracy"] as? String
        // "nohistory" stops output after the date, while "?" and "??" prepend an accuracy icon.
        when {
            accuracy == "nohistory" -> {
                return out.toString()
            }
            accuracy == "?" -> {
                out.append(imageTag(DrawableIds.ACCURACY_UNCERTAIN, context))
            }
            accuracy == "??" -> {
                out.append(imageTag(DrawableIds.ACCURACY_LOW, context))
            }
        }
        // With showWaterTemp and a tempWater value present, the water temperature replaces snow
        // height in this slot.
        if (showWaterTemp && readString(map, "tempWater") != null) {
            val tempWater = readString(map, "tempWater")!!
            out.append(imageTag(DrawableIds.WATER_TEMP, context))
            out.append(styledSpan("$tempWater°C "))
        }
        else {
            // A Double is in metres: 1.0 and above shows one decimal with m, and smaller values
            // show whole centimetres, so 0.5 gives 50 cm. 0.0 shows nothing, and a number of any
            // other type matches neither branch and is skipped.
            val snowHeight = map["snowHeight"] as? Double
            if (snowHeight != null) {
                if (snowHeight > 0.0) {
                    out.append(imageTag(DrawableIds.SNOW_HEIGHT, context))
                    val snowHeightSB = StringBuilder()
                    var unit = ""
                    if (snowHeight >= 1.0)
                    {
                        val formattedSnow = "%.1f".format(Locale.getDefault(), snowHeight)
                        snowHeightSB.append(formattedSnow)
                        unit = "\u2009m "
                    }
                    else
                    {
                        snowHeightSB.append((snowHeight * 100).toInt())
                        unit = "\u2009cm "
                    }
                    out.append(styledSpan("$snowHeightSB$unit"))
                }
            }
            else {
                // A String snowHeight, as produced by snowHeightAt, is shown verbatim.
                val snowHeightText = map["snowHeight"] as? String
                if (snowHeightText != null) {
                    out.append(imageTag(DrawableIds.SNOW_HEIGHT, context))
                    out.append(styledSpan(snowHeightText))
                }
            }
        }

        val wsFlawed = map["weatherSymbol"] as? String
        val wmoCode = readInt(map, "wmoCode", -1)
        val windGust = readDouble(map, "windGust", 0.0)

        val windSpeed = readDouble(map, "windSpeed", 0.0)
        val windDirection = readDouble(map, "windDirection", -1.0)
        // The storm icon appears when speed or gust is 50 or above. A symbol containing wind also
        // adds the wind icon, but the speed text below needs the numeric thresholds.
        if (windSpeed >= 50 || windGust >= 50) {
            out.append(imageTag(DrawableIds.STORM, context))
        } else if (windSpeed >= 20 || windGust >= 30 || (wsFlawed != null && wsFlawed.contains("wind"))) {
            out.append(imageTag(DrawableIds.WIND, context))
        }
        val lang:String = Locale.getDefault().language
        if (windSpeed >= 20 || windGust >= 30) {
            out.append(styledSpan(" ${windSpeed.roundToInt()} "))
            // The gust is added in parentheses only when it exceeds the speed by more than 10:
            // speed 25 and gust 40 give 25 (40) km/h.
            if (windGust > windSpeed + 10) {
                out.append(styledSpan("(${windGust.roundToInt()})"))
            }
            out.append(styledSpan("\u2009km/h ", true))
            // The -1 default means no direction. Otherwise the code uses 45 degree sectors centred
            // on each compass point; below 22.5 or from 337.5 up gives N, and 100 gives E, or O in
            // German.
            if (windDirection >= 0.0) {
                val compass = when {
                    windDirection >= 22.5 && windDirection < 67.5 -> if (lang != "de") "NE" else "NO"
                    windDirection >= 67.5 && windDirection < 112.5 -> if (lang != "de") "E" else "O"
                    windDirection >= 112.5 && windDirection < 157.5 -> if (lang != "de") "SE" else "SO"
                    windDirection >= 157.5 && windDirection < 202.5 -> "S"
                    windDirection >= 202.5 && windDirection < 247.5 -> if (lang == "de" || lang == "en") "SW" else "SO"
                    windDirection >= 247.5 && windDirection < 292.5 -> if (lang == "de" || lang == "en") "W" else "O"
                    windDirection >= 292.5 && windDirection < 337.5 -> if (lang == "de" || lang == "en") "NW" else "NO"
                    else -> "N"
                }
                out.append(styledSpan(compass + " "))
            }
        }

        // Fog uses the same tests as classifyWeather and can appear alongside the precipitation
        // icon below.
        if (map["fog"] != null || (wmoCode in 10..12) || (wmoCode in 40..49) || wsFlawed == "fog" ) {
            out.append(imageTag(DrawableIds.FOG, context))
        }

        val thunderField = map["thunderstorm"] as? String
        val snowAmount = readDouble(map, "snowAmount", 0.0)
        val precCurrent = readDouble(map, "precCurrent", 0.0)
        val cloudCoverage = readDouble(map, "cloudCoverage", 0.0)
        val sunHours = readDouble(map, "sunHours", 0.0)
        val precProb = readDouble(map, "precProb", 100.0)
        val precProb1mm = readDouble(map, "precProb1mm", 100.0)
        val precProb10mm = readDouble(map, "precProb10mm", 100.0)
        // Only one branch of this chain adds an icon, checked in this order: thunder, snow, heavy
        // rain, light rain, cloud, then sun or moon.
        if (thunderField != null ||
            (wsFlawed != null && wsFlawed.contains("thunder")) ||
            listOf(17, 29).contains(wmoCode) ||
            (wmoCode in 95..99)) {
            out.append(imageTag(DrawableIds.THUNDER, context))
        } else if (snowAmount > 1 || (wsFlawed != null && wsFlawed.contains("snow"))) {
            // Heavy snow applies when precCurrent exceeds 5 or the symbol starts with heavy.
            // Percentages appear only when both heavy probabilities are at most 80, so their
            // defaults of 100 hide them. With 60 and 30, the output is 60% followed by the snow
            // icon and precProb.
            if (precCurrent > 5 || (wsFlawed != null && wsFlawed.startsWith("heavy"))) {
                out.append(imageTag(DrawableIds.HEAVY_SNOW, context))
                if (precProb1mm <= 80 && precProb10mm <= 80) {
                    out.append(styledSpan("${max(precProb1mm, precProb10mm).toInt()}% ", true))
                    out.append(imageTag(DrawableIds.SNOW, context))
                    out.append(styledSpan("${precProb.toInt()}% ", true))
                }
            } else {
                out.append(imageTag(DrawableIds.SNOW, context))
                if (precProb <= 80) {
                    out.append(styledSpan("${precProb.toInt()}% ", true))
                }
            }
        } else if (precCurrent > 5 || (wsFlawed != null && (wsFlawed.endsWith("rain") || wsFlawed.contains("shower")))) {
            // Heavy rain covers precCurrent above 5, a symbol ending in rain or a symbol
            // containing shower; no precProb threshold applies here.
            out.append(imageTag(DrawableIds.HEAVY_RAIN, context))
            if (precProb1mm <= 80 && precProb10mm <= 80) {
                out.append(styledSpan("${max(precProb1mm, precProb10mm).toInt()}% ", true))
                out.append(imageTag(DrawableIds.RAIN, context))
                out.append(styledSpan("${precProb.toInt()}% ", true))
            }
        } else if (precCurrent > 0.0) {
            // Any precipitation above zero that reaches this branch gets the light rain icon.
            out.append(imageTag(DrawableIds.RAIN, context))
            if (precProb <= 80) {
                out.append(styledSpan("${precProb.toInt()}% ", true))
            }
        } else if (cloudCoverage > 25 || wsFlawed == "cloudy") {
            out.append(imageTag(DrawableIds.CLOUD, context))
        } else if (sunHours > 0.7 || (wsFlawed != null && wsFlawed.contains("sun")) ) {
            // isDay chooses between sun and moon for the same clear-sky condition.
            if (readInt(map, "isDay", 0) > 0) {
                out.append(imageTag(DrawableIds.SUN, context))
            } else {
                out.append(imageTag(DrawableIds.MOON, context))
            }
        }
        // Compact output without a date breaks the line and repeats the accuracy icon at the start
        // of the second line.
        if (compact && !showDate) {
            out.append(if (plainTextMode)"|" else "<br/>")
            val accuracyFlag = map["accuracy"] as? String
            if (accuracyFlag == "?") {
                out.append(imageTag(DrawableIds.ACCURACY_UNCERTAIN, context))
            } else if (accuracyFlag == "??") {
                out.append(imageTag(DrawableIds.ACCURACY_LOW, context))
            }
        }
        // These colour strings carry literal quote marks, which trim('"') strips before
        // parseColor.
        val cyan = if (darkMode)""""#77D4FF"""" else """"#6B9CEE""""
        val brightOrange = if (darkMode)""""#FF6F2C"""" else """"#D85A20""""

        val temp = readString(map, "temp")
        if (temp != null) {
            // An unparseable temp renders as 0.0 in the default colour. Values print as Doubles,
            // so "21" shows as 21.0°C; below 0 uses cyan and 25 or above uses orange.
            val temperature = temp.toDoubleOrNull() ?: 0.0
            val tempColor = when {
                temperature < 0.0 -> Color.parseColor(cyan.trim('"'))
                temperature >= 25.0 -> Color.parseColor(brightOrange.trim('"'))
                else -> Color.parseColor(color.trim('"'))
            }

            if (showWaterTemp) {
                // The air temperature icon appears only when a water temperature was also shown,
                // to tell the two values apart.
                if (readString(map, "tempWater") != null) {
                    out.append(imageTag(DrawableIds.AIR_TEMP, context))
                }
            }
            out.append(styledSpan(" $temperature°C",false, tempColor))
        }


        return if (plainTextMode) {
            out.append("").toString()
        } else {
            out.append("</div>").toString()
        }
    }

    /**
     * Uses the first polygon that contains coor and parses its name as "low to high". "0.2 to 0.4"
     * gives "0.2-0.4 cm ". Equal bounds, or a low below -99, show only the high value, and a high
     * under 0.101 shows "<0.1". A name without " to " is used verbatim, and no containing polygon
     * gives an empty map.
     */
    fun snowHeightAt(drawings: List<Polygon>, coor:PointF): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        for (drawing in drawings) {
            val coors = drawing.polypoints.map { it.coor }
            if (GeoUtils.pointInPolygon(coors, coor)) {
                val parts = drawing.name.split(" to ")
                // An unparseable low becomes 0.0, and an unparseable or missing high falls back to
                // the low.
                val low = parts[0].toDoubleOrNull() ?: 0.0
                val high = if (parts.size > 1) parts[1].toDoubleOrNull() else null
                val effectiveHigh = high ?: low

                val formatted = if (parts.size > 1) {
                    if (low == effectiveHigh || low < -99.0) {
                        // Single value display, small values shown as "<0.1"
                        if (effectiveHigh < 0.101) "<0.1" else formatDecimal(effectiveHigh)
                    } else {
                        // Range display, e.g. 0.2 to 0.4
                        "${formatDecimal(low)}-${formatDecimal(effectiveHigh)}"
                    }
                } else {
                    drawing.name
                }
                // Stored as a String, which buildWeatherHtml shows verbatim in its snow slot.
                result["snowHeight"] = "$formatted${'\u2009'}cm "

                break
            }
        }
        return result
    }

    fun isCalibrationActive(sharedPref: SharedPreferences): Boolean {
        // The preference holds an end time in epoch milliseconds; a missing key reads as 0, so
        // calibration counts as inactive.
        val calibrationEnd = sharedPref.getLong("weatherCalibration", 0)
        if (calibrationEnd > System.currentTimeMillis()) {
            return true
        }
        else {
            return false
        }
    }

    fun showInfoDialog(mapView:MapView) {
        val ctx:Context = mapView.context
        // A null button listener leaves the OK button to simply dismiss the dialog.
        AlertDialog.Builder(ctx, StyleIds.DialogTheme)
            .setTitle(AppStrings.TITLE)
            .setMessage(ctx.getString(AppStrings.MESSAGE))
            .setPositiveButton(AppStrings.OK_BUTTON, null)
        .show()
    }

    /**
     * Formats a byte as two lowercase hex digits; Formatter treats a negative byte as unsigned, so
     * -1 gives ff, the same per-byte format hashKey uses.
     */
    object HexByteFormatter : Function1<Byte, CharSequence> {
        override fun invoke(b: Byte): CharSequence {
            return toHex(b)
        }
        fun toHex(b: Byte): String {
            return String.format("%02x", b)
        }
    }

    /**
     * Pairs results with requests by index, so the results must keep request order. Each item is
     * cast to a map and rendered, the text is stored under the request's key in the shared target
     * map, and callback runs once after all items.
     */
    class ResultsCollector(
        private val callback: (Map<String, String>) -> Unit,
        private val target: MutableMap<String, String>,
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
                val weatherData = item as Map<String, Map<String, Any?>>

                // Dark mode follows the activity theme. HTML output always contains at least the
                // wrapper div, so only plain text output can be empty and skipped below.
                val html = buildWeatherHtml(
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
                    val key = requests[index].key
                    target[key] = html
                }
            }
            callback(target)
        }
    }

    /**
     * Adapts completion to the callback type startFetch takes and passes the results on unchanged.
     */
    class ResultsForwarder(
        private val callback: (List<Map<String, Any?>>) -> Unit
    ) : Function1<List<Map<String, Any?>>, Unit> {
        override fun invoke(results: List<Map<String, Any?>>) {
            callback(results)
        }
    }

    /**
     * The shared SimpleDateFormat formats each request time. Coordinates follow GeoJSON position
     * order, so coor.x is sent as longitude and coor.y as latitude, followed by the elevation.
     */
    class GeoJsonFeatureFormatter(
        private val dateFormat: SimpleDateFormat
    ) : Function1<WeatherRequest, CharSequence> {
        override fun invoke(req: WeatherRequest): CharSequence {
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
