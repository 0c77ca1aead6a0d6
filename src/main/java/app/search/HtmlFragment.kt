/*
 * Shows a POI detail sheet whose body is an HTML page in the inherited webView. onCreateView
 * builds a page only for POIs from the "ch_oev.db" layer. When an installed app can open the
 * timetable link, the page gets two links that pass the POI name as origin or destination. The
 * fragment is then handed to the activity's database, and the page is loaded. The html field
 * accumulates markup, appendHtml adds to it and reloads it, and onDestroyView closes the database.
 */
package app.search

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.ui.PoiDetailFragment
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.logWarning
import com.ralsaria.smma.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class HtmlFragment : PoiDetailFragment() {

    /**
     * Taken from MainActivity in onCreateView for "ch_oev.db" POIs only; for other layers it stays
     * null, so the close in onDestroyView is skipped.
     */
    private var database: SbbTimetableDatabase? = null
    private val scope: CoroutineScope = CoroutineScope(Job() + Dispatchers.IO)

    /**
     * Accumulated page markup; stays empty when no app handles the timetable intent, which loads a
     * blank page.
     */
    private var html: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = super.onCreateView(inflater, container, savedInstanceState)
        if (poi == null) return view
        // Half the screen height in pixels minus 40, e.g. a 2000 px screen gives a peek height of
        // 960 px.
        val height = resources.displayMetrics.heightPixels / 2 - 40
        mainActivity.bottomSheetBehavior.setPeekHeight(height)
        if (poi!!.mapObjects.dbName == "ch_oev.db") {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setData(Uri.parse("sbbmobile://timetable?from=Zürich&appid=YOUR_APP_ID"))

            // Uri.encode percent-escapes the POI name, so spaces and umlauts survive inside the
            // href query.
            val from = Uri.encode(this.poi!!.name)

            val pm = mainActivity.packageManager
            // API 33 and later need the ResolveInfoFlags overload; older versions take the int
            // flag. MATCH_DEFAULT_ONLY keeps only activities that accept implicit ACTION_VIEW
            // intents.
            val list: MutableList<ResolveInfo> =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()))
                else
                    pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)

            // The link block is written only when at least one activity can handle the timetable
            // intent.
            if (list.size > 0) {
                html = if (!GeoUtils.isDarkTheme(mainActivity))
                    "<html><head><meta name=\"viewport\" content=\"initial-scale=1.0\" /><link rel=\"stylesheet\" href=\"swissStyle.css\"></head><body>"
                else
                    "<html><head><meta name=\"viewport\" content=\"initial-scale=1.0\" /><link rel=\"stylesheet\" href=\"swissStyle.css\"></head><body class=\"my-dark-mode\">"
                html += ("<div>"
                        + "<a href=\"sbbmobile://timetable?from=" + from + "&appid=YOUR_APP_ID" + "\">" + resolveString("SBBTimeTableFrom") + "</a>"
                        + "<br/>"
                        + "<br/>"
                        + "<a href=\"sbbmobile://timetable?to=" + from + "&appid=YOUR_APP_ID" + "\">" + resolveString("SBBTimeTableTo") + "</a>"
                        + "</div>"
                        + "</body></html>")
            }
            val mainActivity1 = this.mainActivity as MainActivity
            database = mainActivity1.getDatabase()
            // The fragment is handed to the database before the update check, so the download
            // dialog can follow the POI touch.
            database!!.onPoiTouch(this)
            // updateDatabase
            val d = database
            if (d!!.checkForUpdate()) {
                database?.showDownloadDialog()
            }

            webView.settings.javaScriptEnabled = true
            // Remote WebView debugging is switched on only for debuggable builds.
            if ((mainActivity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true)
            }
            webView.setWebChromeClient(WebChromeClient())
            // The asset base URL lets the relative "swissStyle.css" href resolve inside
            // assets/html/basepath.
            webView.loadDataWithBaseURL(
                "file:///android_asset/html/basepath/",
                html,
                "text/html; charset=utf-8",
                "utf8",
                null
            )
        }
        return view
    }

    override fun onDestroyView() {
        database?.closeDatabase()
        super.onDestroyView()
    }

    fun getHtml(): String {
        return html
    }

    fun appendHtml(data: String) {
        // Appends a fresh head and body opening plus data to the existing string instead of
        // replacing it, so repeated calls grow html; the whole string is reloaded each time.
        this.html += (if (!GeoUtils.isDarkTheme(mainActivity))
            "<html><head><meta name=\"viewport\" content=\"initial-scale=1.0\" /><link rel=\"stylesheet\" href=\"swissStyle.css\"></head><body>"
        else
            "<html><head><meta name=\"viewport\" content=\"initial-scale=1.0\" /><link rel=\"stylesheet\" href=\"swissStyle.css\"></head><body class=\"my-dark-mode\">") + data
        logWarning(this) { "HTML: " + getHtml() }
        webView.loadDataWithBaseURL(
            "file:///android_asset/html/basepath/",
            html,
            "text/html; charset=utf-8",
            "utf8",
            null
        )
    }
}
