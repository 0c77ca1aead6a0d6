package app.search

import android.database.Cursor
import android.graphics.PointF
import android.widget.CompoundButton
import androidx.recyclerview.widget.RecyclerView
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.MapObjects
import com.ralsaria.mapslibrary.logError
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse
import com.google.android.libraries.places.api.net.PlacesClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SearchFragment : MapListFragment<SearchResult?>() {

    private lateinit var searchCheckBox: CompoundButton

    private var searchChecked: Boolean = false

    private lateinit var listView  // the list view for results
            : RecyclerView
    private lateinit var mainActivity: MapActivity

    // Remote Search
    private var placesClient: PlacesClient? = null

    private lateinit var mapObjectsToSearch: MutableList<MapObjects>

    val coordinateResults: MutableList<Array<String?>> = mutableListOf<Array<String?>>()


    private suspend fun updateResultsCoroutine(newResults: MutableList<SearchResult?>?) {
    }

    private suspend fun searchCoroutine2(
        searchText: String,
        results: MutableList<SearchResult?>
    ) {
        // A query ending in a space, with isMapCh false and searchChecked false, is still searched
        // locally, but the local results and the objects to search are dropped further down.
        val clearCoordinates = (!searchText.isEmpty() && searchText.last() == ' ') && (!mainActivity.mapView.isMapCh && !searchChecked)
        // For searchType 3 only the first map object is searched for routes, and the results are
        // left in cursor order without sorting.
        if (searchType == 3 && !mapObjectsToSearch.isEmpty()) {
            val mapObject = mapObjectsToSearch.first()
            val c = mapObject.searchRoutes(searchText, 0)
            if (c != null) {
                if (c.getCount() > 0) {
                    results.addAll(readCursorResults(c, mapObject))
                }
            }
        } else {
            for (mapObject in mapObjectsToSearch) {
                if (searchType == 3) {
                    val c = mapObject.searchRoutes(searchText, 0)
                    if (c != null) {
                        if (c.getCount() > 0) {
                            results.addAll(readCursorResults(c, mapObject))
                        }
                    }
                    // Each cursor is closed once read, whether or not it had rows.
                    c?.close()
                } else {
                    // With the checkbox ticked, POIs are queried around the current map center and
                    // sorted by float value below; otherwise they are sorted by name, ignoring
                    // case.
                    val mapCenter = if (searchCheckBox.isChecked()) mainActivity.mapView.center else null
                    val c = mapObject.getCursorForPois(searchText, mapCenter)
                    if (c != null) {
                        if (c.getCount() > 0) {
                            results.addAll(readCursorResults(c, mapObject))
                        }
                    }
                    c?.close()
                }
            }
            if (searchCheckBox.isChecked()) {
                results.sortWith(SearchResult.FloatValueComparator())
            } else {
                results.sortWith(SearchResult.MappedComparator(String.CASE_INSENSITIVE_ORDER))
            }
        }

        // Places results from the previous query are cleared on every search; autocompletePlaces
        // may refill this list later.
        coordinateResults.clear()

        if (clearCoordinates) {
            mapObjectsToSearch.clear()
            results.clear()
        }
        // The remote lookup runs only when nothing was found locally and the query has at least 4
        // characters. Because clearCoordinates empties results first, a trailing space forces it.
        if (!mainActivity.mapView.isMapCh && searchText.length > 3 && results.size == 0 && !searchChecked) {
            autocompletePlaces(searchText)
        }
        // The result list is passed to updateResultsCoroutine on the main thread.
        withContext(Dispatchers.Main) {
            updateResultsCoroutine(results)
        }
    }

    fun readCursorResults(c: Cursor, mapObject: MapObjects?): MutableList<SearchResult?> {
        return mutableListOf()
    }

    private fun autocompletePlaces(searchText: String?) {
    }

    /**
     * Fetches details for every prediction and appends each accepted place to coordinateResults as
     * [coordinates, name, address].
     */
    private inner class AutocompleteHandler(
        private val fields: MutableList<Place.Field?>,
        private val fragment: SearchFragment
    ): Function1<FindAutocompletePredictionsResponse, Unit>  {
        override fun invoke(response: FindAutocompletePredictionsResponse) {
            for (prediction in response.getAutocompletePredictions().map { obj: AutocompletePrediction -> obj.getPlaceId() } as MutableList<String?>) {
                val request = FetchPlaceRequest.newInstance(prediction, fields)
                placesClient?.fetchPlace(request)
                    ?.addOnSuccessListener { fetchPlaceResponse: FetchPlaceResponse? ->
                        val location = fetchPlaceResponse!!.getPlace()
                        // x holds latitude and y holds longitude, so the stored key is
                        // "lon|||lat", e.g. 47.37/8.54 gives "8.54|||47.37". A missing location
                        // becomes 0.
                        val coordinates = PointF(
                            (location.location?.latitude?.toFloat() ?:  0.0f),
                            (location.location?.longitude?.toFloat() ?: 0.0f)
                        )
                        // A place is kept only if it has a location and a name and address of at
                        // least 2 characters each.
                        if (location.location != null && location.displayName != null && location.displayName!!.isNotEmpty() && location.displayName!!
                                .length > 1 && location.formattedAddress != null && location.formattedAddress!!.isNotEmpty() && location.formattedAddress!!.length > 1 && location.location!!.latitude.toString()
                                .contains(".") && location.location!!.longitude.toString().contains(".")
                        ) {
                            coordinateResults.add(
                                arrayOf<String?>(
                                    coordinates.y.toString() + "|||" + coordinates.x.toString(),
                                    (if (location.displayName != null) location.displayName else ""),
                                    (if (location.formattedAddress != null) location.formattedAddress else "")
                                )
                            )
                        }
                    }
                    ?.addOnFailureListener { ex: Exception? ->
                        logError(fragment) { "Google Exception: $ex" }
                    }
                    ?.addOnSuccessListener { fetchPlaceResponse: FetchPlaceResponse? ->
                        listView.getAdapter()!!.notifyDataSetChanged()
                    }
            }
        }
    }
}
