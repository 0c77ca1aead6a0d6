/*
 * Shows one named MapObjectList from the activity's map view as a list of point, area or line
 * types, each row with an icon, a name and a visibility toggle. onCreateView picks the kind:
 * points if the list has any, else areas if it has any, else lines. A non-empty "selection"
 * metadata entry makes each row stand for one space-separated group entry instead of one type. A
 * toggle updates the list's shown flags, applies and reloads them, updates the type's own flag,
 * then rebinds the row. Swiping a row right filters the map to that point type or clears the
 * filter, then closes the fragment.
 */
package app.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.ProfileManager
import app.weather.LoadingOverlay
import com.ralsaria.mapslibrary.AppStrings
import com.ralsaria.mapslibrary.AreaType
import com.ralsaria.mapslibrary.DrawableIds
import com.ralsaria.mapslibrary.LayoutIds
import com.ralsaria.mapslibrary.LineType
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.MapObjectList
import com.ralsaria.mapslibrary.MetaItem
import com.ralsaria.mapslibrary.PointType
import com.ralsaria.mapslibrary.R
import com.ralsaria.mapslibrary.logWarning
import app.util.ColorResolver

/**
 * mainActivity, listView and mapObjects are lateinit and set in onCreateView, which runs before
 * the adapter or swipe callback can use them.
 */
class MapObjectsFragment : Fragment() {
    private lateinit var mainActivity: MapActivity
    private lateinit var listView: RecyclerView
    private lateinit var mapObjects: MapObjectList
    /**
     * Both flags start true and are cleared in onCreateView when the list has no pois or no area
     * types. Points win over areas, and lines are listed only when both are false.
     */
    var hasPoints: Boolean = true
    var hasAreas: Boolean = true

    /**
     * Reads mapObjects on every bind and count and keeps no copy, so changes to the list appear on
     * the next rebind.
     */
    inner class MapObjectAdapter() : RecyclerView.Adapter<MapObjectAdapter.ItemViewHolder>() {

        inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val iconView: ImageView = view.findViewById(R.id.icon)
            val label: TextView = view.findViewById(R.id.label)
            val actionButton: ImageButton = view.findViewById(R.id.toggleButton)
        }

