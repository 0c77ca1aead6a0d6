/*
 * Binds list rows in which position n reads stringList, imageList, objectList and urlList at the
 * same index, giving plain, bold or HTML text, an icon and an optional link button. getCount
 * follows stringList, and imageList is read at every position without a bounds check. Rows are
 * recycled through a ViewHolder kept in the view tag. Subclasses can draw icons for image-less
 * rows by overriding bindCustomImage.
 */
package app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import app.data.ProfileManager
import com.ralsaria.mapslibrary.AppStrings
import com.ralsaria.mapslibrary.ColorRes
import com.ralsaria.mapslibrary.LayoutIds
import com.ralsaria.mapslibrary.R

open class TouchObjectListAdapter(private val context: Context, private val stringList: List<String>,
                                  private val imageList: List<Any?>,
                                  private val objectList: List<Any>,
                                  private val tintColor:Int,
                                  private val urlList:List<String> = listOf(""))
				: BaseAdapter() {
	
	@Suppress("DEPRECATION")
	override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
		val view: View
		val viewHolder: ViewHolder

		if (convertView == null) {
			val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
			view = inflater.inflate(LayoutIds.touch_object_list_item, parent, false)
			viewHolder = ViewHolder(view)
			view.tag = viewHolder
		} else {
			view = convertView
			viewHolder = convertView.tag as ViewHolder
		}
		// loadImageDrawable repaints HTML rows, so each bind restores a fresh copy of the original
		// background; without it a recycled row would keep that color.
		view.background = viewHolder.defaultBackground?.newDrawable()
		
		if(objectList.size>position) {
			// Plain selected rows keep this bold text because the later text assignment is skipped
			// for them; HTML rows are overwritten.
			if (objectList[position] == "selected") {
				val styledText: SpannableStringBuilder = SpannableStringBuilder()
				val boldSpan: StyleSpan = StyleSpan(Typeface.BOLD)
				var start: Int = styledText.length
				styledText.append(stringList[position])
				styledText.setSpan(boldSpan, start, styledText.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

				viewHolder.textView.text = styledText
			}
		}
				

		// Converts rgb() colors in the description text to html hex colors, e.g.
		// color:rgb(255 235 77);
		val pattern = "color:\\s*rgb\\((\\d+)\\s+(\\d+)\\s+(\\d+)\\);"

		// Only text containing an img, span or div tag is parsed as HTML; any other text is shown
		// unchanged.
		val withHtml = (stringList[position].contains("<img") || stringList[position].contains("<span") || stringList[position].contains("<div"))
		// For example, color:rgb(255 235 77); becomes color:#ffeb4d;. %02x pads to two digits but
		// does not cap, so 300 gives 12c.
		var newText = pattern.toRegex()  // Convert the pattern string to a Regex
			.replace(stringList[position]) { matchResult: MatchResult ->
				// Look up groups, parse their decimal values and write them as hex
				val r = matchResult.groupValues[1]
				val g = matchResult.groupValues[2]
				val b = matchResult.groupValues[3]
				java.lang.String.format("color:#%02x%02x%02x;", r.toInt(), g.toInt(), b.toInt())
			}

		if(withHtml) {
			newText = newText.replace("<br/>", " ")
				newText = newText.replace("<br>", " ")
				newText = "<body>$newText</body>"
		}

		val text:CharSequence =
			if(withHtml)
				Html.fromHtml(newText, Html.FROM_HTML_MODE_COMPACT, { source -> loadImageDrawable(view, viewHolder, source) }, null)
				else
			   stringList[position]

		if (!(objectList.size > position && objectList[position] == "selected") || withHtml)
			viewHolder.textView.text = text

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1)
			viewHolder.textView.maxLines = 3
		else
			viewHolder.textView.maxLines = 1

		// The link shows only when urlList reaches this position and the entry is non-empty and
		// not NULL in any letter case, so null also hides it.
		if (position < urlList.size && urlList[position].isNotEmpty() && urlList[position].uppercase() != "NULL")
				{
				viewHolder.linkButton.visibility = View.VISIBLE
				viewHolder.linkButton.setOnClickListener {

					openUrl(position, it)
				}
			}
			else
				viewHolder.linkButton.visibility = View.GONE





		val imageView = viewHolder.imageView
		if (imageList[position] != null) {
			if(imageList[position] is Bitmap) {
				val bitmap = imageList[position] as Bitmap
				imageView.setImageBitmap(bitmap)
			} else if(imageList[position] is Int) {
				val resId = imageList[position] as Int

				val drawableTmp = ContextCompat.getDrawable(context, resId)!!
				val drawable = DrawableCompat.wrap(drawableTmp)

				if (stringList[position] == context.getString(AppStrings.highlighted_entry) || (objectList.count() > position && objectList[position] == "selected"))
					DrawableCompat.setTint(drawable, tintColor)
				else
					DrawableCompat.setTintList(drawable, null)

				imageView.setImageDrawable(drawable)
			}
		} else {
			// objectList must cover this position, because it is read here without a check.
			imageView.setImageDrawable(null)
			bindCustomImage(imageView, objectList[position])
		}

		return view
	}

	open fun bindCustomImage(imageView: ImageView, touchedObject : Any) {
		return;
	}

	/**
	 * Called for each img source. The source must parse as a decimal resource id, or null is
	 * returned. A found drawable gets a fixed 80 by 80 pixel size, and each call also recolors the
	 * row background.
	 */
	private fun loadImageDrawable(view: View?, viewHolder: ViewHolder, source: String?): Drawable? {
		view?.setBackgroundColor(ContextCompat.getColor(this.context, ColorRes.html_entry_background))

		var drawable: Drawable? = null

		source?.toIntOrNull()?.let { resId ->
			drawable = ContextCompat.getDrawable(viewHolder.textView.context, resId)

			// fixed icon size in pixels
			val sizeInPixels = 80
			drawable?.setBounds(0, 0, sizeInPixels, sizeInPixels)
		}
		return drawable
	}

	private fun openUrl(position: Int, view: View) {
		val url = urlList[position]
		ProfileManager.openUrl(url, context)
	}

	override fun getItemId(position: Int): Long {
		return position.toLong()
	}

	override fun getItem(position: Int): Any {
		return stringList[position]
	}

	override fun getCount(): Int {
		return stringList.size
	}

	inner class ViewHolder(view: View) {
		val textView: TextView = view.findViewById(R.id.item_text)
		val imageView: ImageView = view.findViewById(R.id.item_icon)
		val linkButton: ImageView = view.findViewById(R.id.link_button)
		/**
		 * Captured once at inflation so every bind can restore the original background.
		 */
		val defaultBackground: Drawable.ConstantState? = view.background?.constantState
	}
}
