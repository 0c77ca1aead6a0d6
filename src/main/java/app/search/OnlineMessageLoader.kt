/*
 * Downloads a message list from the map server into internal storage and, once the download
 * finishes, shows each message in the app's language at most once per message id. downloadMessages
 * enqueues the download with this object as listener. onDownloadFinished then runs
 * processMessagesFile, which reads the file line by line and asks consumeShownFlag whether each
 * message should appear. The shown state lives in the activity's preferences, with one boolean key
 * per id, so it persists after the app is closed.
 */
package app.search

import com.ralsaria.mapslibrary.AppStorage
import com.ralsaria.mapslibrary.DownloadManager
import com.ralsaria.mapslibrary.logError
import com.ralsaria.smma.MainActivity
import com.ralsaria.smma.R
import java.io.File

class OnlineMessageLoader(
    val mainActivity: MainActivity
): DownloadManager.DownloadListener {


    private val messageUrl = "${mainActivity.mapView.mapServer}messages-a.txt?build=196"

    val messagesFilePath = "${AppStorage.internalPath}/messages-a.txt"

    private val shownKeyPrefix = "com.ralsaria.smma.onlineMessageShown."

    private fun processMessagesFile() {
        val f = File(messagesFilePath)
        if(!f.exists()) {
            logError(this) {"Messages-File download but does not exist; path: $messagesFilePath"}
            return
        }
        f.forEachLine { line ->
            if(line.startsWith("#")) return@forEachLine
            if(line.startsWith(mainActivity.getString(R.string.language_code))) {
                // drop the two-character language prefix
                val messageLine = line.substring(2)
                // A line such as "en12#Title#Body" becomes "12#Title#Body" and splits into id 12,
                // a title and a body. A body that contains '#' yields more than three parts and
                // falls into the else branch.
                val messageParts = messageLine.split("#")
                if(messageParts.size == 3) {
                    val id = messageParts[0].toInt()
                    val shouldShow = consumeShownFlag(id)
                    if(shouldShow) {
                        mainActivity.showMessageFragment(messageParts[1], messageParts[2])
                    }
                } else {
                    logError(this) {"Message-Line has more then 3 parts: $messageLine"}
                }
            }
        }
    }

    /**
     * Returns true the first time an id is seen and marks it as shown at once, so a later call for
     * the same id returns false, even within the same file; apply writes asynchronously.
     */
    private fun consumeShownFlag(id: Int): Boolean {
        val prefs = mainActivity.prefs
        val key = "$shownKeyPrefix$id"
        val shouldShow = prefs.getBoolean(key, true)
        if (shouldShow) {
            prefs.edit().putBoolean(key, false).apply()
        }
        return shouldShow
    }

    fun downloadMessages() {
        val d = DownloadManager.Download(messageUrl, messagesFilePath, this)
        DownloadManager.enqueue(d)
    }


    override fun onDownloadProgress(total: Long?, downloaded: Long, url: String) {}

    override fun onDownloadFailed(download: DownloadManager.Download) {}

    override fun onDownloadFinished(download: DownloadManager.Download) {
        processMessagesFile()
    }

}