        /**
         * Maps the row position to a type index p. With no selection p equals position. With
         * "x-3:p-5-l-2 y-1:a-7", row 0 gives data ["x-3", "p-5-l-2"] and p = 2, so pois[2] is
         * shown and a click applies "p-5-l-2".
         */
        fun bindItem(holder: MapObjectAdapter.ItemViewHolder, position: Int) {
            // A missing entry or value yields an empty string, so rows map one to one onto the
            // type list.
            val datastring = (mapObjects.metadata["selection"] as MetaItem?)?.value ?: ""
            var data: List<String> = emptyList()
            var p: Int = position
            // A selection entry looks like "<prefix>-<index>:<ids>", the index being 1-based
            if (datastring != "") {
                // The text after the first dash of data[0] must parse as an integer, or toInt
                // throws NumberFormatException.
                data = datastring.split(" ")[position].split(":")
                p = data[0].split("-")[1].toInt()
                p--
            }
            // The list read here follows hasPoints and hasAreas, not the letters inside the
            // selection entry.
            if (hasPoints) {
                val poiType: PointType = mapObjects.pois[p] as PointType
                if (poiType.icon != null) {
                    val bmNotNull = (poiType.icon)!!
                    holder.iconView.setImageBitmap(bmNotNull)
                }
                holder.label.text = poiType.name
                // toggleOn is captured at bind time and the click inverts it, so the row must be
                // rebound before the next click can invert the new state.
                val toggleOn = poiType.isShow()
                if (toggleOn) {
                    holder.actionButton.setImageDrawable(ColorResolver.getDrawable(requireContext(), DrawableIds.visibleIcon))
                } else {
                    holder.actionButton.setImageDrawable(ColorResolver.getDrawable(requireContext(), DrawableIds.hiddenIcon))
                }
                // Order matters: the list's shown flags change first, then applyVisibility and
                // reload, then the type's own flag. notifyItemChanged rebinds the row so the icon
                // and listener match the new state.
                holder.actionButton.setOnClickListener {
                    // With a selection, the whole group in data[1] is switched, and it can cover
                    // several kinds, not just this row's type.
                    if (datastring != "") {
                        applySelection(data[1], !toggleOn)
                    } else {
                        mapObjects.setPoiShown(poiType.type, !toggleOn)
                    }
                    mapObjects.applyVisibility()
                    mapObjects.reload()
                    poiType.setShow(!toggleOn)
                    notifyItemChanged((position))
                }
            } else if (hasAreas) {
                val areaType: AreaType = mapObjects.areaTypes[p] as AreaType
                if (areaType.icon != null) {
                    val bmNotNull = (areaType.icon)!!
                    holder.iconView.setImageBitmap(bmNotNull)
                }
                var areaName = areaType.name
                // Areas build the same "line"-prefixed key as line types. With type 4 the key is
                // "line4_" followed by the suffix string, so an area and a line with the same id
                // share one label entry.
                val keyId1 = "line" + areaType.type + "_" + getString(AppStrings.metadataKeySuffix)
                if (mapObjects.metadata[keyId1] != null) {
                    areaName = (mapObjects.metadata[keyId1] as MetaItem).value
                }
                holder.label.text = areaName
                val toggleOn = areaType.isShow()
                if (toggleOn) {
                    holder.actionButton.setImageDrawable(ColorResolver.getDrawable(requireContext(), DrawableIds.visibleIcon))
                } else {
                    holder.actionButton.setImageDrawable(ColorResolver.getDrawable(requireContext(), DrawableIds.hiddenIcon))
                }
                holder.actionButton.setOnClickListener {
                    if (datastring != "") {
                        applySelection(data[1], !toggleOn)
                    } else {
                        mapObjects.setAreaShown(areaType.type, !toggleOn)
                    }
                    mapObjects.applyVisibility()
                    mapObjects.reload()
                    areaType.setShow(!toggleOn)
                    notifyItemChanged((position))
                }
            } else {
                // Reached only when the list has neither pois nor area types.
                val lineType: LineType = mapObjects.linkTypes[p] as LineType
                if (lineType.icon != null) {
                    val bmNotNull = (lineType.icon)!!
                    holder.iconView.setImageBitmap(bmNotNull)
                }
                var lineName = lineType.name
                // A matching metadata item overrides the type's own name as the row label.
                val keyId1 = "line" + lineType.type + "_" + getString(AppStrings.metadataKeySuffix)
                if (mapObjects.metadata[keyId1] != null) {
                    lineName = (mapObjects.metadata[keyId1] as MetaItem).value
                }
                holder.label.text = lineName
                val toggleOn = lineType.isShow()
                if (toggleOn) {
                    holder.actionButton.setImageDrawable(ColorResolver.getDrawable(requireContext(), DrawableIds.visibleIcon))
                } else {
                    holder.actionButton.setImageDrawable(ColorResolver.getDrawable(requireContext(), DrawableIds.hiddenIcon))
                }
                holder.actionButton.setOnClickListener {
                    if (datastring != "") {
                        applySelection(data[1], !toggleOn)
                    } else {
                        mapObjects.setLineShown(lineType.type, !toggleOn)
                    }
                    mapObjects.applyVisibility()
                    mapObjects.reload()
                    lineType.setShow(!toggleOn)
                    notifyItemChanged((position))
                }
            }
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            bindItem(holder, position)
        }

        /**
         * Must agree with bindItem's mapping: one row per space-separated selection entry,
         * otherwise the size of the list that bindItem reads.
         */
        override fun getItemCount(): Int {
            val datastring: String? = (mapObjects.metadata["selection"] as MetaItem?)?.value
            if (datastring != null && datastring != "") {
                return datastring.split(" ").size
            } else if (hasPoints) {
                return mapObjects.pois.size
            } else if (hasAreas) {
                return mapObjects.areaTypes.size
            } else {
                return mapObjects.linkTypes.size
            }
        }

