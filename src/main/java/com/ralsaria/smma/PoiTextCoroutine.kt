package com.ralsaria.smma

import android.graphics.PointF

import com.ralsaria.mapslibrary.DownloadManager

import fragments.PoiFragment

/**
 * Touches a view, so it must run on the main thread.
 */
private fun setTextOnView(fragment: PoiFragment, text: String) {
    fragment.getTitleTextEdit().setText(text)
}

/**
 * Names the waypoint after the place found at the given point.
 */
internal suspend fun poiTextCoroutine(
    activity: MainActivity,
    point: PointF,
    poiId: Long,
    fragment: PoiFragment
) {
    val isWifi = DownloadManager
        .getNetworkType(activity) == DownloadManager.NetworkType.WIFI
    // A missing setting counts as "0", so lookups are allowed by default.
    val dataPreference = activity.getPrefs()
        .getString(activity.getString(R.string.settings_data_key), "0")
    // Look up the place name only on Wi-Fi or when the data setting is "0"
    if ((if (isWifi) "0" else dataPreference) == "0") {
        val text = activity.getPlaceName(point)
        // Names of two characters or fewer are dropped and the waypoint keeps its name.
        if (text.length > 2) {
            // The Long id is narrowed with toInt(), which keeps only the low 32 bits.
            val point1 = activity.getMapDAO().getWaypointById(poiId.toInt())
            point1.name = text
            activity.getMapDAO().updateWaypoint(point1)
            activity.reloadTracks()
            // Saved and reloaded first; only the view update is sent to the main thread.
            activity.runOnUiThread {
                setTextOnView(fragment, text)
            }
        }
    }
}
