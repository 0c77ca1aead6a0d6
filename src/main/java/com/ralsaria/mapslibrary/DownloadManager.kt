package com.ralsaria.mapslibrary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import java.io.File
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.URL
import java.net.UnknownHostException
import java.util.Collections
import java.util.NoSuchElementException
import java.util.concurrent.ConcurrentLinkedDeque

import javax.net.ssl.HttpsURLConnection

import kotlin.coroutines.CoroutineContext

// Singleton for all downloads
object DownloadManager : CoroutineScope {

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext
    private val scope = CoroutineScope(Dispatchers.IO)

    private const val BUFFER_SIZE = 8192
    private const val MAX_PARALLEL_DOWNLOADS = 5

    data class Download(
        val url: String,
        val path: String,
        val downloadFinishedListener: DownloadListener,
        val encrypted: Boolean = false,
        var mustBeCounted: Boolean = false,
        // Flag to indicate it is a tile download
        val isTile: Boolean = false,
        var requestResponse: String = ""
    )

    interface DownloadListener {
        fun onDownloadFinished(download: Download)
        fun onDownloadFailed(download: Download)
        fun onDownloadProgress(totalFileSize: Long?, downloadedSize: Long, url: String)
    }

    // Network types
    enum class NetworkType {
        NONE,
        MOBILE_DATA,
        WIFI,
        VPN
    }

    private var started = false
    private var activeCount = 0
    private var failedCount = 0
    private var scopeJob: Job? = null
    lateinit var mapView: MapView
    private var disabled = false
    private var lastMessageTime = 0L
    private var preferences: SharedPreferences? = null
    private var schedulerCalls = 0

    private val pending = ConcurrentLinkedDeque<Download>()
    private val running = ConcurrentLinkedDeque<Download>()
    private val mapUrls = ConcurrentLinkedDeque<String>()

    // Cancelled Download URLs
    val cancelledUrls: MutableList<String> = Collections.synchronizedList(mutableListOf())

    // Main entry point to other classes of this object
    fun enqueue(download: Download, push: Boolean = false): Boolean {
        // Returns true when nothing was queued (disabled or already queued) and false when the
        // download was added.
        if (disabled) return true

        // Do not queue twice
        // A download counts as queued if it is pending, running or a failed map download
        if (isQueued(download)) return true

        // Add to the end of the queue or at the first position
        if (push) {
            pending.addFirst(download)
        } else {
            pending.addLast(download)
        }
        // The first enqueue starts scheduling inside a coroutine on the scope. Later calls
        // schedule directly on the caller's thread.
        if (!started) {
            started = true
            // Start the scope and launch a coroutine
            scopeJob = launch {
                try {
                    startNextDownloads()
                } catch (e: Throwable) {
                    logError { "Exception in Corountine: ${e.message}" }
                }
            }
        } else {
            startNextDownloads()
        }
        return false
    }

    /**
     * Removes all pending tile downloads
     */
    fun removeFlaggedDownloads() {
        try {
            // Only pending tile downloads are removed. Running ones continue to completion.
            pending.removeIf { it.isTile }
        } catch (e: Exception) {
        }
    }

    /**
     * Get the network type from the Context
     */
    fun getNetworkType(context: Context): NetworkType {
        var networkType = NetworkType.NONE
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        connectivityManager?.let { cm ->
            val network = cm.activeNetwork
            val networkCapabilities = cm.getNetworkCapabilities(network)
            networkCapabilities?.let { nc ->
                when {
                    // Order decides the result. A network with several transports reports WIFI
                    // first, then MOBILE_DATA. VPN is reported only when neither is present.
                    nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                        networkType = NetworkType.WIFI

                    nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                        networkType = NetworkType.MOBILE_DATA

                    nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ->
                        networkType = NetworkType.VPN

                    else ->
                        networkType = NetworkType.NONE
                }
            }
        }
        return networkType
    }

