/*
 * When invoked, adds the URL to DownloadManager.cancelledUrls, hides the object list, clears its
 * downloading flag, reapplies visibility and removes its message-bar entry keyed by dbName.
 */
package com.ralsaria.mapslibrary

internal class DownloadFinishedAction(private val url: String, private val mapObjects: MapObjectList) : () -> Unit {

    fun registerDatabaseAndRefresh() {
        DownloadManager.cancelledUrls.add(url)

        mapObjects.showObjects = false
        mapObjects.isDownloading = false
        mapObjects.applyVisibility()

        mapObjects.mapView.messageBar.removeMessage(mapObjects.dbName)
    }

    override fun invoke() {
        registerDatabaseAndRefresh()
    }
}
