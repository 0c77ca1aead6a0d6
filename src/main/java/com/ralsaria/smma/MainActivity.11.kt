package com.ralsaria.smma

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.commit
import androidx.fragment.app.replace
import app.search.LegendFragment
import app.search.MapListFragment
import app.ui.MapObjectsFragment
import com.ralsaria.mapslibrary.DownloadManager
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.MapObjectList
import com.ralsaria.mapslibrary.Translation
import com.ralsaria.mapslibrary.logDebug

class MainActivity : MapActivity(), DownloadManager.DownloadListener {
    private var busy = false
    private lateinit var mapTypeTextView: TextView

    /**
     * Shows a prompt to download additional POI databases covering the current map view center.
     *
     * Entries are skipped when their download is disabled in the preferences, already asked for
     * in this session, or not to be fetched. At most one download dialog is shown.
     *
     * @param isOsmPois when true, databases whose name contains "osm_ways" are skipped,
     * otherwise those whose name contains "osm_mtb".
     */
    fun setPoisPrompt(isOsmPois: Boolean) {
        val center = mapView.center
        val mapType = getString(R.string.MAPTYPE_OSM)
        val downloadList = getMapTypes().flatMap {
            it.db_downloads?.get(mapType) ?: emptyList()
        }.filter {
            val isInView =
                (center.x >= it.minLon && center.x <= it.maxLon && center.y >= it.minLat && center.y <= it.maxLat)
            isInView && when (isOsmPois) {
                true -> !it.db.contains("osm_ways")
                false -> !it.db.contains("osm_mtb")
            }
        }
        downloadList.forEach {
            // The key is the prompt preference plus the database name; an unseen database defaults
            // to asking.
            val ask = prefs.getBoolean(getString(R.string.pref_OSMAdditionalAskDB) + it.db, true)
            if (it.db == "") return@forEach
            val shouldFetch = mapView.additionalPoisMutableSet("fetch", it.db)
            if (ask && !mapView.additionalPoisDialogSession.contains(it.db) && shouldFetch) {
                val activity = this
                // Posting to the main looper shows the dialog after this call returns rather than
                // during it.
                Handler(Looper.getMainLooper()).post {
                    showDownloadDialog(activity, it)
                }
                // Returning here ends the scan, so only the first matching database is offered.
                return
            }
        }
    }

    /**
     * Called when a map type is selected.
     * Updates the map to reflect the newly selected type.
     *
     * @param position The index of the selected map type in the list of available map types.
     */
    override fun onMapTypeSelected(position: Int) {
        val type = getMapTypes()[position]
        mapView.changeMapType(type)
        // The same position indexes both getMapTypes() and getEmptyObjects(), so the two lists
        // must stay in the same order.
        mapLayerName = getEmptyObjects()[position]
        mapTypeTextView = findViewById(R.id.mapTypeTextView)
        // The name is read through the Translation getter named after the map type string resource
        mapTypeTextView.text = type.names?.let {
            // The getter name is "get" plus the map type string with its first letter capitalised,
            // e.g. "osm" gives "getOsm". type.names must be non-null, since the result is cast to
            // a non-null String.
            Translation::class.java.getMethod(
                "get${getString(R.string.MAPTYPE_OSM).replaceFirstChar { c -> if (c.isLowerCase()) c.uppercaseChar() else c }}"
            )?.invoke(it)
        } as String
        prefs.edit().putString(getString(R.string.prefs_mapLayerName), mapLayerName).apply()
        DownloadManager.removeFlaggedDownloads()
        mapView.redrawMapBuffer(
            null,
            type.getClosestZoomLevel(mapView.level.mapScale),
            false,
            "change map type"
        )
        updateOverlayButtonVisibility()
        checkForMapUpdates()
    }

    /**
     * Called when an object on the map is selected.
     * Opens the settings or list fragment that belongs to the database of the selected object.
     *
     * @param mapObjects The selected map objects.
     */
    override fun onMapObjectSelected(mapObjects: MapObjectList) {
        // Language suffixes are stripped so each translated database matches one name, e.g.
        // "ch_ways_de.db" becomes "ch_ways.db".
        val mapSourceName = mapObjects.dbName
            .replace("_de.db", ".db")
            .replace("_en.db", ".db")
            .replace("_fr.db", ".db")
            .replace("_it.db", ".db")
        logDebug(this, IconTouchLog(mapSourceName))
        val mapTypeOsm = getString(R.string.MAPTYPE_OSM)
        val osmAdditional = prefs.getStringSet(
            "com.ralsaria.smma.pref_OSMAdditional",
            setOf()
        )?.toTypedArray()
        // Stays "NULL" unless the selected database is in the stored OSM additional set.
        var osmTempAdditional = "NULL"
        getMapTypes().forEach {
            // The stored set is only checked when some map type lists OSM downloads.
            it.db_downloads?.get(mapTypeOsm)?.forEach { _ ->
                osmAdditional?.forEach { entry ->
                    if (entry == mapObjects.dbName) {
                        osmTempAdditional = entry.replace("_de.db", ".db")
                            .replace("_en.db", ".db")
                            .replace("_fr.db", ".db")
                            .replace("_it.db", ".db")
                    }
                }
            }
        }
        if (mapSourceName in arrayOf(
                "ch_ways.db",
                "ch_wiki.db",
                "chm.db",
                "osm_wetland.db",
                "ch_osm_forest.db",
                "osm_pois.db",
                "ch_oev.db",
                "closedways.db",
                "osm_mtb.db"
            ) || mapSourceName == osmTempAdditional
        ) {
            val args = Bundle().apply {
                // The fragment gets the full database name, with its language suffix kept.
                putString("mapobjectname", mapObjects.dbName)
            }
            supportFragmentManager.commit {
                replace<MapObjectsFragment>(R.id.fragment_container_view, args = args)
                setReorderingAllowed(true)
                addToBackStack("MapObjectSettings")
            }
        } else if (mapSourceName == "bazl.db") {
            supportFragmentManager.commit {
                replace<LegendFragment>(R.id.fragment_container_view)
                setReorderingAllowed(true)
                addToBackStack("AviationSettings")
            }
        } else if (mapSourceName in arrayOf(
                "ch_herden.db",
                "ch_communities.db",
                "ch_schiess.db"
            )
        ) {
            showFragment(MapListFragment())
            isFragmentOpened = true
        }
    }

    override fun onDownloadProgress(downloaded: Long?, total: Long, url: String) {
    }
}
