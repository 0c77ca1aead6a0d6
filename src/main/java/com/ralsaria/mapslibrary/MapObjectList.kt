package com.ralsaria.mapslibrary

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import app.data.Track
import app.data.Trackpoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.net.URL
import kotlin.math.max
import kotlin.math.sqrt

/**
 * One layer of map objects: the points, lines and areas of one SQLite database from the map
 * server (its tables: assets/schema/mapobjects.sql). It loads the objects of the visible area,
 * draws them, tells which of them lie under a tap, searches them by name and finds route lines.
 * Shown layers and types are kept in the preferences as "show.<db>" and "show.<db>.p|l|a.<type>".
 */
open class MapObjectList(val activity: MapActivity, val dbName: String, val displayName: String, val legendKey: String) : DownloadManager.DownloadListener {

    var database: SQLiteDatabase? = null
    var isLoaded = false
    // drawable id of the layer's icon in the layer list
    var mapLevel = 0
    var legendName = ""
    var isReloadPending = false
    var isDbStale = false
    var isDownloading = false
    var isUpdating = false
    var showObjects: Boolean = activity.prefs.getBoolean("show.$dbName", false)
        set(value) {
            field = value
            activity.prefs.edit().putBoolean("show.$dbName", value).apply()
        }

    // the types, ordered by their number starting at 1
    var pois: List<PointType> = emptyList()
    var linkTypes: List<LineType> = emptyList()
    var areaTypes: List<AreaType> = emptyList()
    var metadata: Map<String, MetaItem> = emptyMap()
    // area the layer covers, lon from left to right, lat from top to bottom
    var bounds = RectF(-180f, -90f, 180f, 90f)
    // "and type in (…)" with the shown line types, for the link queries
    var typeFilter = ""

    // the objects of the loaded area
    var labels: List<PointObject> = emptyList()
    var lines: List<LineObject> = emptyList()
    var areas: List<AreaObject> = emptyList()
    private var loadedBox: RectF? = null
    private var lastProgress = -1
    // counts the reloads; only the latest one sets the objects
    private var reloadGeneration = 0

    private var view: MapView? = null
    var mapView: MapView
        get() = view ?: activity.mapView
        set(value) {
            view = value
        }

    val localDir: String?
        get() = AppStorage.getStorageRoot(activity)
    val isWays get() = dbName == "ch_ways.db"
    val isMtb get() = dbName == "osm_mtb.db"
    val isForest get() = dbName.startsWith("ch_osm_forest")
    val isOsmPois get() = dbName.startsWith("osm_pois_")
    val isCyclingNetwork get() = isWays || isMtb

    companion object {
        // every layer by its database name
        val instances = mutableMapOf<String, MapObjectList>()
    }

    init {
        instances[dbName] = this
    }

    private fun localPath(): String {
        if (localDir == null) logError(NoBasePathMessage)
        return "$localDir/$dbName"
    }

    fun hasLocalFile(): Boolean {
        return File(localPath()).exists()
    }

