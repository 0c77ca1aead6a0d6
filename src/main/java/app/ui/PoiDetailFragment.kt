/*
 * Shows one point object's title and HTML description in a WebView inside the map activity's
 * bottom sheet, and marks that point as selected in the map buffer while the fragment lives. A
 * caller sets the point through setMapObject before the view is built; after recreation,
 * onCreateView finds it again from the id and dbName stored by onSaveInstanceState. The page opens
 * the bottom sheet once it has rendered, and each link the page follows is either handed to
 * another app or turned into a scroll inside the fragment. onStop and onDestroy undo the map
 * selection.
 */
package app.ui

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.MapObjectList
import com.ralsaria.mapslibrary.PointObject
import com.ralsaria.mapslibrary.PointObjectFull
import com.ralsaria.mapslibrary.R
import com.ralsaria.mapslibrary.logWarning

open class PoiDetailFragment : Fragment() {
    lateinit var mainActivity: MapActivity
    lateinit var webView: WebView
    /**
     * Full record of the shown point; while null, onCreateView inflates the layout but fills
     * nothing and clears the map selection.
     */
    var poi: PointObjectFull? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mainActivity = activity as MapActivity
        val view = inflater.inflate(R.layout.fragment_point_detail, container, false)
        val textView = view.findViewById<TextView>(R.id.po_title)
        webView = view.findViewById<WebView>(R.id.po_description)
        // Remote WebView debugging is switched on only for builds with the debuggable flag.
        if ((mainActivity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        // From API 33 the page may be darkened by the WebView itself; below that, forced darkening
        // is set only in dark theme, and the strategy is set whenever the feature exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (WebViewFeature.isFeatureSupported("ALGORITHMIC_DARKENING"))
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(webView.settings, true)
        } else {
            if (WebViewFeature.isFeatureSupported("FORCE_DARK") && GeoUtils.isDarkTheme(mainActivity))
                WebSettingsCompat.setForceDark(webView.settings, 2)
            if (WebViewFeature.isFeatureSupported("FORCE_DARK_STRATEGY"))
                WebSettingsCompat.setForceDarkStrategy(webView.settings, 2)
        }
        // Restores the point from the keys written by onSaveInstanceState: the list is looked up
        // by its dbName in MapObjectList.instances and the point by its id.
        if (savedInstanceState != null && savedInstanceState.containsKey("mapobjectname")) {
            val idx = savedInstanceState.getInt("id")
            val name = savedInstanceState.getString("mapobjectname")
            val mapObjects = MapObjectList.instances.get(name!!) as MapObjectList
            // If the list has not loaded yet, the sheet gets another state and the empty layout is
            // returned, since the point cannot be read.
            if (!mapObjects.isLoaded) {
                mainActivity.bottomSheetBehavior.setState(5)
                return view
            }
            poi = mapObjects.getPoi(idx)!!
        }
        if (poi != null) {
            val source: String
            val name: String
            val html: String
            // The two heads differ only in the body class, which the stylesheet can use for dark
            // mode.
            if (!GeoUtils.isDarkTheme(mainActivity)) {
                html = "<html><head><meta name=\"viewport\" content=\"initial-scale=1.0\" /><link rel=\"stylesheet\" href=\"swissStyle.css\"></head><body>"
            } else {
                html = "<html><head><meta name=\"viewport\" content=\"initial-scale=1.0\" /><link rel=\"stylesheet\" href=\"swissStyle.css\"></head><body class=\"my-dark-mode\">"
            }
            // An unnamed point uses its resolved type name as the title and as a bold heading
            // above the description.
            if (poi!!.name == "") {
                name = resolveString(poi!!.pointType.name)
                source = html + "<b>" + name + "</b><br/><br/>" + poi!!.description
            } else {
                name = poi!!.name
                source = html + poi!!.description
            }
            textView.text = name
            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    // With visual state callbacks the sheet changes state only after the new
                    // content is drawn; 100L is the request id passed back to the callback.
                    if (WebViewFeature.isFeatureSupported("VISUAL_STATE_CALLBACK")) {
                        WebViewCompat.postVisualStateCallback(webView, 100L) {
                            mainActivity.bottomSheetBehavior.setState(3)
                        }
                    } else {
                        mainActivity.bottomSheetBehavior.setState(3)
                    }
                }
                // This override serves older WebViews and the next one serves WebResourceRequest
                // callbacks; the two bodies match, so a change to one belongs in both.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    if (poi!!.mapObjects.dbName == "ch_oev.db" && url.contains("sbb")) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                        return true
                    } else if (url.contains("scrollto")) {
                        val pos = url.replace("scrollto://", "")
                        val px = GeoUtils.dpToPx(pos.toFloat(), requireContext()).toInt()
                        (webView.parent as NestedScrollView).scrollTo(0,px)
                        return true
                    }
                    // Every other link goes to an external viewer, and returning true keeps the
                    // WebView itself from navigating.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                    return true
                }
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val url = request.url.toString()
                    if (poi!!.mapObjects.dbName == "ch_oev.db" && url.contains("sbb")) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                        return true
                    } else if (url.contains("scrollto")) {
                        val pos = url.replace("scrollto://", "")
                        val px = GeoUtils.dpToPx(pos.toFloat(), requireContext()).toInt()
                        (webView.parent as NestedScrollView).scrollTo(0,px)
                        return true
                    }
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                    return true
                }
            }
            // The asset base URL lets the relative swissStyle.css link and any relative paths in
            // the description resolve from assets/html/basepath.
            webView.loadDataWithBaseURL(
                "file:///android_asset/html/basepath/",
                source,
                "text/html; charset=utf-8",
                "utf8",
                null
            )
            val imageButton = view.findViewById<ImageView>(R.id.po_symbol)
            imageButton.setImageBitmap(poi!!.pointType.icon)
            // The listener returns false, so the touch still reaches the view's normal handling
            // after the point's list is selected.
            imageButton.setOnTouchListener { v, event ->
                mainActivity.selectMapObjectList(poi!!.mapObjects)
                false
            }
        }
        // The buffer draws poi as selected, null included, and invalidate makes it redraw.
        mainActivity.mapView.mapBuffer?.selectedMapObject = poi
        mainActivity.mapView.mapBuffer?.invalidate()
        return view
    }
    override fun onDestroy() {
        mainActivity.mapView.mapBuffer?.selectedMapObject = null
        mainActivity.mapView.mapBuffer?.invalidate()
        super.onDestroy()
    }
    /**
     * Writes the id and list name that onCreateView reads back; with no point nothing is written
     * and the restore is skipped.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (poi != null) {
            outState.putInt("id", poi!!.id)
            outState.putString("mapobjectname", poi!!.mapObjects.dbName)
        }
        super.onSaveInstanceState(outState)
    }
    /**
     * Besides the selection, the scale of the selected object goes back to 1.0.
     */
    override fun onStop() {
        mainActivity.mapView.mapBuffer?.selectedMapObject = null
        mainActivity.mapView.mapBuffer?.selectedMapObjectScale = 1.0f
        mainActivity.mapView.mapBuffer?.invalidate()
        super.onStop()
    }
    /**
     * Shows the details of the tapped point.
     */
    fun setMapObject(point: PointObject) {
        // Takes the full record from the point's own list by id; it affects the display only when
        // called before onCreateView.
        poi = point.mapObjects.getPoi(point.id)
    }

    /**
     * Finds a string resource named after key without spaces, e.g. "Bus Stop" looks up "BusStop";
     * with no such resource, getIdentifier yields 0, getString throws, the warning is logged and
     * the original key is returned.
     */
    fun resolveString(key: String): String {
        val stripped = key.replace(" ", "")
        var s: String? = null
        try {
            val resId = resources.getIdentifier(stripped, "string", requireContext().packageName)
            s = getString(resId)
        } catch (e: Exception) {
            logWarning { "AssetController.getString: Resource not found! " + "key:" + stripped + "  message:" + e.message }
        }
        if (s == null) s = key
        return s
    }
}
