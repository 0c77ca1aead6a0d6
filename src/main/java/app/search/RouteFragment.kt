/*
 * Shows one route in the activity's bottom sheet: a title, an HTML description rendered in a
 * WebView, and an icon that an image fetched from the route's URL may replace. The route is either
 * set by setLine before the view is created or rebuilt from a saved id and map object list name.
 * If that list is not loaded yet, the view is returned unfilled and the saved values are kept, so
 * onSaveInstanceState can write them back. Links starting with "track" turn the route's line into
 * a saved track that takes the map's first track slot and open the track editor. Other links open
 * through an ACTION_VIEW intent.
 */
package app.search

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.LineObject
import com.ralsaria.mapslibrary.MapObjectList
import com.ralsaria.mapslibrary.RouteObject
import com.ralsaria.mapslibrary.logError
import com.ralsaria.smma.MainActivity
import com.ralsaria.smma.R
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.data.Track
import app.ui.TrackEditFragment
import java.net.URL

class RouteFragment : Fragment() {
    lateinit var routeObject: RouteObject

    lateinit var mainActivity: MainActivity

    lateinit var webView: WebView

    /**
     * Runs the image download and lives as long as the fragment rather than its view; it is
     * cancelled only in onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Holds the saved bundle when restoring is deferred because the map object list was not
     * loaded, so the id and name survive the next save.
     */
    private var restoredState: Bundle? = null

    /**
     * Any touch on the image selects the route's map object list in the activity; returning false
     * leaves the event unconsumed.
     */
    private fun handleTouch(v: View, me: MotionEvent): Boolean {
        mainActivity.onMapObjectSelected(routeObject.mapObjects)
        return false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        mainActivity = activity as MainActivity
        val view = inflater.inflate(R.layout.route_fragment_layout, container, false)

        val textView = view.findViewById<TextView>(R.id.title)
        webView = view.findViewById<WebView>(R.id.webView)

        if ((mainActivity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }


        // After recreation setLine has not run, so the route is looked up by id in the named list;
        // the !! calls throw if the name or the list entry is missing.
        if(savedInstanceState != null) {
            val id = savedInstanceState.getInt("id")
            val mapObjectName = savedInstanceState.getString("mapobjectname")!!
            val mapObject = MapObjectList.instances[mapObjectName]!!

            // Without a loaded list the route cannot be found, so the sheet state is changed and
            // the method returns before routeObject is read; it stays uninitialized.
            if(!mapObject.isLoaded) {
                restoredState = savedInstanceState
                mainActivity.bottomSheetBehavior.state = 5
                return view
            }

            routeObject = mapObject.getRoute(id)!!
        }

        val heading = routeObject.name
        // The relative stylesheet path resolves against the asset base URL passed to
        // loadDataWithBaseURL below, and dark theme only adds a body class.
        var text = "<html><head><meta name=\"viewport\" content=\"initial-scale=1.0\" />" +
                "<link rel=\"stylesheet\" href=\"swissStyle.css\"></head>"
        if(!GeoUtils.isDarkTheme(mainActivity)) {
            text += "<body>"
        } else {
            text += "<body class=\"my-dark-mode\">"
        }
        text += routeObject.description + "</body></html>"

        textView.text = heading

        webView.webViewClient = object : WebViewClient() {

            // Changes the sheet state only once the page is rendered; with the visual state
            // callback this waits until the content is drawn, otherwise it happens on page finish.
            override fun onPageFinished(view: WebView, url: String) {
                if (WebViewFeature.isFeatureSupported("VISUAL_STATE_CALLBACK")) {
                    WebViewCompat.postVisualStateCallback(webView, 100) {
                        mainActivity.bottomSheetBehavior.state = 3
                    }
                } else {
                    mainActivity.bottomSheetBehavior.state = 3
                }
            }

            // Both overloads hold the same logic and return true, so the WebView itself never
            // navigates to a clicked link.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val track: Track
                var intent: Intent

                when {
                    url.startsWith("track") -> {
                        val coords = routeObject.mapObjects.getLineCoords(routeObject.id)
                        track = Track(name = "Track \"${routeObject.name}\"", trackPoints = coords, modifiedCoors = true)
                        mainActivity.mapDAO.saveTrack(track)

                        // Slot 0 of the map's track list holds this track: it replaces an existing
                        // entry there or is inserted when the list is empty.
                        if(!mainActivity.mapView.tracks.isEmpty()) mainActivity.mapView.tracks[0] = track
                        else mainActivity.mapView.tracks.add(0, track)


                        mainActivity.showFragment(TrackEditFragment())
                        mainActivity.mapView.recompute(reason = "route set")
                    }
                    else -> {
                        intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    }
                }
                return true
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                val track: Track
                var intent: Intent

                when {
                    url.startsWith("track") -> {
                        val coords = routeObject.mapObjects.getLineCoords(routeObject.id)
                        track = Track(name = "Track \"${routeObject.name}\"", trackPoints = coords, modifiedCoors = true)
                        mainActivity.mapDAO.saveTrack(track)

                        if(!mainActivity.mapView.tracks.isEmpty()) mainActivity.mapView.tracks[0] = track
                        else mainActivity.mapView.tracks.add(0, track)

                        mainActivity.showFragment(TrackEditFragment())
                        mainActivity.mapView.recompute(reason = "route set")
                    }
                    else -> {
                        intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    }
                }
                return true
            }
        }

        // The track link is only added for lists whose database name starts with "chm_"; its href
        // begins with "track", which the URL handlers above intercept.
        if(routeObject.mapObjects.dbName.startsWith("chm_")) text += "<br><a href=\"track://xxx\">→ Track</a>"
        webView.loadDataWithBaseURL(
            "file:///android_asset/html/basepath/",
            text,
            "text/html; charset=utf-8",
            "utf8",
            null
        )
        val imageView = view.findViewById<ImageView>(R.id.image)
        val image = routeObject.lineType.icon

        // An empty url means no remote image. Otherwise the download runs on the default
        // dispatcher and only the bitmap assignment switches to the main thread. The icon set
        // below shows until then, and failures are only logged.
        if(routeObject.url != "") {
            scope.launch {
                try {
                    val bitmap = URL(routeObject.url).openConnection().getInputStream().use { inputStream ->
                        BitmapFactory.decodeStream(inputStream)
                    }
                    withContext(Dispatchers.Main) {
                        imageView.setImageBitmap(bitmap)
                    }
                } catch (e: Exception) {
                    logError(this) { "Could not download Image ${routeObject.url} because: ${e.message}"}
                }
            }
        }
        imageView.setImageBitmap(image)
        imageView.setOnTouchListener { v: View, me: MotionEvent ->
            handleTouch(v, me)

        }


        return view
    }


    /**
     * Shows the route the tapped line belongs to.
     */
    fun setLine(line: LineObject) {
        // Must run before onCreateView when there is no saved state, because that method reads
        // routeObject directly; the !! throws if the route id is unknown.
        routeObject = line.mapObjects.getRoute(line.routeId)!!
    }

    /**
     * If routeObject was never set because restoring was deferred, the earlier id and name are
     * copied forward so a later recreation can still find the route.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (::routeObject.isInitialized) {
            outState.putInt("id", routeObject.id)
            outState.putString("mapobjectname", routeObject.mapObjects.dbName)
        } else {
            restoredState?.let {
                outState.putInt("id", it.getInt("id"))
                outState.putString("mapobjectname", it.getString("mapobjectname"))
            }
        }
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }
}
