/*
 * Holds one menu item's label, icon, id, visibility and selection flags and its click callback,
 * and builds a view for it when asked. createView inflates the entry layout and connects the icon
 * button to onClickAction. When the entry is the only one, it enlarges the frame, button and
 * curved label by 1.4 and shrinks the label text by the same factor.
 */
package app.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import app.util.ColorResolver
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.LayoutIds
import com.ralsaria.mapslibrary.R
import com.ralsaria.mapslibrary.gui.TextArc

class MenuEntry(
    val name: String,
    val textRes: Int,
    val iconRes: Int,
    val id: Int,
    var visible: Boolean = true,
    var selected: Boolean = false,
    val showInSettings: () -> Boolean = { true },
    val onClickAction: (View) -> Unit,
) {
    fun createView(context: Context, root: ViewGroup, single: Boolean): FrameLayout {
        val inflater = LayoutInflater.from(context)
        // The entry is inflated against root without attaching, so the XML layout params are kept.
        // Their width and height are later multiplied as fixed pixel sizes.
        val view = inflater.inflate(LayoutIds.menu_entry, root, false) as FrameLayout
        view.id = id

        val imageButton = view.findViewById<ImageButton>(R.id.menu_button)
        val textArc = view.findViewById<TextArc>(R.id.menu_text_arc)

        imageButton.setImageDrawable(ColorResolver.getDrawable(context, iconRes))

        imageButton.setOnClickListener { onClickAction(it) }

        val density = GeoUtils.dpToPx(1f, context)
        // For example, an 80 px wide frame becomes 112 px when the entry is single; otherwise
        // sizes stay as inflated.
        val scale=if(single) 1.4f else 1.0f

        val frameLayoutParams = FrameLayout.LayoutParams(
            (view.layoutParams.width*scale).toInt(),
            (view.layoutParams.height*scale).toInt()
        )
        // The 4 dp left margin is applied in both modes.
        frameLayoutParams.leftMargin = (4 * density).toInt()
        view.layoutParams = frameLayoutParams

        if (single) {
            val buttonParams = FrameLayout.LayoutParams(
                (imageButton.layoutParams.width * scale).toInt(),
                (imageButton.layoutParams.height * scale).toInt()
            )
            buttonParams.topMargin = 0
            buttonParams.bottomMargin = 0
            imageButton.layoutParams = buttonParams

            val arcParams = FrameLayout.LayoutParams(
                (textArc.layoutParams.width * scale).toInt(),
                (textArc.layoutParams.height * scale).toInt()
            )
            // The top margin is density scaled to 21 dp when single, while the left margin of 14
            // is raw pixels.
            arcParams.topMargin = (15 * scale * density).toInt()
            arcParams.leftMargin = (10 * scale).toInt()
            arcParams.bottomMargin = 0
            textArc.layoutParams = arcParams
            // At density 2 this gives 30 / 1.4, truncated to 21.
            textArc.setTextSize((15 * density / scale).toInt())
        }

        // only these entries show their curved label
        if (name != "information" && name != "menu") {
            textArc.visibility = View.GONE
        }

        return view
    }
}
