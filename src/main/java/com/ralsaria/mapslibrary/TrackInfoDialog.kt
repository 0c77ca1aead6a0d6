package com.ralsaria.mapslibrary

import androidx.appcompat.app.AlertDialog
import app.data.Track

/**
 * Shows a track's name with its length, climb, descent and walking time.
 */
class TrackInfoDialog(private val mapView: MapView) {

    fun show(track: Track) {
        AlertDialog.Builder(mapView.context)
            .setTitle(track.name)
            .setMessage(track.describe(0, false, 4, mapView.whichTrackInfoIcon()))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
