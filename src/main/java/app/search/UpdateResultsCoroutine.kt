/*
 * Installs new search results on the fragment, shows their count capped as ">500", and redraws the
 * list.
 */
package app.search

import com.ralsaria.mapslibrary.PointObjectFull

internal class UpdateResultsCoroutine(
    private val fragment: SearchFragment,
    private val results: List<PointObjectFull>,
) {
    suspend operator fun invoke() {
        fragment.resultItems = results
        if (fragment.listView.adapter != null) {
            fragment.searchResults.text =
                if (fragment.listView.adapter!!.itemCount < 500) {
                    fragment.listView.adapter!!.itemCount.toString()
                } else {
                    ">500"
                }
        }
        fragment.listView.adapter?.notifyDataSetChanged()
    }
}
