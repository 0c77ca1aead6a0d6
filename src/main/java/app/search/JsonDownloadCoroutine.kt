/*
 * Downloads <fileName>.json from the map server into the app's private data folder. It then
 * records the name in the space-separated additionalMapJSONs preference and, on the UI thread,
 * makes it the selected map JSON setting. The caller supplies a coroutine scope that is used only
 * for error logging. Any exception, including a non-200 reply, skips every preference update and
 * is reported through logError with a JsonDownloadErrorMessage.
 */
package app.search

import android.util.Log
import com.ralsaria.mapslibrary.logError
import com.ralsaria.smma.R
import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

internal class JsonDownloadCoroutine(
    private val fragment: SearchFragment,
    private val fileName: String,
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        try {
            val activity = fragment.mainActivity
            // Read before the download; a missing value becomes an empty string.
            val cached = activity.prefs.getString("additionalMapJSONs", null).orEmpty()
            val cachedFolder = fragment.mainActivity.getDir("data", 0)
            val file = File(cachedFolder, "$fileName.json")
            val connection = URL("${activity.mapView.mapServer}$fileName.json")
                .openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            try {
                connection.connect()
                // A non-200 response writes no file and records nothing.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("HTTP ${connection.responseCode} for $fileName.json")
                }
                FileOutputStream(file).use { output ->
                    connection.inputStream.copyTo(output)
                }
            } finally {
                connection.disconnect()
            }
            // Example: cached "a b" and fileName "c" give "a b c"; an empty cached value gives
            // just "c".
            val additionalJson = if (cached == "") {
                fileName
            } else {
                "$cached $fileName"
            }
            // Append only when the stored list does not already contain fileName as an entry.
            if (fragment.mainActivity.prefs.getString("additionalMapJSONs", "")
                    .orEmpty()
                    .split(" ")
                    .contains(fileName).not()
            ) {
                fragment.mainActivity.prefs.edit().putString("additionalMapJSONs", additionalJson)
                    .apply()
            }
            Log.e("JSON", "additionalJson is now $additionalJson - added $fileName")
            // saveMapJsonSetting changes the search EditText, so it is posted to the UI thread.
            fragment.mainActivity.runOnUiThread {
                saveMapJsonSetting(fileName)
            }
        } catch (exception: Exception) {
            logError(coroutineScope, JsonDownloadErrorMessage(fileName, exception))
        }
    }

    /**
     * Stores the value under the map_json_setting key, reloads map types, then sets the search box
     * text to "ok".
     */
    private fun saveMapJsonSetting(value: String) {
        val prefs = fragment.mainActivity.prefs
        prefs.edit().putString(fragment.getString(R.string.map_json_setting), value).apply()
        fragment.mainActivity.loadMapTypes()
        fragment.searchEditText.setText("ok")
    }
}
