/*
 * Keeps downloaded map tiles current by comparing them with per-layer CSV lists of update areas.
 * downloadUpdateFiles enqueues one CSV per zoom level. The DownloadListener callbacks count
 * finished or failed CSVs in updatesDone, and when that count reaches the size of zoomRange,
 * loadRefreshments parses every CSV into Refreshment records and starts queueOutdatedTiles on an
 * IO coroutine. That scan re-enqueues each stored tile that lies inside an update area and is
 * older than it. The same callbacks then count the tile downloads into downloaded and failed,
 * which drive the progress text in the message bar.
 */
package com.ralsaria.mapslibrary

import android.util.Log
import androidx.core.content.ContextCompat
import com.ralsaria.mapslibrary.DownloadManager.Download
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import kotlin.math.round

//Downloads the update areas of every layer and re-downloads the tiles that are older than an update
class MapUpdater(val mapView : MapView, private val basePath : String) : DownloadManager.DownloadListener {
    /**
     * One update rectangle from a CSV line: x runs from x0 to x1, y0 is the upper edge and y1 the
     * lower one, and timestamp is local midnight of the line's day in milliseconds.
     */
    data class Refreshment (var x0 : Int = 0, var y0: Int = 0, var x1 : Int = 0, var y1 : Int = 0, var timestamp : Long = 0, var actualizationYear : Int = 0, var zoomLevel : Int = 0)

    //number of handled update files and of tiles
    private var updatesDone = 0
    /**
     * totalTiles counts every tile file found, downloaded counts tiles that were already current
     * plus successful re-downloads, and failed counts re-downloads that failed.
     */
    private var totalTiles = 0
    private var downloaded = 0
    private var failed = 0

    private val refreshments = mutableListOf<Refreshment>()
    /**
     * Returns a new list with only the areas whose zoomLevel equals zl.
     */
    private fun refreshmentsForZoomLevel(zl : Int) : MutableList<Refreshment> {
        return refreshments.filter { it.zoomLevel == zl }.toMutableList()
    }


    /**
     * Reads updates/<layerName>.csv for each zoom level; a layer with no file on disk adds no
     * areas.
     */
    private fun loadRefreshments() {
        // Cleared first so that a repeated run does not add the same areas twice.
        refreshments.clear()

        for (zoom in mapView.zoomRange) {
            val layer = mapView.levels[zoom.toString()]!!
            val updatePath = "$basePath/updates/${layer.layerName}.csv"
            val file = File(updatePath)

            if (file.exists()) {

                var fis: FileInputStream? = null
                var reader: BufferedReader? = null

                try {
                    fis = FileInputStream(updatePath)
                    reader = BufferedReader(InputStreamReader(fis))

                    var line: String? = reader.readLine()
                    while (line != null) {
                        // Skips lines that start with X, such as a column header, and lines
                        // shorter than two characters.
                        if (!(line.startsWith("X") || line.length < 2)) {
                            val tokens = line.split(",".toRegex())
                            // X0,Y0,X1,Y1,Day,Month,Year[,actualization year]
                            if(tokens.size < 7) {
                                // Invalid line ...
                                Log.v("smma", "MapUpdate ignoring invalid line:$line")
                                line = reader.readLine()
                                continue
                            }

                            logWarning { "Line: $line" }

                            // A number error is caught for each line, so a bad line is logged and
                            // dropped while parsing goes on.
                            try {
                            val ref = Refreshment()
                            ref.x0 = tokens[0].toInt()
                            ref.y0 = tokens[1].toInt()
                            ref.x1 = tokens[2].toInt()
                            ref.y1 = tokens[3].toInt()
                            val day = tokens[4].toInt()
                            // GregorianCalendar counts months from zero, so a month token of 3
                            // becomes 2.
                            val month = tokens[5].toInt() - 1
                            val year = tokens[6].toInt()
                            ref.timestamp = GregorianCalendar(year,month,day).timeInMillis
                            logWarning { "Timestamp: ${formatTimestamp(ref.timestamp)}"}
                            // The eighth token is read only when there are exactly eight; with
                            // more tokens it is ignored.
                            if(tokens.size == 8) ref.actualizationYear = tokens[7].toInt() // optional
                            ref.zoomLevel = zoom
                            refreshments.add(ref)
                            } catch (ex: NumberFormatException) {
                                Log.e("Db", "Number format error in line $line: $ex")
                            }
                        }
                        line = reader.readLine()
                    }
                } catch (ex: FileNotFoundException) {
                    Log.e("Db", "File not found: $ex")
                } catch (ex: IOException) {
                    Log.e("Db", "I/O error: $ex")
                } catch (ex: NumberFormatException) {
                    Log.e("Db", "Number format error: $ex")
                } finally {
                    try {
                        if (reader != null) reader.close()
                        if (fis != null) fis.close()
                    } catch (ex: IOException) {
                        Log.d("Db", "failed to close: $ex")
                    }
                }
            }
        }

        logWarning { "Aktualisierungsbereiche: Added ${refreshments.size} Refreshments"}

        // Parsing runs on the calling thread, and only the directory scan moves to the IO scope.
        scope.launch {
            queueOutdatedTiles()
        }
    }

