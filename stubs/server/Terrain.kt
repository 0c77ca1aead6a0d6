// Stand-in elevation data (see StubServer.kt): one made-up terrain, a formula of latitude and longitude, served as
// SRTM tiles (SrtmElevation: <N|S><lat><E|W><lon>.hgt, 3601 x 3601 big-endian metres, rows from north) and as
// Swiss DHM tiles (DhmTileCache: ch_dhm/<west>_<north> in LV03 metres, 400 x 400 samples 25 m apart, rows from
// north, big-endian decimetres).
package stubs.server

import java.io.File
import java.nio.ByteBuffer
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

object Terrain {
    /** The height in metres at a position. */
    fun height(lat: Double, lon: Double): Double =
        max(0.0, 1100 + 900 * sin(lon * 2.3) * cos(lat * 3.1) + 700 * sin(lat * 9.7 + lon * 6.1) + 200 * cos(lon * 31.0 - lat * 23.0))

    fun writeSrtmTile(name: String, file: File) {
        val match = Regex("([NS])(\\d{2})([EW])(\\d{3})\\.hgt").matchEntire(name) ?: return
        val (ns, lat, ew, lon) = match.destructured
        val south = if (ns == "N") lat.toInt() else -lat.toInt()
        val west = if (ew == "E") lon.toInt() else -lon.toInt()
        val buffer = ByteBuffer.allocate(3601 * 3601 * 2)
        for (row in 0..3600) for (col in 0..3600) {
            buffer.putShort(height(south + 1 - row / 3600.0, west + col / 3600.0).roundToInt().toShort())
        }
        file.writeBytes(buffer.array())
    }

    fun writeDhmTile(name: String, file: File) {
        val match = Regex("(\\d+)_(\\d+)").matchEntire(name) ?: return
        val west = match.groupValues[1].toDouble()
        val north = match.groupValues[2].toDouble()
        val buffer = ByteBuffer.allocate(400 * 400 * 2)
        for (row in 0 until 400) for (col in 0 until 400) {
            val (lat, lon) = fromLv03(west + col * 25, north - row * 25)
            buffer.putShort((height(lat, lon) * 10).roundToInt().coerceIn(0, 65535).toShort())
        }
        file.writeBytes(buffer.array())
    }

    // swisstopo's approximate formulas between WGS84 and the Swiss LV03 grid (east, north in metres)
    fun fromLv03(east: Double, north: Double): Pair<Double, Double> {
        val y = (east - 600000) / 1e6
        val x = (north - 200000) / 1e6
        val lon = 2.6779094 + 4.728982 * y + 0.791484 * y * x + 0.1306 * y * x * x - 0.0436 * y * y * y
        val lat = 16.9023892 + 3.238272 * x - 0.270978 * y * y - 0.002528 * x * x - 0.0447 * y * y * x - 0.0140 * x * x * x
        return lat * 100 / 36 to lon * 100 / 36
    }

    fun toLv03(lat: Double, lon: Double): Pair<Int, Int> {
        val p = (lat * 3600 - 169028.66) / 10000
        val l = (lon * 3600 - 26782.5) / 10000
        val east = 600072.37 + 211455.93 * l - 10938.51 * l * p - 0.36 * l * p * p - 44.54 * l * l * l
        val north = 200147.07 + 308807.95 * p + 3745.25 * l * l + 76.63 * p * p - 194.56 * l * l * p + 119.79 * p * p * p
        return east.roundToInt() to north.roundToInt()
    }
}
