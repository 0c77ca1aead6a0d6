/*
 * Hides the soft keyboard whenever the result list starts dragging or settling, so scrolling
 * dismisses input.
 */
package app.search

import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class KeyboardHidingScrollListener(
    private val inputManagerRef: Ref.ObjectRef<*>,
    private val fragment: SearchFragment,
) : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        // Dragging and settling both trigger hiding; returning to idle does nothing.
        if (newState != RecyclerView.SCROLL_STATE_IDLE) {
            // The shared reference must hold an InputMethodManager, or the cast throws.
            val inputManager = inputManagerRef.element as InputMethodManager
            inputManager.hideSoftInputFromWindow(fragment.view?.windowToken, 0)
        }
    }
}
