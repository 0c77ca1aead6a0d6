/*
 * Refreshes cached map tiles: startUpdate downloads an updates CSV, and the download callback
 * parses it on an IO coroutine into update areas. processUpdates matches those areas to each map
 * type's layers and zoom levels. For each match, downloadLayerTiles scans the cached tile files on
 * disk and re-enqueues every tile older than a covering area's date. The DownloadListener
 * callbacks count finished and failed tiles, and reportProgress throttles progress messages and,
 * once every enqueued tile is accounted for, shows completion. The counters and the enqueuing flag
 * are shared between the enqueuing thread and the download callbacks, guarded by this object's
 * monitor.
 */
package app.search

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.SupervisorJob

import android.util.Log

import androidx.core.content.edit

import com.ralsaria.mapslibrary.AppStorage
import com.ralsaria.mapslibrary.DownloadManager
import com.ralsaria.mapslibrary.DownloadManager.Download
import com.ralsaria.mapslibrary.DownloadManager.DownloadListener
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.MapType
import com.ralsaria.mapslibrary.MapView
import com.ralsaria.mapslibrary.Overlay
import com.ralsaria.mapslibrary.ZoomLevelDesc
import com.ralsaria.mapslibrary.logDebug
import com.ralsaria.mapslibrary.logError
import com.ralsaria.mapslibrary.logWarning
import com.ralsaria.smma.MainActivity

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar

import kotlin.math.round

