/*
 * Holds one named map point and exports it as GPX 1.1; writeGpxFile wraps the <wpt> element from
 * writeXml in a complete document. pauseSeconds reads a rest duration out of names that contain a
 * pause keyword.
 */
package app.data

import android.content.Context
import android.graphics.PointF
import com.ralsaria.mapslibrary.AppStrings
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

data class Waypoint(var id: Int = -1,
                    var coor: PointF = PointF(0f,0f),
                    var elevation: Float = 0f,
                    var name: String = "Waypoint",
                    var timestamp: Long = 0,
                    var description: String = "",
                    var isHidden: Boolean = false,
                    var trackId: Int = 0,
                    var serverId: Int = 0,
                    var lastChange: Long = 0 ) {
    fun writeXml(outputStreamWriter: OutputStreamWriter) {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        // coor.y is written as latitude and coor.x as longitude, so coor keeps longitude in x.
        outputStreamWriter.append("\t<wpt lat=\"${coor.y}\" lon=\"${coor.x}\">\n")
        if (description != "") {
            outputStreamWriter.append("\t\t<desc><![CDATA[$description]]></desc>")
        }
        if (elevation != 0f) {
            outputStreamWriter.append("\t\t<ele>$elevation</ele>")
        }
        outputStreamWriter.append("\t\t<time>${dateFormat.format(Date(timestamp))}</time>\n")
        // Ampersands are replaced first so that the & inside &lt; and &gt; is not escaped a second
        // time.
        outputStreamWriter.append("\t\t<name>${name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")}</name>\n")
        outputStreamWriter.append("\t</wpt>\n")
    }

    /**
     * Creates or overwrites file. The creator attribute is the app name lowercased with spaces
     * removed, so "Big Map" becomes "bigmap". use closes the writer even when a write fails, and
     * an IOException is printed and gives null instead of the file.
     */
    fun writeGpxFile(file: File, context: Context): File? {
        try {
            OutputStreamWriter(FileOutputStream(file), "UTF-8").use { outputStreamWriter ->
                val creator = context.getString(AppStrings.appName).lowercase(Locale.ROOT).replace(" ", "")
                outputStreamWriter.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n")
                outputStreamWriter.append("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"$creator\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n")
                writeXml(outputStreamWriter)
                outputStreamWriter.append("</gpx>\n")
                outputStreamWriter.flush()
            }
            return file
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Looks for a pause keyword in the lowercased name, then splits the name at each
     * digit/non-digit boundary and folds the positive numbers as 60 * previous + next, like h:m. A
     * total below 5 with no "min" counts as hours, and the minutes are then turned into seconds.
     */
    val pauseSeconds: Int get() {
        val lowercaseName = name.lowercase(Locale.ROOT)
        var seconds = 0
        if (lowercaseName.contains("pause")
                || lowercaseName.contains("break")
                || lowercaseName.contains("pausa")
                || lowercaseName.contains("rast")
                || lowercaseName.contains("halt")
                || lowercaseName.contains("riposo")
                || lowercaseName.contains("rest")
                || lowercaseName.contains("arrêt")
                || lowercaseName.contains("znüni")
                || lowercaseName.contains("zvieri")
                || lowercaseName.contains("zmittag")
                || lowercaseName.contains("repos")) {
            val numbers = name.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)".toRegex())
            // A name without digits stays in one piece and gives 0.
            if (numbers.size <= 1) {
                return seconds
            } else {
                numbers.forEach {
                    val intVal = it.toIntOrNull()
                    // Zero pieces are skipped, so "1:00" folds to 1 and, being below 5, is read as
                    // 1 hour, which is 3600 s.
                    if (intVal != null && intVal > 0) {
                        seconds = 60 * seconds + intVal
                    }
                }
                // Examples: "Pause 30" gives 30 min, which is 1800 s; "Rast 2" gives 2 h, which is
                // 7200 s; "Pause 2 min" gives 120 s; "Pause 1:30" folds to 90 min, which is 5400
                // s.
                if ((seconds < 5) && !lowercaseName.contains("min")) {
                        seconds *= 60 // then it is hours
                }
                seconds *= 60 // because we want seconds
            }
        }
        return seconds
    }
}
