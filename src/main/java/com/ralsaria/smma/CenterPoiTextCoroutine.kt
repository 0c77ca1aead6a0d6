/*
 * Names a stored waypoint after the place at the map's current center. When data use is allowed,
 * it resolves a place name, saves it on the waypoint through mapDAO, reloads the tracks, and then
 * shows the name in the fragment's title field. The lookup, database write and reload run on the
 * calling coroutine's thread, and only the text field update is posted to the UI thread.
 */
package com.ralsaria.smma

import com.ralsaria.mapslibrary.DownloadManager

import app.ui.WaypointFragment

private fun setTextOnView(fragment: WaypointFragment, text: String) {
    fragment.titleTextEdit.setText(text)
}

internal suspend fun centerPoiTextCoroutine(
    activity: MainActivity,
    poiId: Long,
    fragment: WaypointFragment
) {
    val isWifi = DownloadManager
        .getNetworkType(activity) == DownloadManager.NetworkType.WIFI
    // A missing preference reads as "0". On Wi-Fi the value is read but then ignored.
    val dataPreference = activity.prefs
        .getString(activity.getString(R.string.settings_data_key), "0")
    // Look up the place name only on Wi-Fi or when the data setting is "0"
    if ((if (isWifi) "0" else dataPreference) == "0") {
        val text = activity.getPlaceName(
            activity.mapView.center
        )
        // A name of two characters or fewer, such as an empty lookup result, leaves the waypoint
        // unchanged.
        if (text.length > 2) {
            val point = activity.mapDAO.getWaypoint(poiId.toInt())
            point.name = text
            activity.mapDAO.updateWaypoint(point)
            activity.reloadTracks()
            activity.runOnUiThread {
                setTextOnView(fragment, text)
            }
        }
    }
}
