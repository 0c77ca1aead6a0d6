// Stand-in map and data server's files (see StubServer.kt): map tiles drawn from their z/x/y, layer databases in
// the app's schema (src/main/assets/schema/mapobjects.sql) with rows made from the small list of places below,
// SPM_Updates.csv, messages-a.txt, sheet names and map definitions, and its answer to a voucher code: refused.
package stubs.server

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.sqlite.JDBC
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Properties
import java.util.TimeZone
import javax.imageio.ImageIO

object MapData {
    class Place(val name: String, val lat: Double, val lon: Double, val type: Int)

    // type 1: a town, 2: a summit
    val places = listOf(
        Place("Bern", 46.9480, 7.4474, 1), Place("Luzern", 47.0502, 8.3093, 1), Place("Zürich", 47.3769, 8.5417, 1),
        Place("Interlaken", 46.6863, 7.8632, 1), Place("Chur", 46.8499, 9.5329, 1), Place("Lugano", 46.0037, 8.9511, 1),
        Place("Pilatus", 46.9787, 8.2539, 2), Place("Eiger", 46.5775, 8.0053, 2), Place("Säntis", 47.2493, 9.3432, 2))
    private val layers = listOf("ch_landeskarte", "ch_winter")
    private const val BOUNDS = "5.9,45.8,10.5,47.9"

    // when the data folder was built: the version of every file on this server
    val version: String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    fun writeStartFiles(data: File) {
        data.mkdirs()
        val today = LocalDate.now()
        // one update area of 20 km around each town, in the Swiss map's units, dated today
        File(data, "SPM_Updates.csv").writeText("ID,Day,Month,Year,MinX,MaxY,MaxX,MinY\n" + layers.flatMap { layer ->
            places.filter { it.type == 1 }.map {
                val (x, y) = Terrain.toLv03(it.lat, it.lon)
                "$layer,${today.dayOfMonth},${today.monthValue},${today.year},${x - 10000},${y + 10000},${x + 10000},${y - 10000}"
            }
        }.joinToString("\n") + "\n")
        File(data, "SPM_Updates.csv.version").writeText(version)
        File(data, "messages-a.txt").writeText("# <language><id>#<title>#<text>\n" +
            "de1#Testserver#Karten, Höhen und Wetter kommen vom lokalen Testserver (Stand $version).\n" +
            "en1#Test server#Maps, elevations and weather come from the local test server (as of $version).\n" +
            "fr1#Serveur de test#Cartes, altitudes et météo viennent du serveur de test local (état $version).\n" +
            "it1#Server di prova#Carte, altitudini e meteo vengono dal server di prova locale (stato $version).\n")
    }

    /** A tile: a solid colour of its layer, lighter on every other tile, a grid and its numbers. */
    fun writeTile(parts: List<String>, file: File) {
        // tiles/<layer>/<time>/<z>/<x>/<y>.<format>
        if (parts.size != 6) return
        val (z, x) = parts[3] to parts[4]
        val (y, format) = parts[5].substringBefore(".") to parts[5].substringAfter(".")
        val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        val hue = (parts[1].hashCode() and 0xffff) / 65535f
        g.color = Color.getHSBColor(hue, 0.35f, if (((x.toIntOrNull() ?: 0) + (y.toIntOrNull() ?: 0)) % 2 == 0) 0.95f else 0.85f)
        g.fillRect(0, 0, 256, 256)
        g.color = Color.getHSBColor(hue, 0.6f, 0.6f)
        g.stroke = BasicStroke(1f)
        for (i in 0..256 step 32) {
            g.drawLine(i, 0, i, 256)
            g.drawLine(0, i, 256, i)
        }
        g.color = Color.BLACK
        g.font = Font(Font.SANS_SERIF, Font.BOLD, 20)
        g.drawString("$z/$x/$y", 16, 120)
        g.font = Font(Font.SANS_SERIF, Font.PLAIN, 14)
        g.drawString(parts[1], 16, 146)
        g.dispose()
        ImageIO.write(image, format, file)
    }