    /**
     * Checks if this download is pending or running, or if its URL failed as a map download
     */
    fun isQueued(download: Download): Boolean {
        // contains uses data class equality. Two Downloads count as the same only if every field
        // matches, including listener and requestResponse.
        if (pending.contains(download)) return true
        if (running.contains(download)) return true
        if (mapUrls.contains(download.url)) return true
        return false
    }

    fun isNetworkAllowed(showMessages: Boolean = false): Boolean {
        // Network status
        val context = mapView.context ?: return true
        val networkType = getNetworkType(context)
        if (networkType == NetworkType.NONE) {
            val now = System.currentTimeMillis()
            // lastMessageTime is shared by both messages, so at most one appears per 5000 ms. The
            // no-internet message also waits until the map buffer is ready.
            if (showMessages && now > lastMessageTime + 5000 && mapView.mapBufferIsReady()) {
                mapView.messageBar.showMessage(
                    "noInternet",
                    990,
                    context.getString(AppStrings.noInternet)
                )
                mapView.messageBar.setMessageExpiry("noInternet", 3000)
                lastMessageTime = now
            }
            return false
        }

        // WiFi setting
        if (preferences == null) {
            preferences =
                context.getSharedPreferences(
                    context.packageName + "_preferences", Context.MODE_PRIVATE
                )
        }

        val wifiKey = context.getString(AppStrings.wifiOnlyKey)
        // The preference is stored as a string. Only "1" means WiFi-only, and a missing key reads
        // as "0".
        val wifiNeeded = preferences!!.getString(wifiKey, "0") == "1"
        if (wifiNeeded) {
            // A VPN counts as allowed under the WiFi-only setting.
            if (networkType != NetworkType.WIFI && networkType != NetworkType.VPN) {
                val now = System.currentTimeMillis()
                if (showMessages && now > lastMessageTime + 5000) {
                    mapView.messageBar.showMessage(
                        "noWifi",
                        950,
                        context.getString(AppStrings.noWifi)
                    )
                    mapView.messageBar.setMessageExpiry("noWifi", 3000)
                    lastMessageTime = now
                }
                return false
            }
        }
        return true
    }

