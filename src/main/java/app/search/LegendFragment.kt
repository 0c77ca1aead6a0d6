/*
 * Shows a fixed list of seven map legend entries in a RecyclerView inside the activity's bottom
 * sheet. onCreateView finds the activity's map object list whose dbName is built from a string
 * resource, takes four of its entries as the toggleable map types and wires up LegendAdapter;
 * onViewCreated then expands the sheet. Tapping a row replaces the fragment container with an
 * InfoWebFragment for that entry. The first four rows also carry a toggle button that switches
 * groups of POIs, lines or areas on the map and rebinds the row. The adapter's three lists and
 * mapTypes are all read by position, so their order must stay aligned.
 */
package app.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralsaria.mapslibrary.MapObjectList
import com.ralsaria.mapslibrary.Showable
import com.ralsaria.smma.MainActivity
import com.ralsaria.smma.R
import com.google.android.material.bottomsheet.BottomSheetBehavior

class LegendFragment : Fragment() {
    /**
     * Set in onCreateView from the hosting activity, which must be a MainActivity or the cast
     * throws; the adapter later uses it for the fragment manager.
     */
    private lateinit var mainActivity: MainActivity
    lateinit var listView: RecyclerView
    lateinit var mapObjects: MapObjectList
    /**
     * Holds four entries, one per toggleable row: row i reads mapTypes[i], and onBindViewHolder
     * only does so for positions 0 to 3.
     */
    lateinit var mapTypes: List<Showable>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mainActivity = activity as MainActivity
        // Picks the list whose dbName is "bazl_" plus the files string plus ".db"; the !! throws
        // if the activity holds no such list, so that list must be loaded before this fragment is
        // created.
        mapObjects =
            mainActivity.mapObjects.firstOrNull { it.dbName == "bazl_" + getString(
                R.string.files
            ) + ".db" }!!
        // Two POIs and two area types taken from fixed indices; their isShow and setShow carry
        // each toggle row's state.
        mapTypes = listOf<Showable>(
            mapObjects.pois.get(0), mapObjects.pois.get(24),
            mapObjects.areaTypes[3], mapObjects.areaTypes[8]
        )

        val view = inflater.inflate(R.layout.places_fragment, container, false)