    /** A layer database made from the app's schema, with the places as points, a route through the towns and an area. */
    fun writeLayerDb(name: String, file: File) {
        if (name == "sbb.db") return writeTimetableDb(file)
        val schema = File(System.getProperty("basedir", "."), "src/main/assets/schema/mapobjects.sql").readLines()
            .filterNot { it.trim().startsWith("--") }.joinToString("\n")
        val temp = File(file.path + ".temp")
        JDBC.createConnection("jdbc:sqlite:" + temp.path, Properties()).use { db ->
            db.createStatement().use { st -> schema.split(";").filter { it.isNotBlank() }.forEach { st.execute(it) } }
            fun insert(sql: String, vararg values: Any?) = db.prepareStatement(sql).use { ps ->
                values.forEachIndexed { i, v -> ps.setObject(i + 1, v) }
                ps.executeUpdate()
            }
            insert("insert into Metadata (key, value) values (?, ?)", "date", LocalDate.now().toString())
            insert("insert into Metadata (key, value) values (?, ?)", "bounds", BOUNDS)
            insert("insert into PointType (type, name, icon, mapicon) values (?, ?, ?, ?)", 1, "Ort", icon(Color.RED), icon(Color.RED))
            insert("insert into PointType (type, name, icon, mapicon) values (?, ?, ?, ?)", 2, "Gipfel", icon(Color.BLUE), icon(Color.BLUE))
            insert("insert into LineType (type, name, color) values (?, ?, ?)", 1, "Route", Color.MAGENTA.rgb)
            insert("insert into AreaType (type, name) values (?, ?)", 1, "Gebiet")
            places.forEachIndexed { i, p ->
                insert("insert into Point (id, lon, lat, type, name, description, parm1, parm2) values (?, ?, ?, ?, ?, ?, ?, ?)",
                    i + 1, p.lon, p.lat, p.type, p.name, "${p.name} ($name)", if (p.type == 1) "Ort" else "Gipfel", "Schweiz")
            }
            db.createStatement().use { it.execute("insert into PointSearch (PointSearch) values ('rebuild')") }
            val towns = places.filter { it.type == 1 }.take(3)
            if (name == "ch_ways.db") writeWays(db) else {
            insert("insert into Line (id, type, routeid, minlon, minlat, maxlon, maxlat) values (?, ?, ?, ?, ?, ?, ?)", 1, 1, 1,
                towns.minOf { it.lon }, towns.minOf { it.lat }, towns.maxOf { it.lon }, towns.maxOf { it.lat })
            towns.forEachIndexed { i, p -> insert("insert into LinePoint (lineid, seq, lon, lat) values (?, ?, ?, ?)", 1, i, p.lon, p.lat) }
            }
            insert("insert into Route (id, type, lon, lat, name, parm1, parm2, parm3) values (?, ?, ?, ?, ?, ?, ?, ?)", 1, 1,
                towns[0].lon, towns[0].lat, towns.joinToString(" – ") { it.name }, towns.first().name, towns.last().name, "1")
            // a square of 0.05° around the first summit
            val summit = places.first { it.type == 2 }
            val d = 0.05
            insert("insert into Area (id, areaid, type, minlon, minlat, maxlon, maxlat) values (?, ?, ?, ?, ?, ?, ?)", 1, 1, 1,
                summit.lon - d, summit.lat - d, summit.lon + d, summit.lat + d)
            listOf(-d to -d, d to -d, d to d, -d to d).forEachIndexed { i, (dx, dy) ->
                insert("insert into AreaPoint (areaid, seq, lon, lat) values (?, ?, ?, ?)", 1, i, summit.lon + dx, summit.lat + dy)
            }
        }
        temp.renameTo(file)
    }

    /**
     * The offline timetable (sbb.db) as SbbTimetableDatabase reads it: the towns as stops, one trip an hour (hour 0 to
     * 25, past midnight) each way between the first two towns, running every day from today.
     */
    private fun writeTimetableDb(file: File) {
        val temp = File(file.path + ".temp")
        JDBC.createConnection("jdbc:sqlite:" + temp.path, Properties()).use { db ->
            db.createStatement().use { st ->
                listOf("create table Metadata (key text primary key, value text)",
                    "create table haltestelle_t (haltestelle integer primary key, name text)",
                    "create table tage_t (tage integer primary key, bits text)",
                    "create table linie_t (linie integer primary key, typ text, nummer text, nach integer, tage integer)",
                    "create table stop_t (linie integer, haltestelle integer, an integer, ab integer)").forEach { st.execute(it) }
            }
            fun insert(sql: String, vararg values: Any?) = db.prepareStatement(sql).use { ps ->
                values.forEachIndexed { i, v -> ps.setObject(i + 1, v) }
                ps.executeUpdate()
            }
            insert("insert into Metadata (key, value) values (?, ?)", "startdate", LocalDate.now().toString())
            // a hex digit per four days, all bits set: every day of the year
            insert("insert into tage_t (tage, bits) values (?, ?)", 1, "F".repeat(100))
            val towns = places.filter { it.type == 1 }
            towns.forEachIndexed { i, p -> insert("insert into haltestelle_t (haltestelle, name) values (?, ?)", i + 1, p.name) }
            var linie = 0
            for (hour in 0..25) for ((from, to) in listOf(1 to 2, 2 to 1)) {
                linie++
                insert("insert into linie_t (linie, typ, nummer, nach, tage) values (?, ?, ?, ?, ?)", linie, "IR", "${10 + from}", to, 1)
                // 9999: no arrival at the first stop, no departure from the last
                insert("insert into stop_t (linie, haltestelle, an, ab) values (?, ?, ?, ?)", linie, from, 9999, hour * 100 + 5)
                insert("insert into stop_t (linie, haltestelle, an, ab) values (?, ?, ?, ?)", linie, to, hour * 100 + 55, 9999)
            }
        }
        temp.renameTo(file)
    }