    private val scope = CoroutineScope(Job() + Dispatchers.IO)

    private fun formatTimestamp(timestamp : Long) : String {
        return try {
            // Formats in the default locale and time zone and is used only for log output.
            val sdf = SimpleDateFormat("dd.MM.yyyy - HH:mm")
            sdf.format(Date(timestamp))
        } catch (e : Exception) {
            e.toString()
        }
    }

    /**
     * percent counts only successful tiles, so failures pull it down: 45 downloaded and 5 failed
     * of 180 shows "50 / 180 (25%)". When totalTiles is zero, percent is NaN and toInt gives 0.
     */
    private fun reportProgress(done : Boolean) {
        val percent = round(downloaded.toDouble() / totalTiles * 100)
        // The finish message appears only when done is true and every tile has been counted,
        // otherwise the count text is refreshed.
        if (!done || downloaded + failed != totalTiles) {
            val text = "${downloaded + failed} / $totalTiles (${percent.toInt()}%)"
            mapView.messageBar.setMessageText("mapUpdate", text)
        } else {
            mapView.messageBar.showMessage(
                "mapUpdate",
                50,
                mapView.context.getString(R.string.map_update_finished))
            mapView.messageBar.setMessageExpiry("mapUpdate", 4000)
            logWarning { "Downloaded: $downloaded ; Failed: $failed" }
        }
    }


