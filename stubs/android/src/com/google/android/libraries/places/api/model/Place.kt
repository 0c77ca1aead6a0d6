// Stand-in for the Google Places SDK's model classes (Place, AutocompletePrediction, AutocompleteSessionToken),
// with the members SearchFragment calls; see Places.kt.
package com.google.android.libraries.places.api.model

import com.google.android.gms.maps.model.LatLng

class Place internal constructor(
    val displayName: String?,
    val formattedAddress: String?,
    val location: LatLng?,
    internal val type: String = "",
) {
    enum class Field { LOCATION, DISPLAY_NAME, FORMATTED_ADDRESS }
}

class AutocompletePrediction internal constructor(val placeId: String)

class AutocompleteSessionToken private constructor() {
    companion object {
        fun newInstance() = AutocompleteSessionToken()
    }
}