    /**
     * Opens the database file and reads its metadata and types.
     */
    open fun openDatabase(path: String) {
        try {
            val db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)
            database = db
            metadata = db.rawQuery("select key, value, image from Metadata", null).use { c ->
                val items = mutableMapOf<String, MetaItem>()
                while (c.moveToNext()) items[c.getString(0)] = MetaItem(c.getString(1) ?: "", c.bitmap("image"))
                items
            }
            pois = readTypes(db, "PointType") { c ->
                val type = c.int("type")
                PointType(type, c.str("name"), c.bitmap("icon"), c.bitmap("mapicon"),
                    c.float("left"), c.float("right"), c.float("top"), c.float("bottom"), c.int("minscale"), c.int("maxscale"), isShown("p", type, c))
            }
            linkTypes = readTypes(db, "LineType") { c ->
                val type = c.int("type")
                LineType(type, c.str("name"), c.int("color"), c.bitmap("icon"), c.float("width"),
                    c.int("minscale"), c.int("maxscale"), c.int("decoration"), isShown("l", type, c))
            }
            areaTypes = readTypes(db, "AreaType") { c ->
                val type = c.int("type")
                AreaType(type, c.str("name"), c.int("linecolor"), c.int("fillcolor"), c.float("linewidth"),
                    c.int("minscale"), c.int("maxscale"), c.bitmap("icon"), isShown("a", type, c))
            }
            areaTypes.forEach { logDebug(MapObjectStringMessage(it)) }
            try {
                val b = metadata["bounds"]!!.value.split(",").map { it.trim().toFloat() }
                bounds = RectF(b[0], b[1], b[2], b[3])
            } catch (e: Exception) {
                logWarning(CoverageAreaErrorMessage(e))
            }
            typeFilter = buildTypeFilter() ?: ""
            isLoaded = true
        } catch (e: Exception) {
            logError(MapObjectsReloadErrorMessage(e))
        }
    }

    /**
     * Opens the layer on the given map from the folder path; true when it could be read.
     */
    fun open(mapView: MapView, projection: MapView.Projection, path: String): Boolean {
        this.mapView = mapView
        openDatabase("$path/$dbName")
        return isLoaded
    }

    fun closeDatabase() {
        database?.close()
        database = null
        isLoaded = false
        labels = emptyList()
        lines = emptyList()
        areas = emptyList()
        loadedBox = null
    }

    fun deleteLocalFile() {
        closeDatabase()
        File(localPath()).delete()
        activity.prefs.edit().remove(versionKey()).apply()
    }

    private fun <T> readTypes(db: SQLiteDatabase, table: String, read: (Cursor) -> T): List<T> {
        return db.rawQuery("select * from $table order by type", null).use { c ->
            val types = mutableListOf<T>()
            while (c.moveToNext()) types.add(read(c))
            types
        }
    }

    private fun isShown(kind: String, type: Int, c: Cursor): Boolean {
        return activity.prefs.getBoolean("show.$dbName.$kind.$type", c.int("show") != 0)
    }

    private fun Cursor.int(column: String) = getInt(getColumnIndexOrThrow(column))
    private fun Cursor.float(column: String) = getFloat(getColumnIndexOrThrow(column))
    private fun Cursor.str(column: String): String = getString(getColumnIndexOrThrow(column)) ?: ""
    private fun Cursor.bitmap(column: String): Bitmap? {
        val blob = getBlob(getColumnIndexOrThrow(column)) ?: return null
        return BitmapFactory.decodeByteArray(blob, 0, blob.size)
    }

    private fun pointType(type: Int) = pois.getOrNull(type - 1) ?: PointType(type)
    private fun lineType(type: Int) = linkTypes.getOrNull(type - 1) ?: LineType(type)

    // === Visibility ===

    fun setPoiShown(type: Int, show: Boolean) {
        val pointType = pois.firstOrNull { it.type == type } ?: return
        pointType.setShow(show)
        activity.prefs.edit().putBoolean("show.$dbName.p.$type", show).apply()
        logDebug(PointTypeShowMessage(pointType.name, pointType))
    }

    fun setLineShown(type: Int, show: Boolean) {
        val lineType = linkTypes.firstOrNull { it.type == type } ?: return
        lineType.setShow(show)
        activity.prefs.edit().putBoolean("show.$dbName.l.$type", show).apply()
        logDebug(LineTypeShowMessage(lineType.name, lineType))
    }

    fun setAreaShown(type: Int, show: Boolean) {
        val areaType = areaTypes.firstOrNull { it.type == type } ?: return
        areaType.setShow(show)
        activity.prefs.edit().putBoolean("show.$dbName.a.$type", show).apply()
        logDebug(AreaTypeShowMessage(areaType.name, areaType))
    }

    /**
     * The filter for the shown line types, null when none is shown.
     */
    fun buildTypeFilter(): String? {
        val shown = linkTypes.filter { it.isShow() }.map { it.type }
        return if (shown.isEmpty()) null else "and type in (" + shown.joinToString(",") + ")"
    }

    /**
     * Brings the map in line with showObjects and the shown types: opens the database of a shown
     * layer when needed and loads its objects, or drops the objects of a hidden one.
     */
    fun applyVisibility() {
        typeFilter = buildTypeFilter() ?: ""
        if (showObjects && database == null && !isDownloading && hasLocalFile()) openDatabase(localPath())
        loadedBox = null
        if (showObjects) {
            reload()
        } else {
            labels = emptyList()
            lines = emptyList()
            areas = emptyList()
            mapView.redrawMapBuffer(reason = "mapObjects")
        }
    }

    fun isCovered(point: PointF): Boolean {
        return bounds.contains(point.x, point.y)
    }

    // === Loading the visible area ===

    private fun visibleBox(): RectF {
        val a = mapView.pixelToLonLat(PointF(0f, 0f))
        val b = mapView.pixelToLonLat(PointF(mapView.width.toFloat(), mapView.height.toFloat()))
        return RectF(minOf(a.x, b.x), minOf(a.y, b.y), maxOf(a.x, b.x), maxOf(a.y, b.y))
    }

    /**
     * Loads the objects of the visible area and half a screen around it, then redraws the map.
     */
    fun reload() {
        val db = database
        if (db == null || !showObjects) return
        val box = visibleBox()
        box.inset(-box.width() / 2, -box.height() / 2)
        loadedBox = box
        logDebug(ReloadingPointsMessage)
        isUpdating = true
        val generation = ++reloadGeneration
        CoroutineScope(Dispatchers.IO).launch {
            var loaded: Triple<List<PointObject>, List<LineObject>, List<AreaObject>>? = null
            try {
                logDebug(GetPoisMessage(PointF(box.left, box.top), PointF(box.right, box.bottom)))
                val args = arrayOf(box.left, box.right, box.top, box.bottom).map { it.toString() }.toTypedArray()
                val newLabels = db.rawQuery("select id, lon, lat, type, tint, name from Point where lon between ? and ? and lat between ? and ?", args).use { c ->
                    val points = mutableListOf<PointObject>()
                    while (c.moveToNext()) {
                        val tint = if (c.isNull(4)) null else c.getInt(4)
                        points.add(PointObject(c.getInt(0), PointF(c.getFloat(1), c.getFloat(2)), pointType(c.getInt(3)), tint, this@MapObjectList, c.getString(5)))
                    }
                    points
                }
                val boxArgs = arrayOf(box.right, box.left, box.bottom, box.top).map { it.toString() }.toTypedArray()
                val newLines = queryLines(db, "l.minlon <= ? and l.maxlon >= ? and l.minlat <= ? and l.maxlat >= ?", boxArgs)
                loaded = Triple(newLabels, newLines, queryAreas(db, boxArgs))
            } catch (e: Exception) {
                logError(MapObjectsReloadErrorMessage(e))
            }
            withContext(Dispatchers.Main) {
                if (generation != reloadGeneration) return@withContext
                loaded?.let {
                    labels = it.first
                    lines = it.second
                    areas = it.third
                }
                isUpdating = false
                mapView.redrawMapBuffer(reason = "mapObjects")
            }
        }
    }

    fun reloadIfMoved() {
        if (loadedBox?.contains(visibleBox()) != true) reload()
    }

    /**
     * The lines meeting the condition on Line l, with their points in order.
     */
    private fun queryLines(db: SQLiteDatabase, where: String, args: Array<String>, order: String = "l.id"): List<LineObject> {
        val result = mutableListOf<LineObject>()
        db.rawQuery("select l.id, l.type, l.routeid, l.etappeid, l.tint, p.lon, p.lat, p.newpart from Line l join LinePoint p on p.lineid = l.id " +
                "where $where order by $order, p.seq", args).use { c ->
            var parts = mutableListOf<MutableList<PointF>>()
            var id = -1
            while (c.moveToNext()) {
                if (c.getInt(0) != id) {
                    id = c.getInt(0)
                    parts = mutableListOf(mutableListOf())
                    val tint = if (c.isNull(4)) null else c.getInt(4)
                    result.add(LineObject(id, parts, lineType(c.getInt(1)), c.getInt(2), c.getInt(3), tint, this))
                } else if (c.getInt(7) != 0) {
                    parts.add(mutableListOf())
                }
                parts.last().add(PointF(c.getFloat(5), c.getFloat(6)))
            }
        }
        return result
    }

    private fun queryAreas(db: SQLiteDatabase, boxArgs: Array<String>): List<AreaObject> {
        val result = mutableListOf<AreaObject>()
        db.rawQuery("select a.id, a.areaid, a.type, p.lon, p.lat from Area a join AreaPoint p on p.areaid = a.id " +
                "where a.minlon <= ? and a.maxlon >= ? and a.minlat <= ? and a.maxlat >= ? order by a.id, p.seq", boxArgs).use { c ->
            // id, areaid, type with the points
            val rows = mutableListOf<Pair<IntArray, MutableList<PointF>>>()
            while (c.moveToNext()) {
                if (rows.isEmpty() || rows.last().first[0] != c.getInt(0)) rows.add(Pair(intArrayOf(c.getInt(0), c.getInt(1), c.getInt(2)), mutableListOf()))
                rows.last().second.add(PointF(c.getFloat(3), c.getFloat(4)))
            }
            for ((row, coors) in rows) {
                val areaType = areaTypes.getOrNull(row[2] - 1) ?: continue
                result.add(AreaObject(row[0], row[1], coors, areaType, this, GeoUtils.boundsOfPoints(coors)))
            }
        }
        return result
    }

    // === Drawing and touching ===

    private fun currentScale(): Float {
        return mapView.level.mapScale / mapView.zoomScale
    }

    private fun isVisible(type: Showable, minScale: Int, maxScale: Int, scale: Float): Boolean {
        return type.isShow() && (minScale == 0 || scale >= minScale) && (maxScale == 0 || scale <= maxScale)
    }

    // a latitude above 90 starts a ring and is stored shifted by 180
    private fun pixels(lonLat: PointF): PointF {
        return mapView.lonLatToPixels(if (lonLat.y > 90f) PointF(lonLat.x, lonLat.y - 180f) else lonLat)
    }

    /**
     * Draws the loaded areas, lines and points whose types are shown at the current scale. With a
     * point type filter set on the map, only points of that type are drawn.
     */
    fun draw(canvas: Canvas) {
        if (!showObjects) return
        if (database == null) {
            logDebug(DatabaseNullMessage)
            return
        }
        reloadIfMoved()
        val scale = currentScale()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        for (area in areas) {
            val type = area.areaType
            if (!isVisible(type, type.minScale, type.maxScale, scale)) continue
            val path = Path()
            path.fillType = Path.FillType.EVEN_ODD
            area.coors.forEachIndexed { i, coor ->
                val p = pixels(coor)
                if (i == 0 || coor.y > 90f) {
                    if (i > 0) path.close()
                    path.moveTo(p.x, p.y)
                } else {
                    path.lineTo(p.x, p.y)
                }
            }
            path.close()
            paint.style = Paint.Style.FILL
            paint.color = type.fillColor
            canvas.drawPath(path, paint)
            paint.style = Paint.Style.STROKE
            paint.color = type.lineColor
            paint.strokeWidth = type.lineWidth
            canvas.drawPath(path, paint)
        }
        paint.style = Paint.Style.STROKE
        for (line in lines) {
            val type = line.lineType
            if (!isVisible(type, type.minScale, type.maxScale, scale)) continue
            val path = Path()
            for (part in line.coors) {
                part.forEachIndexed { i, coor ->
                    val p = pixels(coor)
                    if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
                }
            }
            paint.color = line.tint ?: type.color
            paint.strokeWidth = type.width
            canvas.drawPath(path, paint)
        }
        val filter = mapView.mapObjectListFiltered
        val iconScale = mapView.iconScale
        val showLabels = mapView.showLabels
        paint.style = Paint.Style.FILL
        paint.color = Color.BLACK
        paint.textSize = 12 * mapView.pixelScale
        for (point in labels) {
            val type = point.pointType
            if (!isVisible(type, type.minScale, type.maxScale, scale) || (filter != null && filter != type)) continue
            val icon = type.mapIcon ?: type.icon ?: continue
            val p = pixels(point.coor)
            val bitmap = if (point.tint != null) GeoUtils.tintBitmap(icon, point.tint) else icon
            canvas.drawBitmap(bitmap, null, RectF(p.x + type.left * iconScale, p.y + type.top * iconScale, p.x + type.right * iconScale, p.y + type.bottom * iconScale), null)
            if (showLabels) canvas.drawText(point.name, p.x + type.right * iconScale, p.y, paint)
        }
    }

    // distance of p from the segment a-b
    private fun segmentDistance(p: PointF, a: PointF, b: PointF): Float {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val t = if (dx == 0f && dy == 0f) 0f else (((p.x - a.x) * dx + (p.y - a.y) * dy) / (dx * dx + dy * dy)).coerceIn(0f, 1f)
        val x = a.x + t * dx - p.x
        val y = a.y + t * dy - p.y
        return sqrt(x * x + y * y)
    }

    private fun distanceToLine(p: PointF, line: LineObject, toPixels: Boolean): Float {
        var distance = Float.MAX_VALUE
        for (part in line.coors) {
            val points = if (toPixels) part.map { pixels(it) } else part
            if (points.size == 1) distance = minOf(distance, segmentDistance(p, points[0], points[0]))
            for (i in 1 until points.size) distance = minOf(distance, segmentDistance(p, points[i - 1], points[i]))
        }
        return distance
    }

    /**
     * The shown objects under a tap at the screen position: points whose icon covers it, route
     * lines passing within their width (at least 20 px) and areas containing it.
     */
    fun objectsAt(screen: PointF): MutableList<GeoObject> {
        val hits = mutableListOf<GeoObject>()
        if (!showObjects || database == null) return hits
        val scale = currentScale()
        val filter = mapView.mapObjectListFiltered
        for (point in labels) {
            val type = point.pointType
            if (!isVisible(type, type.minScale, type.maxScale, scale) || (filter != null && filter != type)) continue
            val p = pixels(point.coor)
            val k = mapView.iconScale
            if (screen.x >= p.x + type.left * k && screen.x <= p.x + type.right * k && screen.y >= p.y + type.top * k && screen.y <= p.y + type.bottom * k) {
                logDebug(TouchedPointLog(point))
                hits.add(point)
            }
        }
        for (line in lines) {
            val type = line.lineType
            if (line.routeId == 0 || !isVisible(type, type.minScale, type.maxScale, scale)) continue
            if (distanceToLine(screen, line, true) <= max(type.width, 20f)) hits.add(line)
        }
        val lonLat = mapView.pixelToLonLat(screen)
        for (area in areas) {
            val type = area.areaType
            if (isVisible(type, type.minScale, type.maxScale, scale) && GeoUtils.pointInPolygon(area.coors, lonLat, area.bounds)) hits.add(area)
        }
        return hits
    }

    // === Details, search and routing ===

    fun getPoi(id: Int): PointObjectFull? {
        val db = database ?: return null
        try {
            db.rawQuery("select * from Point where id = ?", arrayOf(id.toString())).use { c ->
                if (!c.moveToFirst()) return null
                val poi = PointObjectFull(id, PointF(c.float("lon"), c.float("lat")), pointType(c.int("type")), c.str("name"), c.str("description"),
                    c.str("url"), c.str("fotourl"), c.str("parm1"), c.str("parm2"), c.str("parm3"), c.str("parm4"), c.str("parm5"),
                    c.str("parm6"), c.str("parm7"), c.str("parm8"), c.str("parm9"), c.str("parm10"), this)
                logDebug(PointObjectFullLog(poi))
                return poi
            }
        } catch (e: Exception) {
            logError(PointObjectLoadErrorMessage(e))
        }
        return null
    }

    /**
     * The name of the named point closest to the position, within about 1 km, or "".
     */
    fun getNameAt(point: PointF): String {
        val db = database ?: return ""
        try {
            val d = 0.01f
            val args = arrayOf(point.x - d, point.x + d, point.y - d, point.y + d, point.x, point.x, point.y, point.y).map { it.toString() }.toTypedArray()
            db.rawQuery("select name from Point where name <> '' and lon between ? and ? and lat between ? and ? " +
                    "order by (lon - ?) * (lon - ?) + (lat - ?) * (lat - ?) limit 1", args).use { c ->
                if (c.moveToFirst()) return c.getString(0)
            }
        } catch (e: Exception) {
            logError(PoiNameQueryErrorMessage(e))
        }
        return ""
    }

    /**
     * Points whose name starts with the text, by name.
     */
    fun search(text: String): Cursor? {
        val db = database ?: return null
        val cursor = db.rawQuery("select * from Point where name like ? order by name limit 200", arrayOf("$text%"))
        logDebug(SearchCursorMessage(text, cursor))
        return cursor
    }

    /**
     * Full-text search of the point names, every word as a prefix. A database indexed with FTS5
     * ranks the hits; one with FTS4 orders them by name. With a centre the nearest come first.
     */
    private fun ftsSearch(searchString: String, center: PointF?, fts5Log: (Cursor) -> () -> String, fts4Log: (Cursor) -> () -> String): Cursor? {
        val db = database ?: return null
        val match = searchString.split(" ").map { word -> word.filter { it.isLetterOrDigit() } }.filter { it.isNotEmpty() }
            .joinToString(" ") { "$it*" }
        val args = mutableListOf(match)
        var near = ""
        if (center != null) {
            near = "(p.lon - ?) * (p.lon - ?) + (p.lat - ?) * (p.lat - ?), "
            args.addAll(listOf(center.x, center.x, center.y, center.y).map { it.toString() })
        }
        val sql = "select p.* from PointSearch s join Point p on p.id = s.rowid where PointSearch match ? order by $near%s limit 200"
        try {
            val cursor = db.rawQuery(sql.format("s.rank"), args.toTypedArray())
            logDebug(fts5Log(cursor))
            return cursor
        } catch (e: Exception) {
            logWarning(PoiFtsErrorMessage(e))
        }
        try {
            val cursor = db.rawQuery(sql.format("p.name"), args.toTypedArray())
            logDebug(fts4Log(cursor))
            return cursor
        } catch (e: Exception) {
            logError(PoiCursorErrorMessage(e))
        }
        return null
    }

    /**
     * Points matching the search text (columns of Point); with a centre, the nearest first.
     */
    fun getCursorForPois(searchString: String, center: PointF?): Cursor? {
        return ftsSearch(searchString, center, { Fts5CursorMessage(searchString, it) }, { Fts4CursorMessage(searchString, it) })
    }

    fun searchByName(query: String): Cursor? {
        return ftsSearch(query, null, { Fts5FullCursorMessage(query, it) }, { Fts4FullCursorMessage(query, it) })
    }

    /**
     * Routes whose name contains the text, of the given line type or of all types for 0.
     * Columns: id, name, from, to, number, line type.
     */
    fun searchRoutes(searchText: String, type: Int): Cursor? {
        val db = database ?: return null
        val args = mutableListOf("%$searchText%")
        var where = ""
        if (type != 0) {
            where = " and type = ?"
            args.add(type.toString())
        }
        return db.rawQuery("select id, name, parm1, parm2, parm3, type from Route where name like ?$where order by name", args.toTypedArray())
    }

    fun getRoute(id: Int): RouteObject? {
        val db = database ?: return null
        try {
            db.rawQuery("select * from Route where id = ?", arrayOf(id.toString())).use { c ->
                if (!c.moveToFirst()) return null
                val lineType = lineType(c.int("type"))
                return RouteObject(id, c.int("type"), PointF(c.float("lon"), c.float("lat")), lineType, c.str("name"), c.str("description"),
                    lineType.icon, c.str("url"), c.str("fotourl"), c.str("parm1"), c.str("parm2"), c.str("parm3"), this)
            }
        } catch (e: Exception) {
            logError(RouteObjectLoadErrorMessage(e))
        }
        return null
    }

    /**
     * The points of a route's lines in stage order, each line part after the first starting a new
     * part of the track.
     */
    fun getLineCoords(routeId: Int): MutableList<Trackpoint> {
        val points = mutableListOf<Trackpoint>()
        val db = database ?: return points
        for (line in queryLines(db, "l.routeid = ?", arrayOf(routeId.toString()), "l.etappeid, l.id")) {
            for (part in line.coors) {
                part.forEachIndexed { i, coor -> points.add(Trackpoint(0, i == 0 && points.isNotEmpty(), coor)) }
            }
        }
        return points
    }

    /**
     * The line closest to the position within maxDistance degrees that passes the filter, an
     * SQL condition on its columns such as " and type in(1,6)".
     */
    fun findCloseLink(point: PointF, filter: String, maxDistance: Float): LineObject? {
        val db = database ?: return null
        val args = arrayOf(point.x + maxDistance, point.x - maxDistance, point.y + maxDistance, point.y - maxDistance).map { it.toString() }.toTypedArray()
        var closest: LineObject? = null
        var closestDistance = maxDistance
        for (line in queryLines(db, "l.minlon <= ? and l.maxlon >= ? and l.minlat <= ? and l.maxlat >= ? $filter", args)) {
            val distance = distanceToLine(point, line, false)
            if (distance <= closestDistance) {
                closest = line
                closestDistance = distance
            }
        }
        return closest
    }

    /**
     * The points joined by a line to a line point at the position: its neighbours on every line
     * that passes the filter, with the line type.
     */
    fun findNeighbors(coor: PointF, filter: String, tolerance: Double = 0.0001): List<Triple<PointF, Int, MapObjectList>> {
        val db = database ?: return emptyList()
        val args = arrayOf(coor.x - tolerance, coor.x + tolerance, coor.y - tolerance, coor.y + tolerance).map { it.toString() }.toTypedArray()
        val result = mutableListOf<Triple<PointF, Int, MapObjectList>>()
        db.rawQuery("select n.lon, n.lat, n.seq - p.seq, n.newpart, p.newpart, l.type from LinePoint p join Line l on l.id = p.lineid " +
                "join LinePoint n on n.lineid = p.lineid and (n.seq = p.seq - 1 or n.seq = p.seq + 1) " +
                "where p.lon between ? and ? and p.lat between ? and ? $filter", args).use { c ->
            while (c.moveToNext()) {
                // no link leads across the start of a line part
                if ((c.getInt(2) > 0 && c.getInt(3) != 0) || (c.getInt(2) < 0 && c.getInt(4) != 0)) continue
                result.add(Triple(PointF(c.getFloat(0), c.getFloat(1)), c.getInt(5), this))
            }
        }
        return result
    }

    /**
     * Adds the points of the lines of a type in the box as (lat, lon, starts a line); false while
     * the lines can't be read.
     */
    fun fetchLinesInBox(type: Int, minLon: Float, maxLon: Float, minLat: Float, maxLat: Float, lines: MutableList<Triple<Float, Float, Boolean>>): Boolean {
        val db = database ?: return false
        if (isUpdating) return false
        val args = arrayOf(type.toString(), maxLon.toString(), minLon.toString(), maxLat.toString(), minLat.toString())
        for (line in queryLines(db, "l.type = ? and l.minlon <= ? and l.maxlon >= ? and l.minlat <= ? and l.maxlat >= ?", args)) {
            for (part in line.coors) {
                part.forEachIndexed { i, p -> lines.add(Triple(p.y, p.x, i == 0)) }
            }
        }
        return true
    }

    /**
     * The positions of the points of the given types ("4,7") in the box, which routes avoid.
     */
    fun getCoordsToPrevent(types: String, minX: Float, maxX: Float, minY: Float, maxY: Float): List<PointF> {
        val db = database ?: return emptyList()
        val args = arrayOf(minX, maxX, minY, maxY).map { it.toString() }.toTypedArray()
        return db.rawQuery("select lon, lat from Point where type in ($types) and lon between ? and ? and lat between ? and ?", args).use { c ->
            val points = mutableListOf<PointF>()
            while (c.moveToNext()) points.add(PointF(c.getFloat(0), c.getFloat(1)))
            points
        }
    }

    /**
     * The ids of the points of a type within about 50 m of the position, except those given.
     */
    fun getPoiIdsNear(type: Int, coor: PointF, exclude: List<Int>): List<Int> {
        val db = database ?: return emptyList()
        val d = 0.0005f
        val args = arrayOf(type.toString()) + arrayOf(coor.x - d, coor.x + d, coor.y - d, coor.y + d).map { it.toString() }
        return db.rawQuery("select id from Point where type = ? and lon between ? and ? and lat between ? and ?", args).use { c ->
            logDebug(CursorTypeMessage(type))
            val ids = mutableListOf<Int>()
            while (c.moveToNext()) if (c.getInt(0) !in exclude) ids.add(c.getInt(0))
            ids
        }
    }

    /**
     * The shown points within 100 m of the track, as entries of the route companion.
     */
    fun getPoisAlongTrack(track: Track): List<CompanionEntry> {
        val db = database ?: return emptyList()
        val trackPoints = track.trackPoints
        if (trackPoints.isEmpty()) return emptyList()
        val b = GeoUtils.boundsOfPoints(trackPoints.map { it.coor })
        val d = 0.002f
        val args = arrayOf(b.minLon - d, b.maxLon + d, b.minLat - d, b.maxLat + d).map { it.toString() }.toTypedArray()
        val entries = mutableListOf<CompanionEntry>()
        db.rawQuery("select id, lon, lat, type, name from Point where lon between ? and ? and lat between ? and ?", args).use { c ->
            while (c.moveToNext()) {
                val type = pointType(c.getInt(3))
                if (!type.isShow()) continue
                val coor = PointF(c.getFloat(1), c.getFloat(2))
                var index = 0
                var distance = Float.MAX_VALUE
                trackPoints.forEachIndexed { i, trackPoint ->
                    val dist = GeoUtils.distanceMeters(coor, trackPoint.coor)
                    if (dist < distance) {
                        distance = dist
                        index = i
                    }
                }
                if (distance <= 100f) {
                    entries.add(CompanionEntry(index, 4, coor, 0.0, c.getString(4) ?: "", type.name, type.icon, 0f, 0f, distance,
                        c.getInt(0), dbName, type.type))
                }
            }
        }
        return entries
    }

    // === Download from the map server ===

    // where the server has the version (an ISO date) of the database, also the key it is kept under
    private fun versionKey() = mapView.mapServer + dbName + ".version"

    private fun fetchVersion(): String {
        return URL(versionKey()).readText().trim()
    }

    /**
     * True when the database must be downloaded before it can be shown. A stale layer, or one
     * waiting for a reload, has the server's version checked and downloads a newer one.
     */
    fun checkForUpdate(): Boolean {
        logDebug(CheckingMessage(dbName))
        if (!hasLocalFile()) return true
        if (isDbStale || isReloadPending) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val version = fetchVersion()
                    withContext(Dispatchers.Main) {
                        if (version != activity.prefs.getString(versionKey(), "")) showDownloadDialog()
                        else isDbStale = false
                        isReloadPending = false
                    }
                } catch (e: Exception) {
                    logWarning(VersFileFallbackMessage)
                }
            }
        }
        return false
    }

    /**
     * Downloads the database, with its progress in the message bar; closing the message cancels.
     */
    fun showDownloadDialog() {
        mapView.messageBar.showMessage(dbName, 900, activity.getString(R.string.mapobjects_downloading, displayName))
        mapView.messageBar.setShowSpinner(dbName, true)
        mapView.messageBar.setCloseCallback(dbName, DownloadFinishedAction(mapView.mapServer + dbName, this))
        download(dbName)
    }

    fun download(name: String) {
        isDownloading = true
        lastProgress = -1
        DownloadManager.enqueue(DownloadManager.Download(mapView.mapServer + name, "$localDir/$name", this))
    }

    override fun onDownloadFinished(download: DownloadManager.Download) {
        logDebug(MapObjectsDbDownloadedMessage)
        isDownloading = false
        isDbStale = false
        isReloadPending = false
        mapView.messageBar.removeMessage(dbName)
        closeDatabase()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val version = fetchVersion()
                activity.prefs.edit().putString(versionKey(), version).apply()
            } catch (e: Exception) {
                logWarning(VersFileFallbackMessage)
            }
        }
        openDatabase(localPath())
        applyVisibility()
    }

    override fun onDownloadFailed(download: DownloadManager.Download) {
        isDownloading = false
        mapView.messageBar.setShowSpinner(dbName, false)
        mapView.messageBar.setMessageText(dbName, activity.getString(R.string.mapobjects_download_failed, displayName))
        mapView.messageBar.setMessageExpiry(dbName, 5000)
    }

    override fun onDownloadProgress(totalFileSize: Long?, downloadedSize: Long, url: String) {
        if (totalFileSize == null || totalFileSize == 0L) return
        val progress = (downloadedSize * 100 / totalFileSize).toInt()
        if (progress == lastProgress) return
        lastProgress = progress
        mapView.messageBar.setMessageText(dbName, activity.getString(R.string.mapobjects_downloading, displayName) + " $progress%")
    }
}
