/*
 * Shows a list with two fixed rows, tracks and POIs, followed by the activity's map object layers,
 * filtered by the stored profile, the map center and each layer's visibility. onCreateView builds
 * filteredEntries, a list of virtual indices where 0 and 1 are the fixed rows and any value n ≥ 2
 * stands for mapObjects[n - 2]; the adapter, the swipe action and the delete path all translate
 * through that offset. Row taps open the track or waypoint list or a legend page, or select the
 * layer on the map. The row's visibility button toggles display and asks the map view to
 * recompute, and swiping a layer with a local file offers a delete dialog.
 */
package app.search

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.format.Formatter
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.ProfileManager
import app.ui.TrackListFragment
import app.ui.WaypointListFragment
import com.ralsaria.mapslibrary.DhmTileCache
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.MapObjectList as MapObjects
import com.ralsaria.smma.MainActivity
import com.ralsaria.smma.R
import java.io.File

/**
 * Fragment whose state, mainActivity, prefs, listView and filteredEntries, is all set up in
 * onCreateView, so every other method assumes onCreateView has already run.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "ObsoleteSdkInt")
class MapListFragment : Fragment() {
    /**
     * Assigned by casting the host activity in onCreateView; map objects, the map view and
     * fragment transactions are all reached through it.
     */
    private lateinit var mainActivity: MainActivity
    /**
     * Opened in onCreateView from the package's default preferences file; holds profile, version,
     * icon and extra POI entries.
     */
    private lateinit var prefs: SharedPreferences

    /**
     * Values are virtual indices: 0 is tracks, 1 is POIs, and n ≥ 2 maps to mapObjects[n - 2].
     * Kept in ascending order, and every removal from mapObjects must shift the larger values down
     * by one.
     */
    private lateinit var filteredEntries: MutableList<Int>    // map list entries showing in the list
    lateinit var listView: RecyclerView

    /**
     * Hides the layer and refreshes the map before deleting its file, then drops it from the
     * stored extra POI set, mapObjects and the list. Example: removing mapObjects[3] removes
     * virtual 5, so filtered [0,1,2,5,7] becomes [0,1,2,7] and then [0,1,2,6], because the old
     * mapObjects[5] now sits at index 4.
     */
    private fun removeAdditionalPoi(mo: MapObjects ) {
        mo.showObjects = false
        mainActivity.refreshMap()
        mo.deleteLocalFile()
        val additionalPois = prefs.getStringSet("com.ralsaria.smma.pref_OSMAdditional", emptySet())?.toTypedArray()
        var removedName = ""
        if (additionalPois != null) {
            try {
                // Only a layer whose dbName appears in the stored extra POI set is removed from
                // mapObjects; other layers only lose their file and visibility.
                for (xd in additionalPois) {
                    if (mo.dbName == xd) {
                        removedName = xd
                        mainActivity.mapView.additionalPoisDialogSession.clear()
                        mainActivity.mapView.additionalPoisMutableSet("remove", mo.dbName)
                        // remove the entry from the list
                        val index = mainActivity.mapObjects.indexOfFirst { it.dbName == xd }
                        if (index != -1) {
                            mainActivity.mapObjects.removeAt(index)
                            val ii = filteredEntries.indexOf(index + 2)
                            if (ii != -1) {
                                filteredEntries.removeAt(ii)
                                listView.adapter?.notifyItemRemoved(ii)
                            }
                            for (k in filteredEntries.indices) if (filteredEntries[k] > index + 2) filteredEntries[k]--
                        }
                    }
                }
            }
            catch (e: IndexOutOfBoundsException)  { Log.d ("OSM", "index out of bound for " + removedName) }
        }
    }

    /**
     * index is the adapter position passed from getActions; the entry is looked up again when the
     * action fires, not when the item is built.
     */
    private fun createItem(index: Int): MapObjectList.ActionItem {
        return MapObjectList.ActionItem(
            requireContext(),
            getString(R.string.delete),
            14f,
            R.color.dangerBackgroundColor,
            object : MapObjectList.ActionCallback {
                override fun onAction() {
                    val entry = mainActivity.mapObjects[filteredEntries[index] - 2]
                    // Layers without a local file get no dialog, so the swipe action does nothing
                    // for them.
                    if (entry.hasLocalFile())
                        showEntryDialog(index)
                }
            }
        )
    }

    /**
     * The negative button is the destructive one and runs removeAdditionalPoi on the entry
     * resolved when the dialog opens; the neutral button just cancels.
     */
    private fun showEntryDialog(index: Int) {
        val builder = AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
        val dialog: AlertDialog = builder.create()
        dialog.setTitle(getString(R.string.objectDetailsPanelTitle))
        val entry = mainActivity.mapObjects[filteredEntries[index] - 2]
        dialog.setMessage(entry.displayName)
        dialog.setButton(
            AlertDialog.BUTTON_NEGATIVE,
            getString(R.string.delete)
        ) { _, _ -> removeAdditionalPoi(entry) }
        dialog.setButton(
            AlertDialog.BUTTON_NEUTRAL,
            getString(R.string.cancel)
        ) { d: DialogInterface, _: Int -> d.cancel() }
        dialog.show()
        // AlertDialog buttons only exist once the dialog is shown, so the delete button's text is
        // recolored after show().
        val delColor = ContextCompat.getColor(mainActivity, R.color.dangerBackgroundColor)
        val positiveButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        positiveButton.setTextColor(delColor)
    }

    /**
     * Item count comes from filteredEntries, so every adapter position is first mapped through it
     * before touching mapObjects.
     */
    inner class MapListAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RowHolder {
            val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.map_list_item, viewGroup, false)
            // The position is read from the clicked view at tap time rather than captured at
            // creation, because holders are recycled across rows.
            view.setOnClickListener { v ->
                when (filteredEntries[listView.getChildAdapterPosition(v)]) {
                    0 -> {
                        val ft = mainActivity.supportFragmentManager.beginTransaction()
                        ft.replace(R.id.fragmentContainer, TrackListFragment::class.java, null, null);
                        ft.setReorderingAllowed(true);
                        ft.addToBackStack("TrackList");
                        ft.commit();
                    }
                    1 -> {
                        val ft = mainActivity.supportFragmentManager.beginTransaction()
                        ft.replace(R.id.fragmentContainer, WaypointListFragment::class.java, null, null);
                        ft.setReorderingAllowed(true);
                        ft.addToBackStack("PoiList");
                        ft.commit();
                    }
                    else -> {
                        val mapObject = mainActivity.mapObjects[filteredEntries[listView.getChildAdapterPosition(v)]-2]
                        // A hidden layer, one with no database or a stale database opens its
                        // legend page instead, and only if legendName is non-empty. The else
                        // branch is the exact opposite case, a shown layer with a database, which
                        // is handed to the activity for selection.
                        if (mapObject.isDbStale || !mapObject.showObjects || mapObject.database == null) {
                            if (mapObject.legendName != "") {
                                val a2 = InfoWebFragment()
                                a2.directory = mapObject.legendName
                                a2.fixedTitle = mapObject.displayName
                                val ft = mainActivity.supportFragmentManager.beginTransaction()
                                ft.replace(R.id.fragmentContainer, a2);
                                ft.setReorderingAllowed(true);
                                ft.addToBackStack("LegendDetail");
                                ft.commit();
                            }
                        }
                        else if (mapObject.showObjects && mapObject.database != null)
                            mainActivity.onMapObjectSelected(mapObject)
                    }
                }
            }
            return RowHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindItem(holder as RowHolder, position)
        }

        override fun getItemCount(): Int {
            return filteredEntries.size
        }

        private val titleIds = listOf(R.string.tracks, R.string.pois)
        private val iconIds = listOf(R.drawable.gui_phone, R.drawable.ic_menu_location)

        /**
         * Fills one row: icon, title and subtitle, visibility button and trailing info or warning
         * icon, all chosen from the virtual index at this position.
         */
        fun bindItem(holder: RowHolder, position: Int) {
            val index = filteredEntries[position]
            val icon: Int
            val title: String?
            var subTitle: String? = ""
            if (index < 2) {
                icon = iconIds[index]
                title = requireContext().getString(titleIds[index])
            }
            else {
                val entry = mainActivity.mapObjects[index-2]
                // A non-zero mapLevel is used directly as the drawable resource id for the layer
                // icon.
                icon = if (entry.mapLevel == 0) R.drawable.ic_menu_goto else entry.mapLevel
                title = entry.displayName
                val dbName = entry.dbName
                // The subtitle stays empty unless a version string is stored under mapServer +
                // dbName + ".version". When one is, a metadata date takes its place (with
                // "T10:00:00Z" appended), and the formatted date is followed by the size of
                // localDir/dbName.
                var dateString = prefs.getString(mainActivity.mapView.mapServer + dbName + ".version", "") ?: ""
                if (dateString != "") {
                    if (entry.metadata["date"] != null)
                        dateString = entry.metadata["date"]!!.value + "T10:00:00Z"
                    val dat = GeoUtils.parseIsoDate(dateString)
                    subTitle = GeoUtils.formatDate(dat)
                    val file = File(entry.localDir + "/" + dbName)
                    subTitle += "   " + Formatter.formatFileSize(getContext(), file.length())
                }
            }
            if (index < 2) {
                holder.iconView.setImageDrawable(ContextCompat.getDrawable(requireContext(), icon)!!)
            } else {
                // Icons layer up: the resource icon first, then a stored "icon_" PNG, then a
                // stored "iconDark_" PNG when the dark theme is active, each later one replacing
                // the earlier.
                holder.iconView.setImageDrawable(ContextCompat.getDrawable(requireContext(), icon)!!)
                // icons stored as base64 png in the preferences replace the default icon
                val dbName = mainActivity.mapObjects[index-2].dbName
                val base64Png: String? = prefs.getString("icon_" + dbName, null)
                if (base64Png != null) {
                    val decodedByteArray = Base64.decode(base64Png, Base64.DEFAULT)
                    val bitmap = BitmapFactory.decodeByteArray(decodedByteArray, 0, decodedByteArray.size)
                    val drawable : BitmapDrawable? = BitmapDrawable(mainActivity.getResources(), bitmap)
                    holder.iconView.setImageDrawable(drawable)
                }
                if (GeoUtils.isDarkTheme(mainActivity)) {
                    val base64Png: String? = prefs.getString("iconDark_" + dbName, null)
                    if (base64Png != null) {
                        val decodedByteArray = Base64.decode(base64Png, Base64.DEFAULT)
                        val bitmap =
                            BitmapFactory.decodeByteArray(decodedByteArray, 0, decodedByteArray.size)
                        val drawable: BitmapDrawable? = BitmapDrawable(mainActivity.getResources(), bitmap)
                        holder.iconView.setImageDrawable(drawable)
                    }
                }
            }
            holder.titleView.text = title
            holder.subtitleView.text = subTitle

            // toggle visibility and update icon
            val showIcon = when (index) {
                0 -> mainActivity.mapView.tracks.isNotEmpty()
                1 -> mainActivity.isPoiVisible
                else -> mainActivity.mapObjects[index-2].showObjects
            }
            if (showIcon) holder.visibilityButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.anyvis))
            else          {
                // When hidden, the tracks row shows the track list icon instead of the generic
                // invisible icon.
                if (index != 0) holder.visibilityButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.anyinvis))
                else            holder.visibilityButton.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_tracklist))
            }

            // visible toggle
            holder.visibilityButton.setOnClickListener {
                // Taps are ignored while the map view is recomputing. The handler reads the current
                // adapter position and reuses showIcon from the bind that created it.
                val pos = holder.adapterPosition
                if (!mainActivity.mapView.isRecomputing && pos != RecyclerView.NO_POSITION) {
                    when (filteredEntries[pos]) {
                        // For tracks, a tap only clears them when they are showing and resets the
                        // current track pref to -1; nothing here makes tracks visible again.
                        0 -> {
                            if (showIcon) {
                                mainActivity.mapView.tracks.clear()
                                prefs.edit().putInt (getString(R.string.pref_currentTrack), -1).apply()
                            }
                        }
                        1 -> {
                            mainActivity.isPoiVisible = !mainActivity.isPoiVisible
                        }
                        else -> {
                            val entry = mainActivity.mapObjects[filteredEntries[pos]-2]
                            entry.showObjects = !entry.showObjects
                            // Showing a layer with a pending reload whose update check succeeds
                            // refreshes the whole list and lifts tip suppression; every other
                            // toggle only refreshes the map.
                            if (entry.showObjects && entry.isReloadPending && entry.checkForUpdate()) {
                                mainActivity.refreshMap()
                                listView.adapter?.notifyDataSetChanged()
                                mainActivity.tipManager?.setSuppressed(false)
                            }
                            else {
                                mainActivity.refreshMap()
                            }
                        }
                    }
                    mainActivity.mapView.recompute(redraw = false, reason = "show")
                    // Rebinding the row captures a new showIcon, so the next tap on this row sees
                    // the updated state.
                    notifyItemChanged(pos)
                }
            }

            // spacing for warning icon
            val px48 = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                48f,
                resources.displayMetrics
            ).toInt()
            val layoutParams = holder.extraIcon.layoutParams
            layoutParams.height = px48
            layoutParams.width = px48
            holder.extraIcon.layoutParams = layoutParams

            // The fixed rows and healthy layers get the info icon; a layer that is hidden, has no
            // database or has a stale database gets the warning icon. The icon is visible in every
            // case.
            if (filteredEntries[position] < 2) {
                holder.extraIcon.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.myinfotext))
                holder.extraIcon.visibility = View.VISIBLE
            }
            else if (!mainActivity.mapObjects[filteredEntries[position] - 2].showObjects) {
                holder.extraIcon.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_warning))
                holder.extraIcon.visibility = View.VISIBLE
            }
            else if (mainActivity.mapObjects[filteredEntries[position] - 2].database == null) {
                holder.extraIcon.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_warning))
                holder.extraIcon.visibility = View.VISIBLE
            }
            else if (mainActivity.mapObjects[filteredEntries[position] - 2].isDbStale) {
                holder.extraIcon.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_warning))
                holder.extraIcon.visibility = View.VISIBLE
            }
            else {
                holder.extraIcon.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.myinfotext))
                holder.extraIcon.visibility = View.VISIBLE
            }
        }

        /**
         * Looks up the row's child views once per holder so binding does no repeated findViewById
         * calls.
         */
        inner class RowHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            val iconView: ImageView = itemView.findViewById(R.id.list_item_icon)
            val titleView: TextView = itemView.findViewById(R.id.map_item_title)
            val subtitleView: TextView = itemView.findViewById(R.id.map_item_subtitle)
            val visibilityButton: ImageButton = itemView.findViewById(R.id.setInvisible)
            val extraIcon: ImageView = itemView.findViewById(R.id.extra_icon)
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Changes the bottom sheet state when the view exists, so the list is presented in the
        // sheet as soon as it is created.
        mainActivity.bottomSheetBehavior.setState(3)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // inflate fragment
        mainActivity = (activity as MainActivity)
        val pkgName = mainActivity.getPackageName() ?: "com.ralsaria.smma"
        // "<package>_preferences" is the file the default SharedPreferences use, so these values
        // are shared with the rest of the app.
        prefs = mainActivity.getSharedPreferences("${pkgName}_preferences", Context.MODE_PRIVATE)

        val v = inflater.inflate (R.layout.global_map_list, container, false)
        val title = v.findViewById<TextView>(R.id.general_title_text)
        title.setText(requireContext().getString(R.string.globalMapListTitle))

        // set up listView
        val linearLayoutManager = LinearLayoutManager(mainActivity)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        listView = v.findViewById(R.id.recycler_view)
        // getItemCount reads filteredEntries, which is assigned and filled below before this view
        // is returned.
        listView.adapter = MapListAdapter()
        listView.layoutManager = linearLayoutManager

        // only show map related items that fit the current profile and location or are visible
        filteredEntries = ArrayList()
        // Two more entries than mapObjects, for the fixed tracks and POIs rows, so each i ≥ 2 in
        // the loop is a valid mapObjects index.
        val nEntries = mainActivity.mapObjects.size + 2
        val currentProfile = prefs.getString ("currentProfile", "none")
        // With no stored profile ("none") every condition below fails and all entries are listed.
        val isGlobal = currentProfile == "none"
        val isAboutThere = DhmTileCache.getAltitude(mainActivity.mapView.center) < 1

        // With a profile set, a layer that is already showing is always kept. Cases 2 to 14
        // address specific mapObjects positions, so only lists at least that long reach them.
        // Example: profile "drone" keeps hidden entry 9 (mapObjects[7]), while profile "mtb" drops
        // it.
        for (i in 0..<nEntries) {
            when (i) {
                0 -> { }
                1 -> {
                    // The POIs row is left out for a profile once more than 10 tracks are visible.
                    if (!isGlobal && mainActivity.visibleTracks.size > 10) continue
                }
                2, 3, 4, 5, 7, 8, 11, 12, 14 -> {
                    if (!isGlobal && isAboutThere && !mainActivity.mapObjects[i-2].showObjects) continue
                }
                6 -> {if (!isGlobal && isAboutThere && !mainActivity.mapObjects[i-2].showObjects) continue
                    if (!isGlobal && currentProfile != "mtb" && currentProfile != "velo" && !mainActivity.mapObjects[i - 2].showObjects) continue}
                9 -> { if (!isGlobal && currentProfile != "drone" && currentProfile != "glider" && currentProfile != "flight" && !mainActivity.mapObjects[i-2].showObjects) continue}
                10 -> {
                    if (!isGlobal && !prefs.getBoolean("show_zip", false) && !mainActivity.mapObjects[i - 2].showObjects) continue
                }
                else -> {
                    // Remaining layers, 13 and from 15 on, stay listed under a profile only if
                    // shown or covering the current map center.
                    if (!isGlobal && !mainActivity.mapObjects[i-2].showObjects && !mainActivity.mapObjects[i-2].isCovered(mainActivity.mapView.center)) continue
                }
            }
            filteredEntries.add(i)
        }

        val helpItem = v.findViewById<ImageView>(R.id.infoMapList)
        helpItem.visibility = View.VISIBLE
        // Opens a help page for the current locale string; nothing happens if the fragment has no
        // context at tap time.
        helpItem.setOnClickListener{
            val locale = getString(R.string.locale)
            val uri = "https://vendor.example/support?faq=objects_show&lang=$locale"
            val ctx = getContext()
            if (ctx != null)
                ProfileManager.openUrl(uri, ctx)
        }

        // Swipe actions come from the MapObjectList base class bound to this list. Rows with no
        // position and the two fixed rows return no actions, so only layer rows can be swiped to
        // delete.
        val swipeHandler = object : MapObjectList(listView) {
            override fun getActions(position: Int): List<ActionItem> {
                return when { // disable for tracks and pois
                    position == RecyclerView.NO_POSITION || filteredEntries[position] < 2 -> emptyList()
                    else -> {
                        listOf(createItem(position))
                    }
                }
            }
        }
        ItemTouchHelper(swipeHandler).attachToRecyclerView(listView)
        return v
    }
}
