/*
 * Passes mapView.trackToEdit to the delegate's onTrackEdited, throwing if it is null.
 */
package com.ralsaria.mapslibrary

internal class EditTrackAction(
    private val mapView: MapView
) : () -> Unit {
    override fun invoke() =
        mapView.delegate.onTrackEdited(track = mapView.trackToEdit!!)
}
