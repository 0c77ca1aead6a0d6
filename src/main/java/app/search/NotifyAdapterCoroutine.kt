/*
 * Runs on the main dispatcher after a lookup: it appends the found name to the parsed coordinate
 * text and refreshes a visible list.
 */
package app.search

import android.view.View
import com.ralsaria.smma.R

internal class NotifyAdapterCoroutine(
    private val text: String,
    private val fragment: SearchFragment,
) {
    suspend operator fun invoke() {
        // Example: text "X" adds a new line "(<parse-in label> X)"; empty text leaves the text
        // unchanged.
        if (text != "") {
            fragment.parsedCoordinateText =
                fragment.parsedCoordinateText + "\n" + "(" + fragment.getString(R.string.text_overlay_parse_in) + " " + text + ")"
        }
        if (fragment.listView.visibility == View.VISIBLE) {
            fragment.listView.adapter!!.notifyDataSetChanged()
        }
    }
}