class MapUpdater(
    private val mainActivity: MainActivity,
    private val mapView: MapView,
    private val basePath: String
) : DownloadListener {

    /**
     * The SupervisorJob keeps a failed parse coroutine from cancelling the scope, and the IO
     * dispatcher keeps file reading off the callback thread.
     */
    val scope = CoroutineScope(SupervisorJob(null).plus(Dispatchers.IO))
    val updateAreas: MutableList<UpdateArea> = mutableListOf()
    /**
     * Number of tiles enqueued in the current run; the run is complete when downloadedCount +
     * failedCount reaches it.
     */
    private var tileCount = 0
    var downloadedCount = 0
        private set

    var failedCount = 0
        private set
    private var lastProgressTime = 0L
    /**
     * True while processUpdates is still enqueuing, so downloads that finish early cannot trigger
     * the completion message before all tiles are counted.
     */
    private var enqueuing = false

    /**
     * A map-coordinate rectangle (minX..maxX, minY..maxY, bounds inclusive) for one layer, with
     * the date from which its tiles count as stale; zoom 0 means every zoom level of the layer.
     */
    data class UpdateArea(
        var layerName: String = "",
        var minX: Int = 0,
        var maxY: Int = 0,
        var maxX: Int = 0,
        var minY: Int = 0,
        var timestamp: Long = 0L,
        var extra: Int = 0,
        var zoom: Int = 0
    ) {
        override fun toString(): String {
            return GeoUtils.formatIsoDateTime(Date(timestamp)) + ":" + "UpdateArea(layerName=$layerName, minX=$minX, maxY=$maxY, maxX=$maxX, minY=$minY, timestamp=$timestamp, extra=$extra, zoom=$zoom)"
        }
    }

    /**
     * Tiles lie at tileDir/<column>/<row>.<format> and are turned into map coordinates: with
     * x0=400000, y0=300000 and tileMeters=1000, folder 3 and file 5 give x=403000 and y=295000.
     * tileMeters is truncated to Int first. Callers pass only non-empty areas, which maxOf needs.
     */
    private fun downloadLayerTiles(
        layerName: String,
        zoomDesc: ZoomLevelDesc,
        areas: List<UpdateArea>,
        format: String
    ) {
        // Derives and caches the tile size when the level has none, e.g. scale 1000 and pixelsx
        // 256 give 71.68 + 0.0001 = 71.6801.
        if (zoomDesc.tileMeters == 0f) {
            zoomDesc.tileMeters =
                (zoomDesc.scale.toDouble() * zoomDesc.pixelsx * 0.00028 + 0.0001).toFloat()
        }
        val maxTs = areas.maxOf { it.timestamp }
        val n = areas.size
        if (n > 2) logDebug(this) { "Updates: Checking $n items for $layerName. Latest Timestamp: ${formatDate(maxTs)}" }

        val tileDir =
            AppStorage.getMapDir(mapView.activity).absolutePath + "/$layerName/${zoomDesc.tilematrix}"
        val mapdir = File(tileDir)
        // No cached directory means nothing to refresh for this layer and level.
        if (!mapdir.exists() || !mapdir.isDirectory) return
        logDebug(this) { "Directory $layerName last modified: ${formatDate(mapdir.lastModified())}" }

        var m = 0
        val subdirs = mapdir.list()
        subdirs?.forEach { subPath ->
            val subDir = File(mapdir.absolutePath + "/" + subPath)
            if (subDir.isDirectory) {
                subDir.list()?.forEach inner@{ xy ->
                    if (xy.endsWith(".$format")) {
                        val scnd = xy.replace(".$format", "")
                        try {
                            val thisX = zoomDesc.x0.toInt() + subPath.toInt() * zoomDesc.tileMeters.toInt()
                            val thisY = zoomDesc.y0.toInt() - scnd.toInt() * zoomDesc.tileMeters.toInt()
                            // Picks the first area that contains the tile and whose date is newer
                            // than the tile file's modification time.
                            val updateIndex = areas.indexOfFirst {
                                thisX in it.minX..it.maxX && thisY <= it.maxY && thisY >= it.minY && File("${subDir.absolutePath}/$xy").lastModified() < it.timestamp
                            }
                            // Tile is current; reportProgress(false) is throttled and never
                            // reports completion.
                            if (updateIndex == -1) {
                                reportProgress(false)
                                return@inner
                            }
                            val path = "${subDir.absolutePath}/$xy"
                            // Incremented under the monitor because download callbacks read
                            // tileCount in reportProgress at the same time.
                            synchronized(this) { tileCount++ }
                            m++
                            val url = mapView.tileHandler.tileUrl(
                                subPath.toInt(), scnd.toInt(),
                                zoomDesc.tilematrix, thisX, thisY, layerName, format, zoomDesc.time
                            )
                            val bev = mapView.projection == MapView.Projection.LGL || mapView.projection == MapView.Projection.BEV
                            val d = Download(url, path, this, bev)
                            logWarning(this) { "Updating tile: $d" }
                            DownloadManager.enqueue(d)
                            // a match on the last area also reports progress
                            if (updateIndex == areas.lastIndex) reportProgress(false)
                        } catch (e: NumberFormatException) {
                            // File or folder names that are not integers are skipped and the scan
                            // goes on.
                            logError(this) { "Number Format exception of: $subPath or $scnd" }
                        }
                    }
                }
            }
        }
        logDebug(this) { "Updates: $m tiles to be updated" }
    }

    /**
     * Formats as day.month.year - hour:minute in the default locale and time zone; a formatting
     * error returns its message, so logging never throws.
     */
    private fun formatDate(timestamp: Long): String {
        return try {
            SimpleDateFormat("dd.MM.yyyy - HH:mm").format(Date(timestamp))
        } catch (e: Exception) {
            e.toString()
        }
    }

    /**
     * Redraws at most every 100 ms unless the completion condition holds. Percent counts only
     * successes: with tileCount 40, 30 downloaded and 2 failed, it shows "32 / 40 (75%)".
     */
    @Synchronized
    private fun reportProgress(finished: Boolean) {
        val now = System.currentTimeMillis()
        if (now - lastProgressTime < 100L && !(finished && !enqueuing && (downloadedCount + failedCount) == tileCount)) return
        lastProgressTime = now

        val percent = if (tileCount != 0) round(downloadedCount.toDouble() / tileCount * 100.0) else 0.0
        if (finished && !enqueuing && (downloadedCount + failedCount) == tileCount) {
            mapView.messageBar.setMessageText("mapUpdate", "Update abgeschlossen")
            mapView.messageBar.setMessageExpiry("mapUpdate", 4000)

            logWarning(this) { "Downloaded: $downloadedCount ; Failed: $failedCount" }

            // The completion time is stored only for a run without failures, so the check in
            // parseUpdatesCsv lets a failed run repeat.
            if (failedCount == 0) {
                mainActivity.prefs
                    .edit { putLong("lastMapUpdateCompleted", System.currentTimeMillis()) }
            }
        } else {
            val string = "${downloadedCount + failedCount} / $tileCount (${percent.toInt()}%)"

            mapView.messageBar.showMessage("mapUpdate", 50, string)
        }
    }

    /**
     * Only enqueues the CSV download; onDownloadFinished recognises it by its path and starts
     * parsing.
     */
    fun startUpdate() {
        val base = "$basePath/updates/"

        File(base).mkdirs()
        val downloader = DownloadManager

        val url = mapView.mapServer + "SPM_Updates.csv"
        val localpath = base + "SPM_Updates.csv"
        val work = Download(url, localpath, this)
        downloader.enqueue(work)
    }

    /**
     * Reads rows of the form name, day, month, year, minX, maxY, maxX, minY. Header lines starting
     * with "ID" and lines shorter than 4 characters are skipped. Rows with fewer than 8 fields or
     * with bad numbers are logged and dropped.
     */
    fun parseUpdatesCsv() {
        logWarning(this) { "Parsing Updates CSV" }

        updateAreas.clear()

        val filename = "$basePath/updates/SPM_Updates.csv"
        var maxTimestamp = 0L

        val file = File(filename)
        if (!file.exists()) return

        val fis = FileInputStream(file)
        val reader = BufferedReader(InputStreamReader(fis))

        try {
            var line = reader.readLine()
            while (line != null) {
                if (!line.startsWith("ID") && line.length >= 4) {
                    val array = line.split(Regex(",")).toTypedArray()
                    if (array.size < 8) {
                        Log.e("smma", "MapUpdate ignoring invalid line:$line")
                    } else try {
                        logWarning(this) { "Line: $line" }

                        val item = UpdateArea()
                        val name = array[0]
                        // The last dash segment is dropped, and the rest is split at its last
                        // dash: "ortho-12-7" gives layer "ortho" and zoom 12. A name with a single
                        // dash throws here, and the row is dropped at the catch below.
                        if (name.contains("-")) {
                            val second = name.substring(0, name.lastIndexOf("-"))
                            val nsubst = second.substring(0, second.lastIndexOf("-"))
                            item.layerName = nsubst
                            val zsubst = second.substring(second.lastIndexOf("-") + 1)
                            item.zoom = zsubst.toInt()
                        } else item.layerName = name

                        item.minX = array[4].toInt()
                        item.maxY = array[5].toInt()
                        item.maxX = array[6].toInt()
                        item.minY = array[7].toInt()

                        val yearx = array[3].toInt()
                        val monthx = array[2].toInt()
                        val dayx = array[1].toInt()

                        // Calendar months start at zero, hence monthx - 1; the timestamp is local
                        // midnight of that day.
                        val timestamp = GregorianCalendar(yearx, monthx - 1, dayx).timeInMillis
                        item.timestamp = timestamp

                        logWarning(this) { "Timestamp: ${formatDate(item.timestamp)}" }

                        if (timestamp > maxTimestamp)
                            maxTimestamp = timestamp

                        updateAreas.add(item)
                        logWarning(this) { "Added Aktualisierungsbereich: $item" }
                    } catch (e: Exception) {
                        Log.e("smma", "MapUpdate ignoring invalid line:$line")
                    }
                }
                line = reader.readLine()
            }

            logWarning(this) { "Aktualisierungsbereiche: Added ${updateAreas.size} Refreshments" }
            logDebug(this) { "Latest Update in CSV is of ${formatDate(maxTimestamp)}" }

            // Skips processing only when the newest area is strictly older than the last completed
            // update; an equal timestamp still processes.
            if (maxTimestamp < mainActivity.prefs.getLong("lastMapUpdateCompleted", 0)) {
                logDebug(this) { "No map update required as there are no entries newer than the last complete update." }
                mapView.messageBar.setMessageText("mapUpdate", "Update abgeschlossen")
                mapView.messageBar.setMessageExpiry("mapUpdate", 2000)
            } else {
                processUpdates()
            }
        } catch (e: Exception) {
            // Any other failure ends parsing; finally still closes both streams.
            Log.e("Db", "Exception $e")
        } finally {
            try {
                reader.close(); fis.close()
            } catch (e: IOException) {
                Log.d("Db", "IOException $e")
            }
        }
    }

    /**
     * Resets the run counters under the monitor before any tile is enqueued, because callbacks
     * from the CSV or earlier tile downloads may run concurrently.
     */
    fun processUpdates() {
        synchronized(this) {
            tileCount = 0
            downloadedCount = 0
            failedCount = 0
            enqueuing = true
        }

        // per zoom level: the level's own layer first, then its overlay layers

        mainActivity.mapTypes.forEach { mapType: MapType ->

            // update areas of the layers listed in mapType.delete

            val deleteList = mutableListOf<UpdateArea>()
            // Throws if a map type has no delete list. The collected areas are removed from
            // updateAreas, so a later map type naming the same layer finds none and does not
            // enqueue those tiles twice.
            mapType.delete!!.forEach { ln ->
                deleteList += updateAreas.filter { it.layerName == ln }
            }
            if (deleteList.size > 0) {
                updateAreas.removeAll(deleteList)

                // Levels are looked up by the range index as a string; a missing level throws.
                mapType.range.forEach { i: Int ->

                    val zoomDesc = mapType.levels[i.toString()]!!

                    // for every zoom level there are updateareas related only by layername and no zoom level id

                    val areas = deleteList.filter { it.layerName == zoomDesc.layerName  && (it.zoom == 0 || it.zoom == i) }

                    if (areas.isNotEmpty()) downloadLayerTiles(zoomDesc.layerName, zoomDesc, areas, zoomDesc.format)

                    // Overlay tiles reuse the base level's geometry and are always searched as png
                    // files.
                    val overlays = zoomDesc.overlays
                    if (overlays != null && overlays.isNotEmpty()) {
                        overlays.forEach { layer: Overlay ->
                            val lna = layer.layerName
                            val ola = deleteList.filter { it.layerName == lna && (it.zoom == 0 || it.zoom == i) }
                            if (ola.isNotEmpty()) downloadLayerTiles(lna, zoomDesc, ola, "png")
                        }
                    }
                }
            }
        }

        // Clearing the flag and forcing a completion check covers runs whose downloads all ended
        // while enqueuing suppressed completion.
        synchronized(this) {
            enqueuing = false
            reportProgress(true)
        }

        // When nothing was stale, the run counts as complete, so the next CSV with no newer
        // entries skips processing.
        if (tileCount == 0) {
            mainActivity.prefs.edit { 
                putLong(
                    "lastMapUpdateCompleted",
                    System.currentTimeMillis()
                ) 
            }

            logDebug(this) { "No map update required as there are no tiles to be updated found." }
            mapView.messageBar.setMessageText("mapUpdate", "Update abgeschlossen")
            mapView.messageBar.setMessageExpiry("mapUpdate", 4000)
        }
    }

    /**
     * A failed CSV download is only logged; a failed tile counts as failed and may complete the
     * run.
     */
    override fun onDownloadFailed(download: Download) {
        if (download.path.contains("SPM_Updates", ignoreCase = true)) {
            logError(this) { "Failed to download SPM_Updates.csv" }
        } else {
            synchronized(this) { failedCount++ }
            reportProgress(true)
        }
    }

    override fun onDownloadProgress(pr: Long?, pm: Long, url: String) {
    }

    /**
     * Parsing runs on the IO scope rather than on the download callback's thread; each finished
     * tile increments downloadedCount and may complete the run.
     */
    override fun onDownloadFinished(download: Download) {
        if (download.path.contains("SPM_Updates", ignoreCase = true)) {
            scope.launch {
                parseUpdatesCsv()
            }
        } else {
            synchronized(this) { downloadedCount++ }
            reportProgress(true)
        }
    }
}
