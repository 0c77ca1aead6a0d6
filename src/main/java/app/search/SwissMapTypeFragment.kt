/*
 * Shows the map types in a bottom-sheet list. Each row gets a translated title and description, an
 * icon, the disk size of its cached folders, a highlight for the active layer and an info button
 * that opens a legend page. Tapping a row selects that type on the activity, hides the sheet and
 * saves the profile. Swiping a row offers a delete action; after confirmation it removes the cache
 * folders and the name from the additionalMapJSONs preference. Cache sizes are computed on the IO
 * dispatcher and swapped into the shared sizes list on the main thread. onCreateView must seed
 * that list before any row binds.
 */
package app.search

import android.app.AlertDialog
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Base64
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
import com.ralsaria.mapslibrary.AppStorage
import com.ralsaria.mapslibrary.MapType
import com.ralsaria.mapslibrary.Translation
import com.ralsaria.mapslibrary.logWarning
import com.ralsaria.smma.MainActivity
import com.ralsaria.smma.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import app.data.ProfileManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Locale
import kotlin.coroutines.CoroutineContext

/**
 * Implementing CoroutineScope with the IO-backed context makes every bare launch in this fragment
 * start on the IO dispatcher.
 */
class SwissMapTypeFragment() : Fragment(), CoroutineScope {

    /**
     * onDestroyView cancels only this scope's children, so the scope stays usable when the view is
     * created again.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    override val coroutineContext: CoroutineContext get() = scope.coroutineContext

    private lateinit var mainActivity: MainActivity
    private lateinit var mapTypes: List<MapType>
    private lateinit var mapTypeNames: List<String>
    private lateinit var listView: RecyclerView

    /**
     * Holds one formatted size string per map type, at the same index as mapTypes. bindMapType and
     * showMapTypeDialog read it by position, so it needs an entry for every row before the first
     * bind.
     */
    var sizes: MutableList<String> = mutableListOf()

    /**
     * For each map type, adds up the sizes of all folders listed in its delete array under the map
     * directory. A null array counts as 0 bytes. For example, folders of 10 MB and 5 MB give one
     * entry formatted as 15 MB.
     */
    private fun calculateCacheSizes() {
        launch {
            val newSizes = mutableListOf<String>()
            for (e in mapTypes) {
                val folders = e.delete
                var size = 0L
                if (folders != null) {
                    for (folder in folders) {
                        val databaseName = AppStorage.getMapDir(mainActivity).absolutePath + "/" + folder
                        size += AppStorage.sizeOf(File(databaseName))
                    }
                }
                newSizes.add(android.text.format.Formatter.formatFileSize(context, size))
            }
            // The new list is assigned and the rows are notified on the main thread. Every row in
            // the range 0 until mapTypes.size then rebinds with the new sizes.
            withContext(Dispatchers.Main) {
                sizes = newSizes
                (listView.adapter as MapTypeAdapter).notifyItemRangeChanged(0, mapTypes.size)
            }
        }
    }

