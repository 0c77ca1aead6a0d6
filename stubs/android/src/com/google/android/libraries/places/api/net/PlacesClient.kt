// Stand-in for the Google Places SDK's client and its requests and responses
// (com.google.android.libraries.places.api.net), with the members SearchFragment calls: autocomplete matches the
// query against the start of the words of each known place's name and address, fetch returns the requested fields.
package com.google.android.libraries.places.api.net

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import java.text.Normalizer

class PlacesClient internal constructor(private val places: List<Place>) {

    fun findAutocompletePredictions(request: FindAutocompletePredictionsRequest): Task<FindAutocompletePredictionsResponse> {
        val query = normalize(request.query).trim()
        val wordStart = Regex("(^|[\\s,.-])" + Regex.escape(query))
        val hits = places.indices.filter { i ->
            val place = places[i]
            query.isNotEmpty() && (request.typesFilter.isEmpty() || place.type in request.typesFilter) &&
                wordStart.containsMatchIn(normalize(place.displayName + ", " + place.formattedAddress))
        }.sortedBy { !wordStart.containsMatchIn(normalize(places[it].displayName!!)) }
        // The prediction ids are "place-" plus the index in the fixed list, for example "place-6"
        // for Luzern, and fetchPlace parses them back. The SDK's place ids are opaque.
        return Tasks.forResult(FindAutocompletePredictionsResponse(hits.take(5).map { AutocompletePrediction("place-$it") }))
    }

    fun fetchPlace(request: FetchPlaceRequest): Task<FetchPlaceResponse> {
        val place = places.getOrNull(request.placeId.removePrefix("place-").toIntOrNull() ?: -1)
            ?: return Tasks.forException(ApiException(Status(CommonStatusCodes.ERROR, "Unknown place id ${request.placeId}")))
        val fields = request.placeFields
        return Tasks.forResult(FetchPlaceResponse(Place(
            place.displayName.takeIf { Place.Field.DISPLAY_NAME in fields },
            place.formattedAddress.takeIf { Place.Field.FORMATTED_ADDRESS in fields },
            place.location.takeIf { Place.Field.LOCATION in fields })))
    }

    // lower case without accents, so that "zur" finds "Zürich"
    private fun normalize(text: String) =
        Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{Mn}"), "")
}

class FindAutocompletePredictionsRequest private constructor(val query: String, val typesFilter: List<String>) {
    class Builder internal constructor() {
        private var query = ""
        private var typesFilter = emptyList<String>()

        fun setQuery(query: String) = apply { this.query = query }
        fun setTypesFilter(typesFilter: List<String>) = apply { this.typesFilter = typesFilter }
        /**
         * The session token is dropped, while the SDK uses it to group a session's requests.
         */
        fun setSessionToken(sessionToken: AutocompleteSessionToken?) = this
        fun build() = FindAutocompletePredictionsRequest(query, typesFilter)
    }

    companion object {
        fun builder() = Builder()
    }
}

class FindAutocompletePredictionsResponse internal constructor(val autocompletePredictions: List<AutocompletePrediction>)

class FetchPlaceRequest private constructor(val placeId: String, val placeFields: List<Place.Field>) {
    companion object {
        fun newInstance(placeId: String, placeFields: List<Place.Field>) = FetchPlaceRequest(placeId, placeFields)
    }
}

class FetchPlaceResponse internal constructor(val place: Place)
