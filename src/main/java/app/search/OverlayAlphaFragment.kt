/*
 * Shows one row per overlay of the current zoom level, each with an icon, a label and a seek bar
 * for that overlay's alpha. setLevel must come after onCreateView, because it notifies the adapter
 * through listView. Releasing a seek bar goes through AlphaSeekListener to
 * OverlayAdapter.setOverlayAlpha, which updates mapType.userOverlayAlphas, stores the value in
 * shared preferences and asks the map view to recompute. The save button resets every user alpha
 * to the overlay's own alpha, stores each one, redraws the rows and recomputes the map.
 */
package app.search

import android.content.Context
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.ZoomLevelDesc
import com.ralsaria.smma.R

class OverlayAlphaFragment : Fragment() {

    /**
     * Null until setLevel is called; while null the adapter reports zero rows and onSaveClick does
     * nothing.
     */
    private var level: ZoomLevelDesc? = null

    private lateinit var mainActivity: MapActivity
    private lateinit var listView: RecyclerView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The cast throws if the fragment is hosted by any activity other than MapActivity.
        mainActivity = activity as MapActivity

        val root: View = inflater.inflate(R.layout.fragment_set_overlay_alpha, container, false)

        val buttonSaveAlphas : Button = root.findViewById(R.id.buttonSaveAlphas)
        buttonSaveAlphas.setOnClickListener { onSaveClick() }

        val layoutManager = LinearLayoutManager(mainActivity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        listView = root.findViewById(R.id.overlayRecyclerView);
        listView.adapter = OverlayAdapter()
        listView.layoutManager = layoutManager

        return root
    }

    private fun onSaveClick() {
        if (level == null) return
        // reset the user alpha levels to the overlays' own alphas and save them to the shared preferences
        val alphas = mutableListOf<Float>()
        // This preferences file name is the same one setOverlayAlpha writes to, so both paths
        // share the stored keys.
        val prefs: SharedPreferences =
            requireContext().getSharedPreferences(
                requireContext().packageName + "_" + "preferences", Context.MODE_PRIVATE)
        for ((i, overlay) in level!!.overlays.orEmpty().withIndex()) {
            val alpha = overlay.alpha
            alphas.add(alpha)
            // The key joins the map type's English name and the overlay index, e.g. index 2 gives
            // "overlayAlpha.<name>.2"; apply commits in the background, one edit per overlay.
            prefs.edit().putFloat("overlayAlpha." + level!!.mapType.names!!.en + "." + i, overlay.alpha).apply()
        }
        // Replaces the whole list, so onBindViewHolder reads the reset values when the rows
        // rebind.
        level!!.mapType.userOverlayAlphas = alphas
        // Rebinding the rows moves each seek bar to its reset alpha.
        listView.adapter?.notifyItemRangeChanged(0, level!!.overlays.orEmpty().size)
        mainActivity.mapView.recompute(false, false, "alpha changed")
    }

    /**
     * Touching listView before onCreateView has run throws, since it is lateinit.
     */
    fun setLevel(level: ZoomLevelDesc) {
        this.level = level
        listView.adapter?.notifyDataSetChanged()
    }

    fun getLevel(): ZoomLevelDesc? {
        return level;
    }

    inner class OverlayAdapter() :
        RecyclerView.Adapter<OverlayAdapter.OverlayViewHolder>() {

        inner class OverlayViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val label: TextView = view.findViewById(R.id.overlayAlphaLabel)
            private val icon: ImageView = view.findViewById(R.id.overlayAlphaIconView)
            private val seekBar: SeekBar = view.findViewById(R.id.seekBar);

            fun getIcon(): ImageView {
                return icon;
            }

            fun getSeekBar(): SeekBar {
                return seekBar
            }

            fun getLabel(): TextView {
                return label
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OverlayViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.overlay_row, parent, false)

            return OverlayViewHolder(view)
        }

        override fun onBindViewHolder(holder: OverlayViewHolder, position: Int) {
            val overlay = level!!.overlays!![position]
            // With no user alphas stored, the seek bar starts at 0 rather than at the overlay's
            // own alpha.
            val alpha = (level!!.mapType.userOverlayAlphas?.get(position)?: 0F)
            // Each branch sets the icon, so a recycled row never keeps the previous overlay's
            // bitmap.
            if (level!!.mapType.layericons != null) {
                val base64 = level!!.mapType.layericons!![overlay.layerName]
                if (base64 != null) {
                    val imageAsBytes: ByteArray = Base64.decode(base64, Base64.DEFAULT)
                    val iconBitmap = BitmapFactory.decodeByteArray(
                        imageAsBytes, 0, imageAsBytes.size,
                        mainActivity.mapView.bitmapFactoryOptions)
                    holder.getIcon().setImageBitmap(iconBitmap)
                } else {
                    holder.getIcon().setImageBitmap(null)
                }
            } else {
                holder.getIcon().setImageBitmap(null);
            }
            // the label is read from the names getter for the current language, e.g. getEn
            val resourceKey = overlay.names.javaClass.getMethod("get" + requireContext().getString(R.string.en)
                .replaceFirstChar { if (it.isLowerCase()) it.uppercaseChar() else it }).invoke(overlay.names) as String
            holder.getLabel().text = resourceKey
            // Alpha 0..1 becomes progress 0..100 by rounding, e.g. 0.5 gives 50.
            holder.getSeekBar().progress = Math.round(alpha * 100.0).toInt()
            // A fresh listener is set on every bind, replacing the one a recycled holder had for
            // an older position.
            holder.getSeekBar().setOnSeekBarChangeListener(AlphaSeekListener(position, this))
        }

        override fun getItemCount(): Int {
            // Zero rows when no level is set or the level has no overlays.
            return if (level == null) 0 else
                ( if (level!!.overlays == null ) 0 else level!!.overlays!!.size)
        }

        /**
         * _alpha is seek bar progress 0..100; e.g. 75 becomes 0.75.
         */
        fun setOverlayAlpha(index: Int, _alpha: Float) {
            val alpha = _alpha / 100.0F
            // With no user alphas yet, they start from the overlays' own alphas.
            if (level!!.mapType.userOverlayAlphas == null) {
                level!!.mapType.userOverlayAlphas = level!!.overlays.orEmpty().map { it.alpha }.toMutableList()
            }
            // The index must lie inside the list; when the list is built just above it has one
            // entry per overlay.
            level!!.mapType.userOverlayAlphas!![index] = alpha

            val prefs: SharedPreferences =
                requireContext().getSharedPreferences(
                    requireContext().packageName + "_" + "preferences", Context.MODE_PRIVATE)
            // Same key layout as onSaveClick, so a saved reset overwrites values stored here.
            prefs.edit().putFloat("overlayAlpha." + level!!.mapType!!.names!!.en + "." + index, alpha).apply()
            mainActivity.mapView.recompute(false, false, "alpha changed")
        }
    }

    inner class AlphaSeekListener(private val position: Int, val adapter: OverlayAdapter) :
        SeekBar.OnSeekBarChangeListener {
        /**
         * Only the release of the thumb applies a value, so intermediate progress while dragging
         * neither saves nor recomputes.
         */
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        }
        override fun onStartTrackingTouch(seekBar: SeekBar) {
        }
        override fun onStopTrackingTouch(seekBar: SeekBar) {
            Log.v("smma", "Stopped tracking SeekBar " + position)
            adapter.setOverlayAlpha(position, seekBar.progress.toFloat())
        }
    }


}
