/*
 * Resolves and caches the root folder for map, import and export data, reading a path from the
 * app's private preferences and falling back to the external files directory. getStorageRoot fills
 * the cache lazily and sets internalPath as a side effect. setStorageRoot writes both the
 * preference and the cache, while the missing-storage dialog clears only the preference. The
 * folder getters create their folder on every call, and the size and free-space helpers report on
 * files and on the cached root.
 */
package com.ralsaria.mapslibrary

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.StatFs
import android.util.Log
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.util.LinkedList

/*
* Storage path helpers of this library project
*/
object AppStorage {

    /**
     * Stays null until a resolved directory exists, so getStorageRoot reads the preference again
     * on its next call.
     */
    private var storageRoot : String? = null // storage root path to contain default 'map' root

    fun getStorageRoot(context : Context?) : String? {
        if (storageRoot == null && context != null) {
            val prefs = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
            val storagePathPreferenceKey = context.getString(AppStrings.storagePathKey)

            val externalPath = context.getExternalFilesDir(null)?.absolutePath ?: return storageRoot
            // The default is the external files directory, so an unset key still yields a path.
            val path = prefs.getString(storagePathPreferenceKey, externalPath) ?: return storageRoot

            val dir = File(path)

            internalPath = context.filesDir.absolutePath

            // A configured directory that is gone is not cached, so rootOrDefault falls back and a
            // later call checks again.
            if (!dir.exists()) {
                storageRoot = null
                return null
            }

            dir.mkdirs()
            storageRoot = dir.absolutePath
        }
        return storageRoot
    }

    fun setStorageRoot(activity : Activity, newPath : String) {
        val prefs = activity.getSharedPreferences(activity.packageName + "_preferences", Context.MODE_PRIVATE)
        val storagePathPreferenceKey = activity.getString(AppStrings.storagePathKey)
        val editor = prefs.edit()
        editor.putString(storagePathPreferenceKey, newPath)
        editor.apply()
        // apply writes the preference asynchronously, but the cache takes the new path at once,
        // with no existence check.
        storageRoot = newPath
    }

    private fun clearStoragePathPreference(prefs : SharedPreferences, storagePathPreferenceKey : String, dialog : DialogInterface, i: Int) {
        val editor = prefs.edit()
        // Only the preference is removed; the cached root is not touched here.
        editor.remove(storagePathPreferenceKey)
        editor.apply()
        dialog.cancel()
    }

    private fun cancelDialog(dialog : DialogInterface, i: Int) {
        dialog.cancel()
    }

    fun warnIfStorageMissing(activity : Activity) {
        // warn if configured path is not present
        val prefs = activity.getSharedPreferences(activity.packageName + "_preferences", Context.MODE_PRIVATE)
        val storagePathPreferenceKey = activity.getString(AppStrings.storagePathKey)
        // Only an explicitly stored path is checked, never the default external directory.
        val path = prefs.getString(storagePathPreferenceKey, null)
        if (path != null) {
            val dir = File(path)
            if (!dir.exists()) {
                val builder = AlertDialog.Builder(activity, StyleIds.alertDialog)
                builder.setMessage(AppStrings.storageMissingMessage).setPositiveButton(activity.getString(AppStrings.clearButton))
                { dialog, i -> clearStoragePathPreference(prefs, storagePathPreferenceKey, dialog, i) }.setNegativeButton(activity.getString(AppStrings.cancelButton))
                { dialog, i -> cancelDialog(dialog, i) }.show()
            }
        }
    }

    // The configured root, or the app's own files directory while that root is missing.
    private fun rootOrDefault(activity : Activity) : String =
        getStorageRoot(activity) ?: (activity.getExternalFilesDir(null) ?: activity.filesDir).absolutePath

    fun getExportDir(activity : Activity) : File {
        val dir = File(rootOrDefault(activity) + "/exported/")
        // mkdirs runs on every call, so the folder exists on return unless creation fails.
        dir.mkdirs()
        return dir
    }

    fun getImportDir(activity : Activity) : File {
        val dir = File(rootOrDefault(activity) + "/imported/")
        dir.mkdirs()
        return dir
    }

    fun getMapDir(activity : Activity) : File {
        val dir = File(rootOrDefault(activity) + "/map/")
        dir.mkdirs()
        return dir
    }


    /**
     * A missing path counts as 0 and a plain file as its own length; a directory is walked
     * breadth-first, adding the length of every descendant, folders included, e.g. a 100-byte file
     * plus a subfolder holding 50 bytes gives 150 plus the subfolder's own length.
     */
    fun sizeOf(dir : File) : Long {
        if(!dir.exists())
            return 0L

        if(!dir.isDirectory)
            return  dir.length()


        val dirs = LinkedList<File>()
        dirs.add(dir)
        var result : Long = 0
        while (!dirs.isEmpty()) {
            val dirCurrent = dirs.removeAt(0);
            if (dirCurrent.exists()) {
                val listFiles = dirCurrent.listFiles();
                if (listFiles != null && listFiles.isNotEmpty()) {
                    for (child in listFiles) {
                        result += child.length();
                        if (child.isDirectory) dirs.add(child);
                    }
                }
            }
        }
        return result;
    }


    // returns free storage space in MByte
    fun getFreeStorageMb(): Int {
        // Reads only the cache, so it reports 9999999 until a root has been resolved or set, and
        // also when that root is gone.
        val root = storageRoot ?: return 9999999;
        if (!File(root).exists()) return 9999999

        val freeMB: Long
        val stat = StatFs(root)
        // For example 4096-byte blocks with 262144 available give 1073741824 bytes, that is 1024
        // MB.
        freeMB = stat.blockSizeLong * stat.availableBlocksLong / 1024 / 1024
        val size = freeMB.toInt()
        Log.v("smma", "Free Storage: $size MB")
        return size
    }


    fun sanitizeFileName(fileName: String): String {
        // Only colons change, e.g. "12:30" becomes "12-30".
        return fileName.replace(":", "-")
    }

    /**
     * Empty until getStorageRoot gets past its external-directory and preference checks.
     */
    var internalPath : String = ""
        private set
}
