/*
 * Shows one row per entry of stringList, pairing each title with an optional image, link icon and
 * selection tint taken from parallel lists at the same index. onCreateViewHolder inflates a row
 * and wires the row click once. onBindViewHolder hands every rebind to bindItem, which resets
 * recycled state before filling it. Row clicks go to the callback from setOnItemClickListener, and
 * icon clicks open the matching urlLinks entry through ProfileManager.
 */
package app.search

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.data.ProfileManager
import com.ralsaria.smma.R
import app.util.ColorResolver
import androidx.core.graphics.drawable.DrawableCompat

/**
 * imageList must be at least as long as stringList because it is read without a size check.
 * objectList and urlLinks may be shorter; rows past their end count as unselected and without a
 * link.
 */
class ImageListAdapter (private val context: Context,
                        private val stringList:List<String>,
                        private val imageList:List<Any?>,
                        private val objectList:List<Any?>,
                        private val tintColor:Int,
                        private val urlLinks:List<String>):
    RecyclerView.Adapter<ImageListAdapter.ItemViewHolder>() {

    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.titleView)
        val imageView: ImageView = view.findViewById(R.id.imageView)
        val iconView: ImageView = view.findViewById(R.id.icon)
    }

    private var onItemClickListener: ((Int) -> Unit)? = null


    private fun openUrl(index:Int, v:View){
        ProfileManager.openUrl(urlLinks[index], context)
    }

    private fun onItemClick(holder: ItemViewHolder, v:View){
        // The position is read at click time, not bind time, so it follows moved items. It can be
        // RecyclerView.NO_POSITION once the item is gone.
        onItemClickListener?.invoke(holder.absoluteAdapterPosition)
    }

    fun bindItem(holder: ItemViewHolder, index:Int){

        holder.titleView.text = stringList[index]
        holder.itemView.setBackgroundColor(Color.BLACK)

        // Clears the drawable left over from a recycled row, so entries that are null, or neither
        // Bitmap nor Int, show no image.
        holder.imageView.setImageDrawable(null)
        val param = imageList[index]

        if (param != null) {

            if(param is android.graphics.Bitmap){
                // Logica per Bitmap
                holder.imageView.setImageBitmap(param)
            } else if(param is Int){
                // Logica per R.drawable...
                val drawable = ColorResolver.getDrawable(this.context, param)

                drawable?.let {
                    DrawableCompat.setTint(it, tintColor)
                    holder.imageView.setImageDrawable(it)}
            }

        }

        // An empty string and a missing entry both hide the icon. The click listener captures the
        // bound index and is replaced on each rebind.
        if( (urlLinks.size > index) && urlLinks[index].count() > 0){
            holder.iconView.visibility = View.VISIBLE
            holder.iconView.setOnClickListener { v->openUrl(index, v) }
        } else {
            holder.iconView.visibility = View.GONE
        }

        when {
            (holder.imageView.drawable != null) && (objectList.size > index) && (objectList[index] == "selected") -> {
                DrawableCompat.setTint(holder.imageView.drawable, tintColor)
            }
            else -> {
                // Also removes the tint applied above to resource drawables, so a tint only stays
                // on rows marked "selected".
                holder.imageView.drawable?.let { DrawableCompat.setTintList(it, null) }
            }
        }

        if(Build.VERSION.SDK_INT <= 25){
            holder.titleView.maxLines = 3
        } else
            holder.titleView.maxLines = 1

    }

    override fun onBindViewHolder(holder: ItemViewHolder, index:Int) {
        bindItem(holder, index)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType:Int): ItemViewHolder {

        val adapterLayout = LayoutInflater.from(context)
            .inflate(R.layout.view_row_item, parent, false)

        val holder:ItemViewHolder = ItemViewHolder(adapterLayout)

        holder.itemView.setOnClickListener { v -> onItemClick(holder, v) }

        return holder
    }


    fun setOnItemClickListener(listener: ((Int) -> Unit)?) {
        onItemClickListener = listener
    }

    override fun getItemCount(): Int {
        return stringList.size
    }

}
