/*
 * Shows the given text in the map's message bar, then sets its expiry.
 */
package com.ralsaria.mapslibrary

fun waypointImport(activity : MapActivity, msg: String) {
    activity.mapView.messageBar.showMessage("waypointImport", 1200, msg)
    activity.mapView.messageBar.setMessageExpiry("waypointImport",7000)
}