        // The places layout is reused, so its search field serves as the legend title.
        view.findViewById<TextView>(R.id.searchField).text =
            requireContext().getString(R.string.legend)
        val layoutManager = LinearLayoutManager(mainActivity)
        layoutManager.orientation = RecyclerView.VERTICAL
        listView = view.findViewById(R.id.recyclerview)
        listView.adapter = LegendAdapter()
        listView.layoutManager = layoutManager

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Expands the activity's bottom sheet as soon as the legend view exists, so the whole list
        // is visible.
        mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    inner class LegendAdapter : RecyclerView.Adapter<LegendAdapter.LegendViewHolder>() {
        /**
         * The three lists are parallel: one position selects the label, the row icon and the
         * directory passed to InfoWebFragment. getItemCount takes its size from legendLabels, so
         * an entry added to one list must be added to all three.
         */
        private val legendLabels: List<Int> = listOf(
            R.string.legend_obstacles_turbines, R.string.legend_airports_helipads,
            R.string.legend_drones, R.string.legend_airspace_shvs, R.string.legend_icao,
            R.string.legend_saleplanes, R.string.legend_nature
        )

        private val drawables: List<Int> = listOf(
            R.drawable.obstacle_legend_de, R.drawable.airport_legend_de, R.drawable.droneflughinweise,
            R.drawable.shv_airspaces_legend, R.drawable.icao_map_de, R.drawable.no_salesplanes, R.drawable.nature_conservation
        )

        private val legendDirectories: List<String> = listOf(
            "obstacleslegend", "aerodromelegend", "drohnenlegend",
            "shv_airspaces_legend", "icaolegend", "saleplanelegend", "protectlegend"
        )

        /**
         * Looks up the four child views of a cardview_places card once per holder instead of on
         * every bind.
         */
        inner class LegendViewHolder(view: View) :
            RecyclerView.ViewHolder(
                view
            ) {
            val iconView: ImageView
            val labelView: TextView
            val toggleButton: ImageButton
            val statusView: ImageView

            init {
                iconView = view.findViewById(R.id.imageViewLeft)
                labelView = view.findViewById(R.id.textViewSearchRes)
                toggleButton = view.findViewById(R.id.imageButton)
                statusView = view.findViewById(R.id.imageViewRight)
            }
        }

        private fun onItemClick(v: View) {
            // The adapter position of the tapped card indexes the parallel label and directory
            // lists.
            val position = listView.getChildAdapterPosition(v)
            val detailsFragment = InfoWebFragment()
            detailsFragment.directory = legendDirectories[position]
            detailsFragment.titleResId = legendLabels[position]
            val fm = mainActivity.supportFragmentManager
            val transaction = fm.beginTransaction()
            // Replacing the container and adding the transaction to the back stack lets the back
            // button return to the legend.
            transaction.replace(R.id.containerFragment, detailsFragment)
            transaction.setReorderingAllowed(true)
            transaction.addToBackStack("LegendDetail")
            transaction.commit()
        }

        // Toggles the map objects belonging to the legend entry at the given index
        private fun onToggleClick(
            index: Int,
            legend: LegendFragment,
            isVisible: Boolean,
            mapType: Showable,
            adapter: LegendAdapter,
            v: View?
        ) {
            when (index) {
                0 -> {
                    for (i in 1..24) legend.mapObjects.setPoiShown(i, !isVisible)
                    for (i in 1..4) legend.mapObjects.setLineShown(i, !isVisible)
                }
                1 -> for (i in 25..34) legend.mapObjects.setPoiShown(i, !isVisible)
                2 -> for (i in 4..7) legend.mapObjects.setAreaShown(i, !isVisible)
                3 -> for (i in 8..14) legend.mapObjects.setAreaShown(i, !isVisible)
            }
            // Applies the new flags and reloads the map content, then stores the new state on the
            // row's map type.
            legend.mapObjects.applyVisibility()
            legend.mapObjects.reloadIfMoved()
            mapType.setShow(!isVisible)
            // Rebinding the row swaps the bird icon and creates a new click listener with the
            // fresh isVisible; without it, a second tap would apply the same old value again.
            adapter.notifyItemChanged(index)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LegendViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.cardview_places, parent, false)
            // One listener per created card; the row is resolved at click time in onItemClick, so
            // recycled cards still open the right entry.
            view.setOnClickListener(View.OnClickListener { v -> onItemClick(v) })
            return LegendViewHolder(view)
        }

        override fun onBindViewHolder(legendHolder: LegendViewHolder, position: Int) {
            val iconId = drawables[position]
            val label = requireContext().getString(legendLabels[position])
            legendHolder.iconView.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    iconId
                )!!
            )
            legendHolder.labelView.text = label

            // Only rows 0 to 3 have a map type. Later rows hide the button but keep its space, and
            // both branches set visibility because holders are recycled between rows.
            if (position > 3) {
                legendHolder.toggleButton.visibility = View.INVISIBLE
            } else {
                legendHolder.toggleButton.visibility = View.VISIBLE
                val mapType = mapTypes[position]
                val isVisible = mapType.isShow()

                // A shown layer gets the empty bird icon, a hidden one the full bird.
                if (isVisible) {
                    legendHolder.toggleButton.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.ic_bird_empty
                        )
                    )
                } else {
                    legendHolder.toggleButton.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.ic_bird_full
                        )
                    )
                }

                // The adapter and position are captured so the click handler refreshes this same
                // row.
                val adapter = this
                legendHolder.toggleButton.setOnClickListener(View.OnClickListener { v: View? ->
                    onToggleClick(
                        position,
                        this@LegendFragment,
                        isVisible, mapType, adapter, v
                    )
                })
            }
            // The status icon is made visible on every row, with or without a toggle.
            legendHolder.statusView.visibility = View.VISIBLE
        }

        override fun getItemCount(): Int {
            return legendLabels.size
        }
    }

}