    /**
     * The way network of ch_ways.db: links of two points, at most 0.005° long, that join end to end and at the towns,
     * Bern – Luzern – Zürich, and apart from these Chur – Lugano.
     */
    private fun writeWays(db: java.sql.Connection) {
        val at = places.associateBy { it.name }
        val line = db.prepareStatement("insert into Line (id, type, minlon, minlat, maxlon, maxlat) values (?, 1, ?, ?, ?, ?)")
        val point = db.prepareStatement("insert into LinePoint (lineid, seq, lon, lat) values (?, ?, ?, ?)")
        db.autoCommit = false
        var id = 0
        for ((a, b) in listOf("Bern" to "Luzern", "Luzern" to "Zürich", "Chur" to "Lugano").map { at[it.first]!! to at[it.second]!! }) {
            val steps = Math.ceil(maxOf(Math.abs(b.lon - a.lon), Math.abs(b.lat - a.lat)) / 0.005).toInt()
            // the last point is the town itself, so that the next way starts at exactly its point
            val step = { i: Int -> if (i == steps) b.lon to b.lat else a.lon + (b.lon - a.lon) * i / steps to a.lat + (b.lat - a.lat) * i / steps }
            for (i in 0 until steps) {
                val ends = listOf(step(i), step(i + 1))
                id++
                listOf(id, ends.minOf { it.first }, ends.minOf { it.second }, ends.maxOf { it.first }, ends.maxOf { it.second })
                    .forEachIndexed { k, v -> line.setObject(k + 1, v) }
                line.executeUpdate()
                ends.forEachIndexed { seq, (lon, lat) -> listOf(id, seq, lon, lat).forEachIndexed { k, v -> point.setObject(k + 1, v) }; point.executeUpdate() }
            }
        }
        db.commit()
        db.autoCommit = true
    }

    private fun icon(color: Color): ByteArray {
        val image = BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        g.color = color
        g.fillOval(2, 2, 20, 20)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** Sheets of 50 km as MapSheetNameLoader reads them: name;number;scale;year;;west;east;south;north. */
    fun writeSheetNames(file: File) {
        val year = LocalDate.now().year
        file.writeText((0 until 8).flatMap { row ->
            (0 until 12).map { col ->
                val west = 100000 + col * 50000
                val north = 5500000 - row * 50000
                "\"Blatt ${row + 1}/${col + 1}\";${(row + 1) * 100 + col + 1};1:50000;$year;;$west;${west + 50000};${north - 50000};$north"
            }
        }.joinToString("\n") + "\n")
    }

    /** A Mercator map definition (MapType JSON) of three levels whose tiles are this server's, named after the request. */
    fun writeMapType(name: String, file: File) {
        val levels = listOf(Triple(1000000, 8, 71680.0), Triple(100000, 12, 7168.0), Triple(25000, 15, 1792.0))
        val json = buildJsonObject {
            put("tileURL", "tiles/{layer}/{time}/{z}/{x}/{y}.{format}")
            put("projection", "MERCATOR")
            putJsonArray("range") { levels.forEach { add(JsonPrimitive(it.first)) } }
            putJsonObject("levels") {
                levels.forEachIndexed { i, (scale, matrix, meters) ->
                    putJsonObject(scale.toString()) {
                        put("layerName", name.lowercase()); put("x0", 0.0); put("y0", 0.0); put("dx", meters); put("dy", meters)
                        put("scale", scale.toDouble()); put("pixelsx", 256.0); put("pixelsy", 256); put("time", "current")
                        put("tilematrix", matrix); put("format", "png"); put("dpi", 90.7); put("scaleCorr", 1.0)
                        put("tileMeters", meters); put("mapScale", scale)
                        put("mapScaleIn", levels.getOrNull(i + 1)?.first ?: scale); put("mapScaleOut", levels.getOrNull(i - 1)?.first ?: scale)
                    }
                }
            }
            put("minLon", -180.0); put("maxLon", 180.0); put("minLat", -85.0); put("maxLat", 85.0)
            for (key in listOf("names", "descs")) putJsonObject(key) { listOf("de", "en", "fr", "it").forEach { put(it, name) } }
            // the world profile's map offers two regional POI databases of this server, under the key the app reads
            if (name == "OSM") putJsonObject("db_downloads") {
                putJsonArray("en") {
                    for ((db, title, box) in listOf(Triple("osm_pois_alps.db", "POIs Alps", listOf(5.0, 16.0, 43.5, 48.5)),
                            Triple("osm_pois_ch.db", "POIs Switzerland", listOf(5.9, 10.5, 45.8, 47.9))))
                        add(buildJsonObject { put("minLon", box[0]); put("maxLon", box[1]); put("minLat", box[2]); put("maxLat", box[3])
                            put("db", db); put("title", title); put("size", "2 MB") })
                }
            }
        }
        file.writeText(json.toString())
    }

    /** The voucher request is a licence check: always refused. */
    fun refuseVoucher(body: ByteArray): ByteArray {
        val code = Json.parseToJsonElement(body.decodeToString()).jsonObject["code"]
        return buildJsonObject { put("error", "voucher $code refused") }.toString().toByteArray()
    }
}
