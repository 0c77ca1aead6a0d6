/*
 * Turns a routed list of map points into a named track, places it first in the map view's track
 * list, and hands it to the track editor. A null route instead redraws the map and shows an
 * expiring no-route message. The name comes from the names at the route's ends, filled in by place
 * lookup when the network setting allows. If those names are missing, a timestamp name is used.
 * When a TrackEditFragment is already added, mergeIntoTrack chooses between swapping only its
 * points and replacing its whole track.
 */
package com.ralsaria.mapslibrary

import android.graphics.Color
import android.graphics.PointF
import android.util.Log
import app.data.Track
import app.data.Trackpoint
import app.ui.TrackEditFragment
import java.util.Date
import kotlin.jvm.internal.Ref

suspend fun routePlanning(activity: MapActivity, points: Ref.ObjectRef<List<PointF>?>, mergeIntoTrack: Boolean) {
    // A null point list means no route was found; this redraws the map and shows the no-route
    // message with an expiry.
    if (points.element == null) {
        activity.mapView.recompute(reason = "routing")
        activity.mapView.messageBar.showMessage(
            "noRoute",
            930,
            activity.getString(R.string.no_route)
        )
        activity.mapView.messageBar.setMessageExpiry("noRoute", 2000)
        return
    }
    val track = Track()
    val trackRef = Ref.ObjectRef<Track>()
    trackRef.element = track
    trackRef.element!!.modifiedCoors = true
    if (activity.getAppKey() == "other" || activity.getAppKey() == "BWM") {
        trackRef.element!!.color = Color.parseColor("#FF0000F2")
    }

    val time: Long = System.currentTimeMillis()
    trackRef.element!!.timestamp = time
    var start = activity.nameObjects.getNameAt(points.element!!.get(0))
    var end = activity.nameObjects.getNameAt(points.element!!.last())
    val networkType = DownloadManager.getNetworkType(
        activity
    )
    val mobileMapPreference = activity.prefs.getString(
        activity.getString(R.string.pref_use_network_data),
        "0"
    )
    val networkTypeToUse = if (networkType == DownloadManager.NetworkType.WIFI) "0" else mobileMapPreference
    // Place lookup runs only when isMapCh is false, an end name is empty, and Wi-Fi or the "0"
    // preference applies. Any exception is swallowed, so the names found so far stay.
    if (!activity.mapView.isMapCh && (start.isEmpty() || end.isEmpty()) && networkTypeToUse == "0") {
        // fill in missing names via place lookup; a failed lookup keeps what is known
        try {
            if (start.length < 2) start = activity.getPlaceName(points.element!!.first())
            if (end.length < 2) end = activity.getPlaceName(points.element!!.last())
        } catch (e: Exception) {
        }
    }

    var name = end
    // Example: "Bonn" and "Köln" give "Bonn - Köln". "" and "Köln" give "Köln". "Bonn" and "" give
    // "Bonn". A "POI" end, or both names shorter than two characters, gives "Route <timestamp>".
    if (start != "POI" && end != "POI" && (start.length >= 2 || end.length >= 2)) {
        if (start != "" || end.length <= 2) {
            name = if (end == "" && start.length > 2) start
            else "$start - $end"
        }
    } else {
        name = "Route " + GeoUtils.formatIsoDateTime(Date(time))
    }
    trackRef.element!!.name = name

    for (p in points.element!!) {
        val tp = Trackpoint(0, false, p)
        trackRef.element!!.addTrackPoint(tp)
    }

    // now insert the new track
    var newTrackID: Int

    // An existing first track keeps its id and only takes the new points. An empty list gets the
    // new track inserted at index 0 with id 0.
    if (activity.mapView.tracks.isNotEmpty()) {
        newTrackID = activity.mapView.tracks[0].id
        activity.mapView.tracks[0].trackPoints =
            trackRef.element!!.trackPoints
    } else {
        activity.mapView.tracks.add(0, trackRef.element!!)
        newTrackID = 0
    }
    activity.mapView.tracks[0].id = newTrackID

    // When the first track's id is 0, the route track is passed through uniqueTrackName.
    if (!(activity.mapView.tracks[0].id != 0)) {
        trackRef.element = activity.uniqueTrackName(trackRef.element!!)
    } else {
        Log.i("startRoutePlanning", "valid TrackID")
    }

    activity.mapView.recompute(reason = "routing")

    // check if TrackEditFragment is visible and hand over track so user
    // can save it if desired
    val frag = activity.currentFragment
    // Without an added TrackEditFragment, a new editor is shown for the first track with saving
    // allowed. Otherwise the visible editor is updated on the UI thread.
    if (!(frag is TrackEditFragment && frag.isAdded)) {
        // it is not
        if (activity.mapView.tracks.size > 0) {
            activity.mapView.tracks[0].preventSaveDialogue = false
            activity.mapView.tracks[0].modifiedCoors =
                trackRef.element!!.modifiedCoors
            // show it
            activity.showFragment(TrackEditFragment())
        }
    } else {
        activity.runOnUiThread {
            frag.setEditMode(false)
            frag.setSaveEnabled(true)
            if (mergeIntoTrack) {
                frag.track!!.trackPoints =
                    trackRef.element!!.trackPoints
                frag.track!!.modifiedCoors =
                    trackRef.element!!.modifiedCoors
            } else {
                frag.track = trackRef.element
            }
            frag.setEditMode(false)
            frag.redrawGraph()
        }
    }
}
