/*
 * Renames a waypoint after the place name at the map's center. It then reloads tracks and puts the
 * name into the fragment's title field.
 */
package com.ralsaria.mapslibrary

import app.ui.WaypointFragment

suspend fun lookupPoiName(activity: MapActivity, id: Long, fragment: WaypointFragment) {
    val networkType = DownloadManager.getNetworkType(activity)
    val mobileMapPreference = activity.prefs.getString(activity.getString(R.string.pref_use_network_data), "0")
    val networkTypeToUse = if (networkType == DownloadManager.NetworkType.WIFI) "0" else mobileMapPreference
    // Continues only on Wi-Fi, or when the network-data preference equals "0"; otherwise it does
    // nothing.
    if (networkTypeToUse != "0") return
    val location = activity.mapView.center
    val name = activity.getPlaceName(location)
    // Names of two characters or fewer leave the waypoint untouched.
    if (name.length > 2) {
        val wp = activity.mapDAO.getWaypoint(id.toInt())
        wp.name = name
        activity.mapDAO.updateWaypoint(wp)
        activity.reloadTracks()
        // The title field is updated through runOnUiThread, not directly from this suspend
        // function.
        activity.runOnUiThread {
            fragment.titleTextEdit.setText(name)
        }
    }
}
