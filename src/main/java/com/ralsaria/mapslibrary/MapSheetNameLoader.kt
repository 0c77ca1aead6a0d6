/*
 * Builds a table of map sheets, each with a name, a box in projected map coordinates and a scale,
 * and tells which sheet covers a point. init must run first. A fileName starting with "ch_" loads
 * two bundled comma-separated assets at once; any other fileName is downloaded from the map server
 * and parsed as a semicolon-separated file when the download finishes, or read from an existing
 * local copy when it fails. The rows live in parallel arrays that share one index, and loaded
 * makes getNameAt return "" until a parse has run.
 */
package com.ralsaria.mapslibrary

import android.graphics.PointF
import app.weather.AssetController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

open class MapSheetNameLoader: DownloadManager.DownloadListener
{
    private lateinit var mapView: MapView
    private var loaded = false
    private var sheetCount = 0
    private lateinit var mapName: Array<String?>
    private lateinit var xnw: IntArray
    private lateinit var ynw: IntArray
    private lateinit var xse: IntArray
    private lateinit var yse: IntArray
    private lateinit var year: Array<String?>
    // Rows read by loadLocalSheetNames keep scale 0, which getNameAt accepts at any level.
    lateinit var scale: IntArray

    var fileName = "bev_sheet_name_encoding.csv"
    private var downloadUrl = ""
    private var localPath = AppStorage.internalPath+"/"+fileName

    private val scope = CoroutineScope(Job()+ Dispatchers.Default)

    private fun loadAssetSheetNames() {
        // Load 25000 Sheet Names
        var input: InputStream = AssetController.getInstance(mapView.context).openAsset("sheets/sheet_name_encoding25000.csv");
        // The 25000 file resets the arrays and the 50000 file is appended after it, so this order
        // is required.
        parseSheetNames(input, 25000, true);

        // Load 50000 Sheet Names
        input = AssetController.getInstance(mapView.context).openAsset("sheets/sheet_name_encoding50000.csv");
        parseSheetNames(input, 50000, false);
    }

    private fun parseSheetNames(stream: InputStream, scaleValue: Int, reset: Boolean) {
        try {
            BufferedReader(InputStreamReader(stream)).use { br ->
                val names = mutableListOf<String>()
                for (line in br.readLines()) {
                    names.add(line)
                }

                lateinit var split: List<String>
                // When appending, new rows start at the current length. For example, with 300 rows
                // at 25000 and a second file of 100 lines, index is 300, the arrays grow to 400,
                // and rows 300 to 399 get scale 50000.
                var index = if (reset) 0 else mapName.size
                sheetCount = names.size;

                // Either start new arrays or grow the existing ones by the new sheet count
                if (reset)
                {
                    mapName = Array(sheetCount) { "" }
                    xnw = IntArray(sheetCount)
                    ynw = IntArray(sheetCount)
                    xse = IntArray(sheetCount)
                    yse = IntArray(sheetCount)
                    year = Array(sheetCount) { "" }
                    scale = IntArray(sheetCount)
                }
                else
                {
                    mapName = mapName.copyOf(mapName.size + sheetCount)
                    xnw = xnw.copyOf(xnw.size + sheetCount)
                    ynw = ynw.copyOf(ynw.size + sheetCount)
                    xse = xse.copyOf(xse.size + sheetCount)
                    yse = yse.copyOf(yse.size + sheetCount)
                    year = year.copyOf(year.size + sheetCount)
                    scale = scale.copyOf(scale.size + sheetCount)
                }

                for (i in index until index + sheetCount)
                {
                    split = names[i - index].split(",");
                    // A row `a,"b",…` gives the name `b (a)`. A row with fewer than two columns
                    // throws, and the catch below logs it and stops the loop.
                    mapName[i] = split[1].replace("\"","") + " (" + split[0] + ")"
                    // Single quotes are removed and the value is truncated through Float, so
                    // '123.9' becomes 123. A missing or empty column leaves 0.
                    if (split.size > 2 && split[2].isNotEmpty()) xnw[i] = split[2].replace("'","").toFloat().toInt()
                    if (split.size > 3 && split[3].isNotEmpty()) ynw[i] = split[3].replace("'","").toFloat().toInt()
                    if (split.size > 4 && split[4].isNotEmpty()) xse[i] = split[4].replace("'","").toFloat().toInt()
                    if (split.size > 5 && split[5].isNotEmpty()) yse[i] = split[5].replace("'","").toFloat().toInt()
                    scale[i] = scaleValue
                }

            }

        } catch (exception: Exception) {
            logError(this) {"Exception while parsing Sheet Names: ${exception.message}"}
            exception.printStackTrace()
        }

    }

