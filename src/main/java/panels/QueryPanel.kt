package panels

import android.content.Context
import android.view.View
import android.widget.FrameLayout

/** The panel that shows a map query. It stays hidden until it is made active. */
class QueryPanel(context: Context) {
    private val view: View = FrameLayout(context).apply { visibility = View.GONE }

    fun setActive(active: Boolean) {
        view.visibility = if (active) View.VISIBLE else View.GONE
    }

    fun getView(): View? = view

    fun isExpanded(): Boolean = view.visibility == View.VISIBLE
}
