/*
 * Looks up terrain heights from SRTM .hgt tiles kept under the app's storage root, one 3601×3601
 * grid of big-endian 16-bit samples per 1°×1° cell. getElevation maps a longitude/latitude point
 * to a byte offset in its tile. It reads the sample from a whole-file LruCache when cacheEnabled
 * is set, or straight from disk otherwise. A missing tile is queued for download through
 * DownloadManager, and the call returns -1001 in the meantime. When a download finishes, or the
 * file is already present, readyCallback runs on the main thread so callers can query again.
 */
package com.ralsaria.mapslibrary

import android.graphics.PointF
import android.util.Log
import android.util.LruCache
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.math.floor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object SrtmElevation : DownloadManager.DownloadListener {
    // config
    private var cacheEnabled = false
    /**
     * Per-sample map from altitudeCacheKey to height; it is filled only on the tile-cache hit
     * path.
     */
    private var useAltitudeCache = false
    /**
     * Posted to Dispatchers.Main once a requested tile is on disk, so callers can redo lookups
     * that returned -1001.
     */
    public var readyCallback: (() -> Unit)? = null
    // the SRTM tile server's base URL; a setting, so that a run can point it at another server
    private val baseUrl: String get() = DownloadManager.mapView.sharedPref.getString("srtmServer", "https://tiles.example/SRTM/")!!


    /**
     * Holds at most 4 whole tile files in memory, keyed by tileKey; used only while cacheEnabled
     * is true.
     */
    private val tileCache = LruCache<Int, ByteArray>(4)
    // File objects per tile key
    private var tileFiles = HashMap<Int, File>()
    private val scope = CoroutineScope(Job() + Dispatchers.Default)
    private val altitudeCache = HashMap<Long, Int>()
    /**
     * Tile file names (not full URLs) with a download in flight; the download callbacks strip
     * baseUrl from the URL to find the entry to remove.
     */
    private val pendingDownloads = ArrayList<String>()

    private fun requestTile(url: String){
        if(pendingDownloads.contains(url)){
            // already downloading
            return
        }

        // Marked pending before the disk check, so every branch below removes the entry unless a
        // download is actually enqueued.
        pendingDownloads.add(url)
        // request download
        val path = AppStorage.getStorageRoot(null) + "/srtm/" + url
        val srtmFile = File(path)
        if (srtmFile.exists() && srtmFile.length() > 0) {
            // the file is already downloaded
            pendingDownloads.remove(url)
            if(readyCallback != null){
                scope.launch {
                    withContext(Dispatchers.Main) {
                        readyCallback?.invoke()
                    }
                }
            }
        } else {
            // With no network allowed the name is dropped from pendingDownloads, so a later lookup
            // can try again.
            if (DownloadManager.isNetworkAllowed()) {
                Log.d("SRTM", "Downloading SRTM tile: $url")
                DownloadManager.enqueue(
                    DownloadManager.Download(
                        baseUrl + url,
                        srtmFile.absolutePath,
                        this
                    )
                )
            } else {
                pendingDownloads.remove(url)
            }
        }
    }

    /**
     * Longitude must lie strictly inside (-180, 180) and latitude strictly inside (-60, 80); the
     * edges themselves count as out of range.
     */
    private fun isOutOfBounds(coor: PointF): Boolean {
        if (coor.x <= -180f || coor.x >= 180f) {
            return true
        }
        if (coor.y <= -60f || coor.y >= 80f) {
            return true
        }
        return false
    }

    /**
     * Opens the file for each sample and closes it through use; a short read or seek failure ends
     * up as null.
     */
    private fun readTwoBytes(file: File, offset: Int): ByteArray? {
        try {
            RandomAccessFile(file, "r").use { raf ->
                raf.seek(offset.toLong())
                val twoBytes = ByteArray(2)
                raf.readFully(twoBytes)
                return twoBytes
            }
        } catch (e: IOException) {
            Log.d("SRTM", "Error reading file: " + e)
        }
        return null
    }

    fun getElevation(coor: PointF): Float {
        try {

            if (isOutOfBounds(coor)) {
                return -1001f
            }

            var x: Float = coor.x.toFloat()
            var y: Float = coor.y.toFloat()

            // Reduces the point to its fraction within the cell, with row 0 at the north edge;
            // e.g. x=10.25 gives 0.25, x=-0.25 gives 0.75, y=45.5 gives 0.5.
            x = if (x >= 0) {
                x - floor(x)
            } else {
                1 - (-x - floor(-x))
            }
            // SRTM data is oriented N to S, latitude is S to N
            y = if (y >= 0) {
                1 - (y - floor(y))
            } else {
                -y - floor(-y)
            }

            x *= 3600 // samples per degree
            y *= 3600  // samples per degree

            // Rounds to the nearest sample, 3601 samples per row and 2 bytes each; for (10.25,
            // 45.5): (1800*3601 + 900)*2 = 12965400.
            val pos = ((y + 0.5).toInt() * 3601 + (x + 0.5).toInt()) * 2
            if (pos < 0 || pos >= 3601 * 3601 * 2) {
                Log.e("SRTM", "**** SRTM pos outside range!")
                return -1001f
            }

            // cache
            // 999999999 is "null", used to distinguish error case from cache miss
            val tileKey = (((if (coor.y >= 0) coor.y.toInt() else (coor.y - 1).toInt()) + 180) * 1000 + ((if (coor.x >= 0) coor.x.toInt() else (coor.x - 1).toInt()) + 360))
            // Longitude and latitude in arc-seconds, truncated toward zero and packed into one
            // Long.
            val altitudeCacheKey: Long =
                (coor.x * 3600).toInt().toLong() * 1000000 + (coor.y * 3600).toLong()
            if (useAltitudeCache) {
                val cached = try {
                    // A miss makes !! throw, which turns the lookup into the 999999999 marker.
                    altitudeCache[altitudeCacheKey]!!
                } catch (e: Exception) {
                    999999999
                }
                if (cached != 999999999) {
                    return cached.toFloat()
                }
            }

            if (cacheEnabled) {
                val tmp = tileCache.get(tileKey)
                if (tmp != null) {
                    if (pos + 1 < tmp.size) {
                        // Combines the two bytes as a big-endian signed 16-bit value; 0x01,0x2C
                        // gives 300 and 0xFF,0xFF gives -1.
                        val high = tmp.get(pos).toInt() and 0xFF
                        val low = tmp.get(pos + 1).toInt() and 0xFF
                        val altitude =
                            ((high shl 8) + low).toShort() // Reverse the byte order in the word and turn into signed short (Java data type).
                        if (useAltitudeCache) {
                            if (altitudeCache.get(altitudeCacheKey) == null) {
                                altitudeCache.put(altitudeCacheKey, altitude.toInt())
                            }
                        }
                        return altitude.toFloat()
                    }
                }
            }

            // Builds the tile's File once per tileKey and reuses it; the entry stays even if the
            // file is missing or later deleted.
            var file = tileFiles[tileKey]
            if (file == null) {
                // lat
                var north = ""
                if (coor.y >= 0) {
                    // Names follow the SRTM corner convention; (10.25, 45.5) gives N45E010.hgt,
                    // while y=-0.5 becomes S01 via (0.5+1).toInt().
                    north = "N" + String.format("%02d", coor.y.toInt())
                } else {
                    north = "S" + String.format("%02d", (-coor.y + 1).toInt())
                }
                // lon
                var east = ""
                if (coor.x >= 0) {
                    east = "E" + String.format("%03d", coor.x.toInt())
                } else {
                    east = "W" + String.format("%03d", (-coor.x + 1).toInt())
                }
                val path =
                    AppStorage.getStorageRoot(null) + "/srtm/" + north + east + ".hgt"
                file = File(path)
                tileFiles[tileKey] = file
                Log.d("SRTM", "Cached File object for SRTM tile ${file.name}")
            }


            if (cacheEnabled) {
                if (file.exists()) {
                    try {
                        // Reads the whole tile into memory, then stores it in the LRU cache before
                        // checking whether pos fits.
                        val tmp = file.readBytes()
                        // put the file to cache!
                        tileCache.put(tileKey, tmp)
                        Log.d(
                            "SRTM",
                            "Loaded SRTM tile ${file.name} from file into cache using key $tileKey"
                        )
                        if (pos + 1 >= tmp.size) {
                            // reading beyond end of file
                            Log.e(
                                "SRTM",
                                "**** failed to read SRTM data from cache ${file.name} at pos " + pos
                            )
                            return -1001f
                        }
                        val high = tmp.get(pos).toInt() and 0xFF
                        val low = tmp.get(pos + 1).toInt() and 0xFF
                        val altitude =
                            ((high shl 8) + low).toShort() // Reverse the byte order in the word and turn into signed short (Java data type).
                        return altitude.toFloat()
                    } catch (ex: IOException) {
                        Log.d("SRTM", "failed to read from file-cache")
                        // failure
                        return -1000f
                    }
                } else {
                    // Queues the download and returns at once; readyCallback tells the caller when
                    // a retry can succeed.
                    requestTile(file.name)
                    return -1001f
                }
            } else {
                if (!file.exists()) {
                    requestTile(file.name)
                    return -1001f
                }
                val bytes = readTwoBytes(file, pos)

                if (bytes != null && bytes.size == 2) {
                    // toUByte gives the same 0..255 values as the masking used in the cached
                    // branch.
                    var high = bytes.get(0).toUByte().toInt()
                    var low = bytes.get(1).toUByte().toInt()
                    val altitude =
                        ((high shl 8) + low).toShort() // Reverse the byte order in the word and turn into signed short (Java data type).
                    return altitude.toFloat()
                } else {
                    Log.e("SRTM", "Failed to read 2 bytes from file!")
                    // failure
                    return -1000f
                }
            }
        } catch (ex: Exception) {
            // Any exception thrown along the way is logged here and ends in the -1001 return
            // below.
            logError { "Exception while retrieving altitude SRTM: " + ex.message }
        }

        return -1001f
    }

    /**
     * Wipes every downloaded tile by deleting and recreating the srtm directory.
     */
    fun recreateTileDir() {
        // we assume that the whole 'srtm' dir must be deleted!
        val dir = File(AppStorage.getStorageRoot(null) + "/srtm/")
        dir.deleteRecursively()
        dir.mkdir()
    }

    /**
     * Turning the tile cache off drops all cached tiles, and turning the altitude cache off clears
     * its stored heights.
     */
    fun configureCache(enabled: Boolean, enableAltitudeCache: Boolean = false) {
        cacheEnabled = enabled

        if (!enabled) {
            tileCache.evictAll()
        }

        if (enableAltitudeCache) {
            this.useAltitudeCache = true
        } else {
            this.useAltitudeCache = false
            this.altitudeCache.clear()
        }
    }

    override fun onDownloadFailed(download: DownloadManager.Download) {
        Log.d("SRTM", "**** SRTM download failed: " + download.url)
        // Removes the tile name so a later lookup can request it again.
        pendingDownloads.remove(download.url.replace(baseUrl, ""))
    }

    override fun onDownloadFinished(download: DownloadManager.Download) {
        pendingDownloads.remove(download.url.replace(baseUrl, ""))
        Log.d("SRTM", "Downloaded and saved SRTM tile " + download.url)
        val file = File(download.path)
        // 25934402 equals 3601*3601*2, the full grid size also used as the pos bound in
        // getElevation; shorter files are deleted, so the next lookup requests them again.
        if(file.length() < 25934402L){
            file.delete()
            Log.e("SRTM", "*** got invalid SRTM file of size " + file.length() + " for " + download.url)
        } else {
            if(readyCallback != null){
                scope.launch {
                    withContext(Dispatchers.Main) {
                        readyCallback?.invoke()
                    }
                }
            }
        }
    }

    /**
     * Progress reports are ignored; only finish and failure change state.
     */
    override fun onDownloadProgress(
        downloaded: Long?,
        total: Long,
        url: String
    ){
    }

}