        /**
         * Tapping a row only logs a warning at adapter position 2. Visibility changes go through
         * the action button instead.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MapObjectAdapter.ItemViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(LayoutIds.mapObjectItem, parent, false)
            view.setOnClickListener {
                when (listView.getChildAdapterPosition(it)) {
                    2 -> {
                        logWarning(this) { "Pressed 2..." }
                    }

                    else -> {}
                }
            }
            return ItemViewHolder(view)
        }

        // Parses "p-1-2-l-3-a-4": a letter switches the object kind, numbers are type ids of that kind
        private fun applySelection(value: String, show: Boolean) {
            var loc: String = "p"
            val data = value.split("-")
            for (i in data.indices) {
                if (data[i] == "p" || data[i] == "l" || data[i] == "a") {
                    loc = data[i]
                } else if (loc == "p") {
                    mapObjects.setPoiShown(data[i].toInt(), show)
                } else if (loc == "l") {
                    mapObjects.setLineShown(data[i].toInt(), show)
                } else if (loc == "a") {
                    mapObjects.setAreaShown(data[i].toInt(), show)
                }
            }
            // The profile config is saved only when the list's activity is a MapActivity.
            val act = mapObjects.activity
            if (act is MapActivity) {
                ProfileManager.saveProfileConfig(act)
            }

        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mainActivity = activity as MapActivity

        // Without a "mapobjectname" argument, the list named by the default string resource is
        // used.
        val mapObjectName = arguments?.getString("mapobjectname") ?: mainActivity.getString(AppStrings.defaultMapObjects)
        mapObjects = mainActivity.mapView.mapObjectsList[mapObjectName] as MapObjectList
        // The flags are set before the adapter is attached, because getItemCount and bindItem read
        // them on the first layout.
        if (mapObjects.areaTypes.size == 0) {
            hasAreas = false
        }
        if (mapObjects.pois.size == 0) {
            hasPoints = false
        }
        logWarning(this) { "MapObjects: " + mapObjects.dbName }
        val view = inflater.inflate(LayoutIds.mapObjectsFragment, container, false)
        val json = view.findViewById<TextView>(R.id.title)
        json.setText(mapObjects.displayName)
        val linearLayoutManager = LinearLayoutManager(mainActivity)

        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        listView = view.findViewById(R.id.list)
        listView.adapter = MapObjectAdapter()
        listView.layoutManager = linearLayoutManager
        // Drag directions are 0 and onMove returns false, so rows can only be swiped right, never
        // reordered.
        val simpleCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                return false
            }

            override fun onSwiped(
                viewHolder: RecyclerView.ViewHolder,
                direction: Int,
            ) {
                // With no pois a swipe does nothing, and onChildDraw draws no hint.
                if (mapObjects.pois.isEmpty()) {
                    return
                }
                // The adapter position indexes pois directly, without the selection mapping that
                // bindItem uses.
                val position = viewHolder.adapterPosition
                val poiType: PointType = mapObjects.pois[position] as PointType
                // Works as a toggle. With no filter, this point type becomes the filter and a
                // popup with its icon is created. Otherwise the filter is cleared and the popup is
                // detached from its parent.
                if (mainActivity.mapView.mapObjectListFiltered == null) {
                    mainActivity.mapView.mapObjectListFiltered = poiType
                    if (poiType.icon != null) {
                        val icon = (poiType.icon)!!
                        mainActivity.mapView.iconContainer = LoadingOverlay.createBitmapPopup(
                            mainActivity,
                            icon
                        )
                    }
                } else {
                    mainActivity.mapView.mapObjectListFiltered = null
                    val popupview = mainActivity.mapView.iconContainer
                    if (popupview != null) {
                        (popupview.parent as? ViewGroup)?.removeView(popupview)
                        mainActivity.mapView.iconContainer = null
                    }
                }
                // Redraws the map with the new filter, then removes this fragment, so the swiped
                // row is never restored.
                mainActivity.mapView.redrawMapBuffer(reason = "showSinglePoiType")
                requireActivity().supportFragmentManager.beginTransaction().remove(this@MapObjectsFragment).commit()

            }

            override fun onChildDraw(
                c: Canvas,
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean
            ) {
                if (mapObjects.pois.isEmpty()) {
                    return
                }
                // The background and the row both stop at 30% of the list width. With a 1000 px
                // list, dX 450 is clamped to 300. Passing offsetX to super limits the row's
                // movement too.
                val maxSwipeDistance = recyclerView.width * 0.3f
                val offsetX = dX.coerceAtMost(maxSwipeDistance)
                val itemView = viewHolder.itemView
                val bgPaint = Paint().apply {
                    color = Color.LTGRAY
                }
                // The hint tells the user what releasing the swipe will do: filter when none is
                // set, show all when one is.
                val output: Int = if (mainActivity.mapView.mapObjectListFiltered == null) {
                    AppStrings.swipeToFilter
                } else {
                    AppStrings.swipeToShowAll
                }
                val text = getString(output)
                val textPaint = Paint().apply {
                    textSize = 30f
                    isAntiAlias = true
                    color = Color.BLACK
                }
                val textWidth = textPaint.measureText(text)
                // The text ends 20 px left of the swipe edge but never starts before left + 15.
                // With left 0, offset 300 and a 200 px text, x is 80. With offset 100 it becomes
                // -120, clamped to 15.
                val prevTextX = (itemView.left + offsetX - textWidth - 20)
                val textX: Float = (prevTextX.coerceAtLeast((itemView.left + 15).toFloat()))
                // Puts the baseline half a text size below the row's middle, roughly centring the
                // text vertically.
                val textY = itemView.top + itemView.height / 2 + (textPaint.textSize / 2)

                c.drawRect(
                    itemView.left.toFloat(),
                    itemView.top.toFloat(),
                    itemView.left + offsetX,
                    itemView.bottom.toFloat(),
                    bgPaint
                )
                c.drawText(text, textX, textY, textPaint)
                super.onChildDraw(c, recyclerView, viewHolder, offsetX, dY, actionState, isCurrentlyActive)
            }
        }

        // Attaching the helper connects the swipe callback to this list's rows.
        val itemTouchHelper = ItemTouchHelper(simpleCallback)
        itemTouchHelper.attachToRecyclerView(listView)
        return view
    }

}