    //list all tiles in all layers and compare to aktualisierungsbereich
    private fun queueOutdatedTiles() {
        // Resets the counters, which the download callbacks then keep updating while queued tiles
        // complete.
        totalTiles = 0
        downloaded = 0
        failed = 0

        for (zoom in mapView.zoomRange) {

            val layer = mapView.levels[zoom.toString()]!!
            val refreshments = refreshmentsForZoomLevel(zoom)

            if (refreshments.isNotEmpty()) {
                logError { "$zoom: ${refreshments.size}"}

                // lastStamp is used only for the log line below.
                val lastStamp = refreshments.maxBy { it.timestamp }.let {
                    it.timestamp
                }
                logError { "Latest Timestamp of refreshments for Zoomlevel: ${formatTimestamp(lastStamp)}"}


                // Tiles are stored as <mapDir>/<layerName>/<tilematrix>/<column>/<row>.<format>.
                val layerDir = File("${AppStorage.getMapDir(mapView.activity).absolutePath}/${layer.layerName}/${layer.tilematrix}")

                if (layerDir.exists() && layerDir.isDirectory) {
                    logWarning { "Directory ${layer.layerName} last modified: ${formatTimestamp(layerDir.lastModified())}"}

                    // go column by column
                    layerDir.list()?.forEach { col ->
                        val dir = File("${layerDir.absolutePath}/$col")
                        if (dir.isDirectory) {
                            dir.list()?.forEach { file ->
                                totalTiles++

                                val row = file.replace("."+layer.format,"")

                                // calculate x,y coordinates from tile xy
                                val x = layer.x0.toInt() + (col.toInt() * layer.tileMeters.toInt())
                                // Gives the tile's corner in map units. x grows with the column
                                // and y falls with the row, so x0=1000, tileMeters=256 and column
                                // 3 give x=1768.
                                val y = layer.y0.toInt() - (row.toInt() * layer.tileMeters.toInt())

                                // check if refreshments apply to current tile
                                var isPresent = false
                                // A tile matches an area when its corner lies inside the
                                // rectangle. Once a tile is enqueued, isPresent stops later areas
                                // from enqueuing it again.
                                refreshments.forEach {

                                    // check if coordinates are present
                                    if(!isPresent && x in it.x0..it.x1 && y <= it.y0 && y >= it.y1) {
                                        // if present check if update made after download date of tile
                                        val tilePath = "${dir.absolutePath}/$file"
                                        val lastModified = File(tilePath).lastModified()
                                        // Only tiles whose file was last modified before the
                                        // area's date are fetched again.
                                        if(lastModified < it.timestamp) {
                                            val tm  = mapView.tileHandler.tileUrl(
                                                col.toInt(),
                                                row.toInt(),
                                                layer.tilematrix,
                                                x,
                                                y,
                                                layer.layerName,
                                                layer.format,
                                                layer.time
                                            )
                                            // The fourth argument is true when the map projection
                                            // is LGL or BEV.
                                            val download = Download(
                                                tm,
                                                tilePath,
                                                this,
                                                (mapView.projection == MapView.Projection.LGL || mapView.projection == MapView.Projection.BEV)
                                            )
                                            logWarning { "Updating tile: $download"}
                                            DownloadManager.enqueue(download)
                                            isPresent = true
                                        }
                                    }
                                }

                                // no update done for this tile
                                if(!isPresent) {
                                    // A tile that needs no update counts as downloaded at once, so
                                    // the count reaches totalTiles when the last enqueued download
                                    // reports back.
                                    downloaded++
                                }
                                reportProgress(false)
                            }
                        }
                    }
                }
            }
        }
        // If downloads are still pending, this call only shows the counts, and the finish message
        // then comes from the callback of the last tile.
        reportProgress(true)
    }



    /**
     * Starts an update run, and the rest follows from the download callbacks.
     */
    fun downloadUpdateFiles() {
        val levels = mapView.levels
        val zooms = mapView.zoomRange
        // Reset so that the completion check in the callbacks counts this run only.
        updatesDone = 0

        //Download the update file for every layer. When finished, trigger the update procedure.
        val updateBasePath = "${basePath}/updates/"
        File(updateBasePath).mkdirs()

        for (zoom in zooms) {
            val layer = levels[zoom.toString()]!!
            // we download the update file
            val source = layer.updateURL!!
            val to = "${updateBasePath + layer.layerName}.csv"
            val dl = Download(source, to, this)
            DownloadManager.enqueue(dl)
        }
    }

    override fun onDownloadFailed(download : Download) {
        // Update CSVs are saved under basePath/updates, so this path check tells them apart from
        // tile downloads.
        if (download.path.contains("updates")) {
            updatesDone++
            logWarning { "Downloaded Aktualisierungsbereich failed or not existing: ${download.url} - $updatesDone/${mapView.zoomRange.size}" }

            // A failed CSV still counts toward completion so that parsing is not blocked, and the
            // missing file is then skipped by loadRefreshments.
            if (updatesDone == mapView.zoomRange.size) {
                logError { "Finished downloading Aktualisierungsbereiche" }
                loadRefreshments()
            }
        } else {
            // With done set to true, the finish message appears once downloaded plus failed equals
            // totalTiles.
            failed++
            reportProgress(true)
        }
    }

    override fun onDownloadFinished(download : Download) {
        if (download.path.contains("updates")) {
            updatesDone++
            logWarning { "Downloaded Aktualisierungsbereich: ${download.url} - $updatesDone/${mapView.zoomRange.size}" }

            if (updatesDone == mapView.zoomRange.size) {
                logError { "Finished downloading Aktualisierungsbereiche" }
                loadRefreshments()
            }
        } else {
            // Counts a refreshed tile and checks whether the whole run has finished.
            downloaded++
            reportProgress(true)
        }
    }

    /**
     * Byte progress is not shown, and only counts per tile are reported.
     */
    override fun onDownloadProgress(bytesRead : Long?, totalBytes : Long, url : String) {

    }

}
