/*
 * Refreshes the fragment's empty-state view, using llmCalculation, each time the adapter reports a
 * full data change.
 */
package app.search

import androidx.recyclerview.widget.RecyclerView

class LayoutReadyListener(private val fragment: SearchFragment) :
    RecyclerView.AdapterDataObserver() {

    override fun onChanged() {
        super.onChanged()
        fragment.updateEmptyState(fragment.llmCalculation)
    }
}