    // Posts the request body as JSON and stores the answer in the download
    private suspend fun sendRequest(download: Download) {
        val url = download.url
        var connection: HttpURLConnection? = null
        try {
            val requestURL = URL(url)
            with(requestURL.openConnection() as HttpURLConnection) {
                connection = this
                requestMethod = "POST"  // optional default is GET
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                doInput = true
                doOutput = true
                OutputStreamWriter(getOutputStream()).use { outputStreamWriter ->
                    outputStreamWriter.write(download.requestResponse)
                    outputStreamWriter.flush()
                }

                val responseCode: Int = getResponseCode()
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    try {
                        val reader = getInputStream().bufferedReader()
                        // requestResponse changes from request body to response body. Enqueueing
                        // the same object again would post the response.
                        download.requestResponse = reader.use { it.readText() } // defaults to UTF-8
                        completeDownload(download)
                    } catch (e: SocketException) {
                        this@DownloadManager.logError { "File download failed with socket exception: $e" }
                        failDownload(download)
                    }
                } else {
                    this@DownloadManager.logError { "HTTPURLCONNECTION_ERROR: $responseCode" }
                    errorStream?.close()
                    failDownload(download)
                }
            }
        } catch (e: UnknownHostException) {
            // This catch frees the slot without any listener callback.
            logError { "Unknown host in 'putString': ${download}.url" }
            running.remove(download)
            synchronized(this) { activeCount-- }
            startNextDownloads()
        } catch (e: IOException) {
            logError { "IO exception in 'putString': ${e.message ?: "?"} for ${download.url}" }
            running.remove(download)
            synchronized(this) { activeCount-- }
            startNextDownloads()
        } finally {
            connection?.disconnect()
        }
    }

    // Downloads a file to a temp file, which is renamed when the download is complete
    private suspend fun downloadFile(download: Download) {
        if (!started) {
            logError { "Is cancelled, do nothing" }
            return
        }

        // A non-empty requestResponse selects the JSON POST path instead of a binary download.
        if (download.requestResponse != "") {
            sendRequest(download)
            return // Stop function here
        }

        // Binary download
        val url = URL(download.url)
        val connection = url.openConnection() as HttpsURLConnection
        var responseCode: Int

        // For image URLs this asks the server for uncompressed bytes.
        if (download.url.endsWith(".png") || download.url.endsWith(".jpeg")) {
            connection.setRequestProperty("Accept-Encoding", "identity")
        }

        try {
            try {
                connection.connect()
                responseCode = connection.responseCode
            } catch (e: UnknownHostException) {
                // Connection errors free the slot directly. No listener callback is made,
                // failedCount is not raised and the URL is not remembered, so it can be enqueued
                // again.
                logError { "**** Got unknown host for ${download.url}" }
                connection.disconnect()
                running.remove(download)
                synchronized(this) { activeCount-- }
                // Start next download:
                // If one is pending it will be started
                startNextDownloads()
                return
            } catch (e: IOException) {
                logError { "**** Got IO Exception ${e.message ?: "?"} for ${download.url}" }
                connection.disconnect()
                running.remove(download)
                synchronized(this) { activeCount-- }
                // Start next download:
                // If one is pending it will be started
                startNextDownloads()
                return
            } catch (e: Exception) {
                logError { "**** Got Exception $e ${e.message ?: "?"} for ${download.url}" }
                connection.disconnect()
                running.remove(download)
                synchronized(this) { activeCount-- }
                // Start next download:
                // If one is pending it will be started
                startNextDownloads()
                return
            }

            // A non-200 answer counts as a failure. The finally block still disconnects.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                logWarning { "Response Code: $responseCode" }
                failDownload(download)
                return
            }

            // Data goes to "<path>.temp" and is renamed on success, so download.path never holds a
            // partial file. For example, "tiles/1.png" is written as "tiles/1.png.temp".
            val tmpPath = download.path + ".temp"
            File(tmpPath).parentFile?.mkdirs()
            val tmpFile = File(tmpPath)
            // Delete the temp file if it exists
            if (tmpFile.exists()) {
                tmpFile.delete()
            }
            // Delete the file if exists (renaming fails otherwise)
            val myFile = File(download.path)
            if (myFile.exists()) {
                myFile.delete()
            }

            // Used for the download progress; null if the server did not report the length
            val contentLength: Long? = connection.headerFields["content-length"]?.get(0)?.toLong()

            // This is the binary file
            // Download the file blockwise
            // The file is saved under the temp path; if successful renamed
            // to the final path
            tmpFile.outputStream().use { fileOut ->
                var cancelled = false
                var downloadedSize = 0L
                when {
                    !download.encrypted -> {

                        // Read/write buffers 8 kB at a time, from input stream to output stream
                        val array = ByteArray(BUFFER_SIZE)
                        // Progress is reported after every chunk of up to 8192 bytes. The total is
                        // null when the server sent no content-length header.
                        var nextBite = connection.inputStream.read(array)
                        while (nextBite >= 0) {

                            fileOut.write(array, 0, nextBite)
                            downloadedSize += nextBite

                            download.downloadFinishedListener.onDownloadProgress(
                                contentLength,
                                downloadedSize,
                                download.url
                            )
                            // Read next bite
                            nextBite = connection.inputStream.read(array)

                            // Check if we cancelled this URL, - stop the download
                            if (cancelledUrls.contains(download.url)) {
                                // The check runs after the next read, so one more chunk may be
                                // fetched. The URL is removed from cancelledUrls below, so a later
                                // download of it is not cancelled.
                                cancelled = true
                                break
                            }
                        }
                        // if cancelled
                        if (cancelled) {
                            connection.disconnect()
                            cancelledUrls.remove(download.url)
                            failDownload(download)
                            tmpFile.delete() // Remove temp file (if it exists)
                            return
                        } else {
                            completeDownload(download)
                        }
                    }
                    else -> {
                        // Decrypt the incoming file
                        // The file needs to be read completely - and
                        // then decrypted and saved to fileOut

                        val dataAsArray = connection.inputStream.readBytes()
                        // The whole body is read into memory. The bytes are written in reverse
                        // order, then indices 1 to 3 are overwritten. For example, [a,b,c,d,e]
                        // becomes [e,P,N,G,a]. A body shorter than 4 bytes throws
                        // IndexOutOfBoundsException, and the outer catch turns that into
                        // failDownload.
                        val size = dataAsArray.size
                        val newDataAsArray = ByteArray(size)

                        for (i in dataAsArray.indices) {
                            newDataAsArray[i] = dataAsArray[size - i - 1]
                        }
                        newDataAsArray[1] = 80 // 'P'
                        newDataAsArray[2] = 78 // 'N'
                        newDataAsArray[3] = 71 // 'G'

                        fileOut.write(newDataAsArray)
                        completeDownload(download)
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception after the connect phase, including file I/O errors, ends here and
            // releases the slot through failDownload.
            logError { "Exception while downloading ${download.path}: ${e.message}" }
            e.printStackTrace()
            failDownload(download)
        } finally {
            connection.disconnect()
        }
    }

    private suspend fun completeDownload(download: Download) {
        // Rename file from temp to actual file
        try {
            val tmpFile = File(download.path + ".temp")
            tmpFile.renameTo(File(download.path))
        } catch (e: Exception) {
            logError { "Exception in finished successfully, can not rename ${download.path}" }
        }

        // Start next download
        running.remove(download)
        // Pairs with activeCount++ in startNextDownloads. A download must reach only one of
        // completeDownload or failDownload, or the count drops twice.
        synchronized(this) { activeCount-- } // counted!
        startNextDownloads()
        // The listener is called only after the slot is freed and the next download started.
        withContext(Dispatchers.Main) {
            download.downloadFinishedListener.onDownloadFinished(download)
        }
    }

    private suspend fun failDownload(download: Download) {
        // Remember the URL of a failed map download so it is not queued again
        if (download.path.contains("map")) {
            // Once a download whose path contains "map" fails, its URL stays here, and isQueued
            // reports it as queued. enqueue then refuses it for the rest of the object's life.
            mapUrls.add(download.url)
        }
        failedCount++
        logDebug { "Finished with error: ${download.url} NumberOfFailedDownloads: $failedCount" }

        // Start next download:
        // If one is pending it will be started
        running.remove(download)
        synchronized(this) { activeCount-- } // counted!
        startNextDownloads()
        withContext(Dispatchers.Main) {
            download.downloadFinishedListener.onDownloadFailed(download)
        }
    }

    @Synchronized
    private fun startNextDownloads() {
        if (!started) return
        schedulerCalls++

        if (pending.isNotEmpty() && (activeCount < MAX_PARALLEL_DOWNLOADS)) {
            // run task immediately after previous task has finished
            //Try in case of problems with threading
            try {
                // Order matters here. The head moves from pending to running and activeCount rises
                // before the coroutine launches, so the recursive call below sees the new count.
                // The recursion stops after five active downloads or an empty queue. If another
                // thread empties pending after the isNotEmpty check, pending.first throws
                // NoSuchElementException, which is caught below.
                val firstPendingDownload: Download = pending.first
                running.add(firstPendingDownload)
                pending.remove(firstPendingDownload)
                activeCount++ // counted!
                this@DownloadManager.launch {
                    // Each started download must leave through exactly one slot release:
                    // completeDownload, failDownload, or one of the direct
                    // running.remove/activeCount-- paths. Otherwise activeCount stays raised and a
                    // parallel slot is lost.
                    downloadFile(firstPendingDownload)
                }
                // If there are others
                startNextDownloads()
            } catch (e: NoSuchElementException) {
                logError { "No such element exception - watch if happens often" }
            }
        }
    }
}