    fun getNameAt(pos : PointF) : String {
        if (!loaded) return ""

        // The point is projected, and the boxes are checked in array order; the first match is
        // returned. Boxes are half-open, and ynw is the upper y edge. With xnw 100, xse 200, yse
        // 400 and ynw 500, the point (150, 450) matches but (200, 450) does not.
        val mPos = GeoUtils.projectLonLat(pos, mapView.projection)
        for (i in mapName.indices)
        {
            if (mPos.x >= xnw[i] && mPos.x < xse[i] && mPos.y < ynw[i] && mPos.y >= yse[i] &&
                (scale[i] == 0 || scale[i] == mapView.level.mapScale)) return mapName[i]!!
        }

        return ""
    }

    fun init(view: MapView)
    {
        mapView = view

        // A "ch_" name never downloads. Otherwise, when the network is not allowed, nothing is
        // queued and loaded stays false.
        if (fileName.startsWith("ch_")) {
            loadAssetSheetNames()
            loaded = true
        } else {
            downloadUrl = view.mapServer + fileName
            localPath = AppStorage.internalPath + "/" + fileName
            File(localPath).parentFile?.mkdirs()
            if (DownloadManager.isNetworkAllowed()) {
                DownloadManager.enqueue(
                    DownloadManager.Download(
                        downloadUrl,
                        localPath,
                        this
                    )
                )
            }
        }
    }

    open fun loadLocalSheetNames(){
        // The file is opened outside the try, so a missing file throws to the caller instead of
        // being logged.
        val stream = FileInputStream(File(localPath))
        val reader = BufferedReader(InputStreamReader(stream))
        val names = mutableListOf<String>()
        try {
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                names.add(line!!)
            }

            sheetCount =
                names.size;
            mapName = Array(sheetCount){""}
            xnw = IntArray(sheetCount)
            ynw = IntArray(sheetCount)
            xse = IntArray(sheetCount)
            yse = IntArray(sheetCount)
            year = Array(sheetCount){""}
            scale = IntArray(sheetCount)

            for (i in names.indices) {
                val split = names[i].split(";")
                // Columns 0 to 3 form the name, with quotes removed from column 0. Columns 5, 6, 7
                // and 8 give xnw, xse, yse and ynw.
                mapName[i] = "${split[1]} ${split[0].replace("\"", "") } (${split[2]}) ${split[3]}"
                if (split.size > 5 && split[5].isNotEmpty()) xnw[i] = split[5].replace("'", "").toFloat().toInt()
                if (split.size > 8 && split[8].isNotEmpty()) ynw[i] = split[8].replace("'", "").toFloat().toInt()
                if (split.size > 6 && split[6].isNotEmpty()) xse[i] = split[6].replace("'", "").toFloat().toInt()
                if (split.size > 7 && split[7].isNotEmpty()) yse[i] = split[7].replace("'", "").toFloat().toInt()
            }
        } catch (exception: Exception){
                logError(this) {"Exception while parsing Sheet Names: ${exception.message}"}
                exception.printStackTrace()
        } finally {
            try {
                reader.close()
                stream.close()
            } catch (exception: IOException) {
                logError(this) {"Exception while parsing Sheet Names: ${exception.message}"}
            }
        }
    }

    override fun onDownloadFailed(download: DownloadManager.Download) {
        logWarning(this) {"Sheets Download failed, use local one if exists"}
        // Uses a copy already at localPath. If there is none, loaded stays false.
        if (File(localPath).exists()) {
            loadLocalSheetNames()
            loaded = true
        }
    }

    override fun onDownloadFinished(download: DownloadManager.Download) {
        loadLocalSheetNames()
        // loaded is set even if parsing logged an exception, so getNameAt then searches whichever
        // rows were filled.
        loaded = true
    }

    override fun onDownloadProgress(total: Long?, downloaded: Long, url: String) {
    }

}
