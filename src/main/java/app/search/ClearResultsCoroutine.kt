/*
 * Replaces the fragment's results with an empty list and redraws the list view.
 */
package app.search

internal class ClearResultsCoroutine(private val fragment: SearchFragment) {
    suspend operator fun invoke() {
        fragment.resultItems = ArrayList()
        fragment.listView.adapter!!.notifyDataSetChanged()
    }
}