    inner class MapTypeAdapter(private val context: Context) : RecyclerView.Adapter<MapTypeAdapter.MapTypeViewHolder>() {

        inner class MapTypeViewHolder(view: View) : RecyclerView.ViewHolder(view)
        {
            val mapIcon: ImageView = itemView.findViewById(R.id.img_mapTypeIcon)
            val titleView: TextView = itemView.findViewById(R.id.tv_mapTypeTitle)
            val descriptionView: TextView = itemView.findViewById(R.id.tv_mapTypeDescription)
            val infoButton: ImageButton = itemView.findViewById(R.id.info_button)
            val sizeView: TextView = itemView.findViewById(R.id.tv_mapTypeSize)
        }

        /**
         * The title comes from reflection on Translation. The getter name is "get" plus the locale
         * resource with its first letter capitalised; a locale string "de" gives getDe(). A null
         * names object yields an empty title, and the description uses the same lookup on descs.
         */
        fun bindMapType(viewHolder: MapTypeViewHolder, position: Int) {
            val mapType = mapTypes[position]
            val title = mapType.names?.let {
                val methodName = "get${context.getString(R.string.locale).replaceFirstChar { if (it.isLowerCase()) it.uppercaseChar() else it }}"
                val method = Translation::class.java.getMethod(methodName)
                method?.invoke(it)
            } as String? ?: ""
            val subTitle = mapType.descs?.let {
                val methodName = "get${context.getString(R.string.locale).replaceFirstChar { if (it.isLowerCase()) it.uppercaseChar() else it }}"
                val method = Translation::class.java.getMethod(methodName)
                method?.invoke(it)
            } as String
            viewHolder.titleView.text = title
            viewHolder.descriptionView.text = subTitle
            // add icon
            val mapIconId = resources.getIdentifier(mapTypeNames[position].lowercase(Locale.ROOT), "drawable", requireContext().packageName)
            viewHolder.mapIcon.setImageResource(mapIconId)
            if (mapType.image != null) {
                val imageBase64: String = mapType.image!!;
                val decodedString = Base64.decode(imageBase64, Base64.DEFAULT)
                val decodedByte  = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size, mainActivity.mapView.bitmapFactoryOptions);
                viewHolder.mapIcon.setImageBitmap(decodedByte);

            }


            // Until the background pass finishes, this shows the 0-byte entry seeded in
            // onCreateView.
            viewHolder.sizeView.text = sizes[position]

            // The row is highlighted when the activity's current layer name equals that activity's
            // name for this position.
            if ((mainActivity.mapLayerName) == mainActivity.mapTypeNames[position]) {
                viewHolder.itemView.background = ColorDrawable(ContextCompat.getColor(context, R.color.swiss_list_item_highlight))
            } else {
                viewHolder.itemView.background = ColorDrawable(ContextCompat.getColor(context, R.color.swiss_color_background))
            }
            viewHolder.infoButton.visibility = View.VISIBLE
            // A translated HTML legend is passed with the "%html%" prefix. Without one, the legend
            // is picked by list position. Position 4, and any position above 11, falls through to
            // the else branch.
            viewHolder.infoButton.setOnClickListener {
                val fragment = InfoWebFragment()
                if (mapType.legend != null) {
                    val legend = mapType.legend?.let {
                        val methodName = "get${context.getString(R.string.locale).replaceFirstChar { if (it.isLowerCase()) it.uppercaseChar() else it }}"
                        val method = Translation::class.java.getMethod(methodName)
                        method?.invoke(it)
                    } as String
                    fragment.directory = "%html%" + legend
                } else {
                    when(position) {
                        0 -> fragment.directory = "landeskarteLegend"
                        1 -> fragment.directory = "swissimageLegend"
                        2 -> fragment.directory = "osmLegend"
                        3 -> fragment.directory = "otmLegend"
                        5 -> fragment.directory = "snowsportlegend"
                        6 -> fragment.directory = "aviationLegend"
                        7 -> fragment.directory = "historicalLegend"
                        8 -> fragment.directory = "swissimage1946Legend"
                        9 -> fragment.directory = "landeskarteLegend"
                        10 -> fragment.directory = "cadaLegend"
                        11 -> fragment.directory = "geologyLegend"
                        else -> fragment.directory = "%html%???"
                    }
                }
                fragment.fixedTitle = title
                // Replacing the container and adding the transaction to the "LegendDetail" back
                // stack lets the back button return from the legend to the previous screen.
                val fragmentTransaction = mainActivity.supportFragmentManager.beginTransaction()
                fragmentTransaction.replace(R.id.fragmentContainer, fragment)
                fragmentTransaction.setReorderingAllowed(true)
                fragmentTransaction.addToBackStack("LegendDetail")
                fragmentTransaction.commit()
            }
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, type: Int): MapTypeViewHolder {
            val viewHolder = MapTypeViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_map_type, viewGroup, false))
            // The listener is set once per view holder and looks up the adapter position at click
            // time. This keeps recycled holders reporting the row they currently show. The steps
            // run in order: select the map type, hide the sheet, save the profile.
            viewHolder.itemView.setOnClickListener {
                val position = listView.getChildAdapterPosition(it)
                mainActivity.onMapTypeSelected(position)
                mainActivity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN)
                ProfileManager.saveProfileConfig(mainActivity)
            }
            return viewHolder
        }

        override fun onBindViewHolder(viewHolder: MapTypeViewHolder, position: Int) { bindMapType(viewHolder, position) }

        override fun getItemCount() = mapTypes.size
    }

    /**
     * Takes the map type lists from the hosting MainActivity, so it only works when that activity
     * is the host. It then builds the vertical list and attaches the swipe handler.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mainActivity = activity as MainActivity
        mapTypes = mainActivity.mapTypes
        mapTypeNames = mainActivity.mapTypeNames
        val view = inflater.inflate(R.layout.view_bottom_maps, container, false)
        view.findViewById<TextView>(R.id.tv_bottomSheetTitle).text = requireContext().getString(R.string.maps)
        val layoutManager = LinearLayoutManager(mainActivity)
        layoutManager.orientation = RecyclerView.VERTICAL
        listView = view.findViewById(R.id.list_mapTypes)
        val adapter = MapTypeAdapter(requireContext())
        listView.adapter = adapter
        listView.layoutManager = layoutManager

        // Every row gets exactly one swipe action, the delete entry built by createActionItem.
        val swipeController = object : MapObjectList(listView) {
            override fun getActions(position: Int): MutableList<ActionItem> {
                return mutableListOf(createActionItem(position))
            }
        }
        val itemTouchHelper = ItemTouchHelper(swipeController)
        itemTouchHelper.attachToRecyclerView(listView)
        // Adds one 0-byte entry per map type, so rows can bind before calculateCacheSizes replaces
        // the list.
        for (m in mapTypes) {
            sizes.add(android.text.format.Formatter.formatFileSize(context, 0))
        }
        calculateCacheSizes()
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Expands the bottom sheet once the view exists, so the list is shown fully when the
        // fragment opens.
        mainActivity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
    }

    override fun onDestroyView() {
        // Cancelling before super stops a pending size job, so it cannot post to the adapter of a
        // destroyed list.
        scope.coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    /**
     * Builds the swipe action: the deleteAction label at text size 14 in buttonTextGreen. Its
     * callback opens the confirmation dialog for the position captured here.
     */
    private fun createActionItem(position: Int): MapObjectList.ActionItem {
        return MapObjectList.ActionItem(requireContext(), getString(R.string.deleteAction), 14f, R.color.buttonTextGreen,
            object : MapObjectList.ActionCallback {
                override fun onAction() { showMapTypeDialog(position) }
            }
        )
    }

    /**
     * Recursively deletes every folder named in the map type's delete array under the map
     * directory, on the calling thread. It then recomputes the sizes even when the array is null
     * and nothing was removed.
     */
    private fun deleteMapCache(mapType: MapType) {
        // Delete map type
        val toDelete = mapType.delete
        val root = AppStorage.getMapDir(mainActivity)
        if (toDelete != null) {
            for (e in toDelete) {
                val databaseDir = File("$root/$e/")
                logWarning(this) { "Deleting $e" }
                databaseDir.deleteRecursively()
                logWarning(this) { "Finished deleting" }
            }
        }
        calculateCacheSizes()
    }

    private fun showMapTypeDialog(position: Int) {
        val builder = AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
        builder.setTitle(getString(R.string.deleteDialogTitle));
        // The message shows the size string as currently known, which may still be the 0-byte
        // entry if the background pass hasn't finished.
        val size = sizes[position];
        val mapType = mapTypes[position]
        val title = mapType.names?.let {
            val methodName = "get${requireContext().getString(R.string.locale).replaceFirstChar { if (it.isLowerCase()) it.uppercaseChar() else it }}"
            val method = Translation::class.java.getMethod(methodName)
            method?.invoke(it)
        } as String? ?: ""
        builder.setMessage("$title ($size)");
        // Delete sits on the negative button and cancel on the neutral one. The cache is deleted
        // before the preference is edited.
        builder.setNegativeButton(R.string.deleteDialogDelete) {
                _, _ -> deleteMapCache(mapType)

            // also remove it from the additionalMapJSONs string
            val mapJSONs = mainActivity.prefs.getString("additionalMapJSONs", "") ?: ""

            if (mapJSONs != "") {
                val userMapName = mainActivity.mapTypeNames[position]
                // remove the map name from the str preference, regardless of where it was
                var newVal = mapJSONs.split(" ").filter { it != userMapName }.joinToString(" ")

                // The preference is written, and map types reloaded, only when a name was actually
                // removed. A type that isn't listed in the preference triggers no reload.
                if (newVal != mapJSONs) {
                    mainActivity.prefs.edit().putString("additionalMapJSONs", newVal).apply()

                    mainActivity.loadMapTypes()
                }
            }
        };
        builder.setNeutralButton(R.string.dialog_cancel) {
                dialog, _ -> dialog.cancel()
        };
        builder.show();
    }
}
