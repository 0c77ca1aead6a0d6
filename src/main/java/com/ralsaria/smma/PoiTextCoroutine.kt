/*
 * Names a stored waypoint after the place at a given screen point. When data use is allowed, it
 * resolves the point's place name, saves it on the waypoint through mapDAO, reloads the tracks,
 * and then shows the name in the fragment's title field. Everything except the text field update
 * runs on the calling coroutine's thread.
 */
package com.ralsaria.smma

import android.graphics.PointF

import com.ralsaria.mapslibrary.DownloadManager

import app.ui.WaypointFragment

private fun setTextOnView(fragment: WaypointFragment, text: String) {
    fragment.titleTextEdit.setText(text)
}

internal suspend fun poiTextCoroutine(
    activity: MainActivity,
    point: PointF,
    poiId: Long,
    fragment: WaypointFragment
) {
    val isWifi = DownloadManager
        .getNetworkType(activity) == DownloadManager.NetworkType.WIFI
    val dataPreference = activity.prefs
        .getString(activity.getString(R.string.settings_data_key), "0")
    // Look up the place name only on Wi-Fi or when the data setting is "0"
    if ((if (isWifi) "0" else dataPreference) == "0") {
        val text = activity.getPlaceName(point)
        // A name of two characters or fewer leaves the waypoint and the title field unchanged.
        if (text.length > 2) {
            val point1 = activity.mapDAO.getWaypoint(poiId.toInt())
            point1.name = text
            activity.mapDAO.updateWaypoint(point1)
            activity.reloadTracks()
            // Android views must be changed on the UI thread, so only setText is posted there.
            activity.runOnUiThread {
                setTextOnView(fragment, text)
            }
        }
    }
}
