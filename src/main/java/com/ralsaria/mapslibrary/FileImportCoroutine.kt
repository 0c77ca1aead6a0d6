/*
 * Imports a track or waypoint file from the content URI in an Intent into a MapActivity, while an
 * "import" message is shown on the map's message bar. KMZ or ZIP input is unpacked into the cache
 * directory: KML entries and images are passed to importStream, GPX entries are read as text into
 * importFileData, and a count of imported items is shown afterwards. Other input is typed by the
 * text of its first lines, then opened a second time and imported as GPX, KML or LOC. The "import"
 * message is removed on every return path.
 */
package com.ralsaria.mapslibrary

import android.content.Intent
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.util.Log

import app.data.TrackFileParser
import app.data.Waypoint

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

import kotlin.io.use
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The detected reference is shared with the caller: a type already stored there is kept, and
 * header detection only fills it when it is null.
 */
class FileImportCoroutine(
    private val intent: Intent,
    private val activity: MapActivity,
    private val mimeType: String,
    private val detected: Ref.ObjectRef<String?>,
) {
    /**
     * Does its file and stream work on the caller's context and switches to Dispatchers.Main only
     * to report a LOC waypoint; map updates are posted to the main looper.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // This return skips the trailing removeMessage, so the "import" message is removed here.
            if (intent.data == null) {
                scope.logDebug(NullIntentDataMessage)
                activity.mapView.messageBar.removeMessage("import")
                return
            }
            // A null stream from the resolver ends the import quietly, with only the message
            // removed.
            val input: InputStream? =
                activity.contentResolver.openInputStream(intent.data!!)
            if (input == null) {
                activity.mapView.messageBar.removeMessage("import")
                return
            }
            // Only these two MIME types are unpacked; every other type goes through header
            // detection.
            if (mimeType == "application/vnd.google-earth.kmz" || mimeType == "application/zip") {
                Log.v("smma", "kmz detected - lets unzip it")
                // only closed together with the input once the archive has been processed
                val zipStream = ZipInputStream(BufferedInputStream(input))
                try {
                    val gpxFiles = ArrayList<String>()
                    val kmlFiles = ArrayList<String>()
                    // Tracking and the drawer are reset once, before any entry of the archive is
                    // read.
                    activity.resetTrackingAndDrawer()
                    val cacheDir = activity.applicationContext.cacheDir
                    File(cacheDir, "kmz").parentFile?.mkdirs()
                    File(cacheDir, "gpx").parentFile?.mkdirs()
                    val zis = ZipInputStream(BufferedInputStream(input))
                    zis.use { zip ->
                        var zipEntry: ZipEntry? = zip.nextEntry
                        while (zipEntry != null) {
                            // An entry whose resolved path falls outside cacheDir, such as one
                            // named "../x.kml", is skipped without being written.
                            if (!isInsideDirectory(cacheDir, File(cacheDir, zipEntry.getName()))) {
                                zipEntry = zip.nextEntry
                                continue
                            }
                            var filePrefix: String = "kmz/" + zipEntry.getName()
                            val filePath: String
                            // The extension match is case-sensitive, so "A.KML" lands in the final
                            // else branch and is skipped.
                            if (filePrefix.endsWith(".kml")) {
                                filePath = "kmz/" + zipEntry.getName()
                                kmlFiles.add(cacheDir.toString() + "/" + filePath)
                                // Each KML or GPX entry adds one to the pending-import counter
                                // that is shown after the loop, while images do not.
                                MapActivity.setPendingImports(
                                    activity, MapActivity.getPendingImports(activity) + 1
                                )
                            } else if (filePrefix.endsWith(".gpx")) {
                                filePath = "gpx/" + zipEntry.getName()
                                gpxFiles.add(cacheDir.toString() + "/" + filePath)
                                MapActivity.setPendingImports(
                                    activity, MapActivity.getPendingImports(activity) + 1
                                )
                            } else if (filePrefix.endsWith(".jpg") || filePrefix.endsWith(".png")) {
                                // Images are written directly under cacheDir, not under "kmz/",
                                // and their paths join kmlFiles, so they are also handed to
                                // importStream.
                                kmlFiles.add(cacheDir.toString() + "/" + zipEntry.getName())
                                filePath = zipEntry.getName()
                            } else {
                                zipEntry = zip.nextEntry
                                continue
                            }
                            val file = File(cacheDir, filePath)
                            file.parentFile?.mkdirs()
                            file.outputStream().use { fos ->
                                val buffer = ByteArray(1024)
                                var len: Int
                                // zip.read only returns bytes of the current entry and gives -1 at
                                // its end, so each file receives exactly one entry.
                                while (zip.read(buffer).also { len = it } != -1) {
                                    fos.write(buffer, 0, len)
                                }
                            }
                            zipEntry = zip.nextEntry
                        }
                    }
                    // Runs only after the archive is fully read, since the paths in these lists
                    // point at files written above.
                    for (s in kmlFiles) {
                        val `is`: InputStream = FileInputStream(s)
                        `is`.use { MapActivity.importStream(activity, it) }
                    }
                    for (s in gpxFiles) {
                        val `is`: InputStream = FileInputStream(s)
                        scope.logDebug(StartingGpxImportMessage)
                        val sb = StringBuilder()
                        // Lines are joined without separators, so the GPX text reaches
                        // importFileData as one line.
                        BufferedReader(InputStreamReader(`is`)).use { br ->
                            var line: String?
                            while ((br.readLine().also { line = it }) != null) {
                                sb.append(line)
                            }
                            `is`.close()
                        }
                        scope.logDebug(GpxStringReadyMessage)
                        activity.importFileData("Something.gpx", sb.toString())
                    }
                    // Runs on the main thread after the imports: with a counter of 2 it shows "2
                    // Tracks/Waypoints " plus the imported string, then resets the counter to 0.
                    Handler(Looper.getMainLooper()).post {
                        val count: Int = MapActivity.getPendingImports(activity)
                        val message = "$count Tracks/Waypoints " + activity.getString(AppStrings.imported)
                        activity.mapView.messageBar.showMessage(
                            "tracksWaypointsImportCounter",
                            1200,
                            message
                        )
                        activity.mapView.messageBar.setMessageExpiry("tracksWaypointsImportCounter", 7000)
                        MapActivity.setPendingImports(activity, 0)
                    }
                } finally {
                    zipStream.close()
                    input.close()
                    activity.mapView.messageBar.removeMessage("import")
                }
                return
            }
            val reader = BufferedReader(InputStreamReader(input))
            reader.use {
                val sb = StringBuilder()
                // At most three lines are kept; the check runs after readLine, so a fourth line
                // may be read and dropped.
                var lineCount = 0
                while (true) {
                    val line: String? = reader.readLine()
                    if (line == null || lineCount >= 3) break
                    sb.append(line)
                    lineCount++
                }
                input.close()
                val header = sb.toString()
                if (detected.element == null) {
                    // Checks run in this order, so a header that contains both "gpx" and "kml" is
                    // typed as "gpx".
                    detected.element = when {
                        header.contains("gpx") -> "gpx"
                        header.contains("overlay") -> "xol"
                        header.contains("kml") -> "kml"
                        header.contains("loc") -> "loc"
                        else -> null
                    }
                }
            }
            val detectedOnly = detected.element
            if (detectedOnly != null) {
                // The first stream was used up by the header read, so the URI is opened again to
                // import the whole file.
                val inputForImport = activity.contentResolver.openInputStream(intent.data!!)
                Log.v("smma", "Main detected ${detected.element} file")
                if (detectedOnly.startsWith("gpx")) {
                    scope.logDebug(StartingGpxImportMessage)
                    val sbRead = StringBuilder()
                    BufferedReader(InputStreamReader(inputForImport)).use { br ->
                        var line: String?
                        while (br.readLine().also { line = it } != null) {
                            sbRead.append(line)
                        }
                        inputForImport?.close()
                    }
                    scope.logDebug(GpxStringReadyImportMessage)
                    val firstCoordinates = activity.importFileData("Something.gpx", sbRead.toString())
                    // After one second the tracks are reloaded and the map is centered on the
                    // first coordinates returned, or zoomed to all tracks when there are none.
                    Handler(Looper.getMainLooper()).postDelayed({
                        activity.reloadTracks()
                        if (firstCoordinates != null) {
                            activity.mapView.center = PointF(firstCoordinates.x, firstCoordinates.y)
                        } else if (activity.mapView.tracks.isNotEmpty()) {
                            GeoUtils.zoomToTracks(activity.mapView.tracks, activity)
                        }
                    }, 1000)
                } else {
                    when {
                        detectedOnly.startsWith("kml") -> {
                            inputForImport?.use { MapActivity.importStream(activity, it) }
                        }
                        // A LOC file gives at most one waypoint; on null nothing is stored and no
                        // message is shown.
                        detectedOnly.startsWith("loc") -> if (inputForImport != null) {
                            val waypoint: Waypoint? = TrackFileParser().parseLoc(inputForImport)
                            if (waypoint != null) {
                                activity.mapDAO.insertWaypoint(waypoint)
                                activity.reloadTracks()
                                val waypointCreatedMessage = "1 waypoint " + activity.getString(AppStrings.imported)
                                // Centering waits two seconds, while the message is shown at once
                                // on Dispatchers.Main.
                                Handler(Looper.getMainLooper()).postDelayed(
                                    { activity.mapView.center = waypoint.coor }, 2000
                                )
                                withContext(Dispatchers.Main) {
                                    waypointImport(activity, waypointCreatedMessage)
                                }
                            }
                            inputForImport.close()
                        }
                        else -> inputForImport?.close()
                    }
                }
            }
            input.close()
        } catch (e: FileNotFoundException) {
            Log.e("import", "File to import not found")
        } catch (e: Exception) {
            Log.e("import", "Exception in import: $e")
        }
        activity.mapView.messageBar.removeMessage("import")
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     */
    private fun isInsideDirectory(base: File, file: File): Boolean {
        val basePath = base.canonicalPath
        val path = file.canonicalPath
        // The separator is needed: with base "/c/cache", the path "/c/cache2/a" shares the prefix
        // but fails, while "/c/cache/a" passes.
        return path == basePath || path.startsWith(basePath + File.separator)
    }
}
