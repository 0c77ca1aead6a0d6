/*
 * Helpers for ground overlay images: the centre of a bounding box, and a file in the app cache
 * that holds the overlay picture. fetchOverlayImage maps a local path onto the cache directory or
 * downloads an http(s) image and stores it there as PNG. isWithinDir checks that the resulting
 * file stays inside the cache, and otherwise the "failedToGetFile" cache entry is returned.
 */
package app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/** Center of the bounds: x from east and west, y from north and south. */
fun boundsCenter(north: Float, south: Float, east: Float, west: Float): PointF =
        PointF((east + west)/2, (north + south)/2)

/**
 * Compares canonical paths, so ".." segments and links are resolved first; the separator suffix
 * keeps a sibling such as cache2 from matching cache, and any error resolving a path counts as
 * outside.
 */
private fun isWithinDir(dir: File, file: File): Boolean = runCatching {
    val base = dir.canonicalPath
    val path = file.canonicalPath
    path == base || path.startsWith(base + File.separator)
}.getOrDefault(false)

/**
 * Returns the cache file for a local image path, or downloads the image at [imageUrl] into the
 * cache as PNG. On a failed download the "failedToGetFile" cache file is returned.
 */
fun fetchOverlayImage(context: Context, imageUrl: String, fileName: String): File {
    // Anything not starting with "http", which also covers https, is a path relative to the cache;
    // the file itself is not checked, only its parent directories are created.
    if (!imageUrl.startsWith("http")) {
        val file = File(context.cacheDir, imageUrl)
        if (!isWithinDir(context.cacheDir, file)) {
            Log.e("KML", "OverlayImage path outside of cache: $imageUrl")
            return File(context.cacheDir, "failedToGetFile")
        }
        if (file.parentFile?.exists() == false) {
            file.parentFile?.mkdirs()
        }
        return file
    } else {
        // Runs of whitespace become one underscore, e.g. "my map.png" becomes "my_map.png".
        val filename = fileName.replace(Regex("\\s+"), "_")
        val file = File(context.cacheDir, filename)
        if (!isWithinDir(context.cacheDir, file)) {
            Log.e("KML", "OverlayImage file name outside of cache: $filename")
            return File(context.cacheDir, "failedToGetFile")
        }

        try {
            val url: URL = URL(imageUrl)
            val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
            try {
                connection.doInput = true
                connection.connect()
                val input: InputStream = connection.inputStream
                input.use {
                    // Whatever format was downloaded, the image is re-encoded as lossless PNG.
                    val bitmap = BitmapFactory.decodeStream(input)

                    val output = FileOutputStream(file)
                    output.use {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
                        output.flush()
                    }
                }
            } finally {
                connection.disconnect()
            }
            Log.d("KML", "OverlayImage saved to ${file.absolutePath}")
        } catch (e: Exception) {
            val errorFile = File(context.cacheDir, "failedToGetFile")
            Log.e("KML", "Error downloading OverlayImage: $e")
            return errorFile
        }
        return file
    }
}
