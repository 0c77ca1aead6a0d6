/*
 * Shows the stored waypoints as a searchable list inside the map activity's bottom sheet and lets
 * the user open, share, delete, export, hide or show them. The full set is loaded into
 * allWaypoints, and the search text filters it into waypoints, which the adapter reads for every
 * row and every swipe or click. Swipes are handled by an ItemTouchHelper callback: left asks for
 * confirmation and deletes, right writes and shares a GPX file. The options dialog acts on the
 * currently filtered list. After every change the list is refetched, the filter is reapplied and
 * the map is recomputed.
 */
package app.ui

import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.Track
import app.data.Waypoint
import app.util.ColorResolver
import com.ralsaria.mapslibrary.AppStrings
import com.ralsaria.mapslibrary.ColorRes
import com.ralsaria.mapslibrary.DrawableIds
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.LayoutIds
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.R
import com.ralsaria.mapslibrary.AppStorage
import com.ralsaria.mapslibrary.StyleIds
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.Date

class WaypointListFragment : Fragment() {

    private lateinit var mainActivity: MapActivity
    private lateinit var listView: RecyclerView
    private lateinit var searchEditText: EditText
    /**
     * Last text typed into the search field, kept so that a swipe delete can rebuild the filtered
     * list with the same filter the text watcher applies.
     */
    private var searchText: CharSequence = ""

    /**
     * Filtered view of allWaypoints that the adapter, swipes and options all index into; row
     * positions refer to this list, not to allWaypoints.
     */
    lateinit var waypoints: List<Waypoint>
    lateinit var allWaypoints: List<Waypoint>

    /**
     * If the text contains characters other than letters, marks, digits, punctuation, separators
     * and control characters, the descriptions are searched, otherwise the names.
     */
    private fun matchingWaypoints(text: String): List<Waypoint> {
        // Strips every character in the listed Unicode categories, so anything left is something
        // like a symbol. For example, "café" leaves nothing and names are searched, while text
        // containing an emoji leaves a residue and descriptions are searched. Both sides are
        // lowercased, so matching ignores case.
        val first = Regex("[\\p{L}\\p{M}\\p{N}\\p{P}\\p{Z}\\p{C}]").replace(text, "")
        return if (first.length > 0) {
            allWaypoints.filter { it.description.lowercase().contains(text.lowercase()) }
        } else {
            allWaypoints.filter { it.name.lowercase().contains(text.lowercase()) }
        }
    }

    /**
     * Builds the list UI, wires the keyboard hiding, swipe actions, search filter and options
     * button, and returns the inflated view.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View {

        // The cast assumes the fragment is hosted by MapActivity; the DAO, map view and bottom
        // sheet are all reached through it.
        mainActivity = (activity as MapActivity)
        val view = inflater.inflate(LayoutIds.waypointList, container, false)
        view.findViewById<TextView>(R.id.headerTitle).text = requireContext().getString(AppStrings.waypointsTitle)

        listView = view.findViewById(R.id.waypointList)

        allWaypoints = mainActivity.mapDAO.getWaypoints()
        // Starts unfiltered with a second fetch, so waypoints and allWaypoints begin with the same
        // content before any search text is entered.
        waypoints = mainActivity.mapDAO.getWaypoints()
        listView.adapter = WaypointAdapter()

        val layoutManager = LinearLayoutManager(mainActivity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        listView.layoutManager = layoutManager

        val listLayoutParams = view.findViewById<LinearLayout>(R.id.listContainer).layoutParams
        // Sizes the list container to the current height of the map view.
        listLayoutParams.height = mainActivity.mapView.height

        // Hide keyboard also touching the heading area of the list:
        val heading = view.findViewById<LinearLayout>(R.id.headerLayout)

        val inputManager = mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // Fires on every event except ACTION_DOWN, such as moves and ups. It returns true, so the
        // root view and header consume these touches.
        val touchListener = View.OnTouchListener { v, event ->
            if (event.action != MotionEvent.ACTION_DOWN) {
                val focus = getView()?.windowToken
                inputManager.hideSoftInputFromWindow(focus, 0)
            }
            true
        }
        view.setOnTouchListener(touchListener)
        heading.setOnTouchListener(touchListener)

        listView.addOnScrollListener(KeyboardHideScrollListener(inputManager, this))

        // Nested scrolling stays on only while the list is scrolled away from the top. At the top,
        // drags are not dispatched as nested scrolls to the parent.
        listView.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            listView.isNestedScrollingEnabled = listView.canScrollVertically(-1) || scrollY != 0
        }

        // Drag flags are 0, so rows cannot be reordered; only left and right swipes are enabled.
        val itemTouchHelperCB = object : ItemTouchHelper.SimpleCallback(
            0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

                override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                                    target: RecyclerView.ViewHolder): Boolean  { return false; }

                override fun onChildDraw(
                    canvas: Canvas,
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    dX: Float,
                    dY: Float,
                    actionState: Int,
                    isCurrentlyActive: Boolean
                ) {
                    val itemView = viewHolder.itemView
                    val cellHeight = itemView.bottom - itemView.top
                    val cellWidth = itemView.right - itemView.left

                    // Negative dX means a left swipe. The accent background and the delete icon
                    // are painted on the whole canvas behind the row.
                    if (dX < 0) {
                        canvas.drawColor(ColorResolver.resolve(mainActivity, ColorRes.accent))
                        val deleteIcon = ColorResolver.getDrawable(mainActivity, DrawableIds.deleteIcon)!!
                        deleteIcon.setTint(Color.parseColor("#FFFFFF"))
                        val xMarkMargin = GeoUtils.dpToPx(15f, mainActivity).toInt()
                        // Centres a square icon at 7/8 of the row width, with half-size
                        // xMarkMargin. For example, on an 800 px row with a 30 px margin, the icon
                        // spans x 670 to 730.
                        deleteIcon.setBounds(cellWidth * 7 / 8 - xMarkMargin,
                            itemView.top + cellHeight / 2 - xMarkMargin,
                            cellWidth * 7 / 8 + xMarkMargin,
                            itemView.top + cellHeight / 2 + xMarkMargin)
                        deleteIcon.draw(canvas)

                    } else if (dX > 0) {
                        // Swipe right - Share
                        val shareText = getString(AppStrings.share)
                        val textPaint = Paint()
                        // Chooses the text colour from the night-mode bits of the current
                        // configuration, so the label stays readable in both themes.
                        textPaint.color = when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                            Configuration.UI_MODE_NIGHT_YES -> ColorResolver.resolve(requireContext(), ColorRes.textColorDark)
                            else -> ColorResolver.resolve(requireContext(), ColorRes.textColorLight)
                        }
                        textPaint.textSize = GeoUtils.dpToPx(15f, mainActivity)
                        val shareTextWidth = textPaint.measureText(shareText)

                        // Places the label's centre at 1/8 of the row width. It is shifted left by
                        // half its measured width, and moved down by half the text size to sit
                        // roughly mid-row.
                        val shareX = cellWidth / 8
                        val shareY = itemView.top + cellHeight / 2 + textPaint.textSize / 2

                        val background = Paint()
                        background.color = ColorResolver.resolve(requireContext(), ColorRes.swipeBackground)
                        // The background grows with the swipe, from the row's left edge to left +
                        // dX, so only the revealed strip is coloured.
                        canvas.drawRect(
                            itemView.left.toFloat(),
                            itemView.top.toFloat(),
                            itemView.left + dX,
                            itemView.bottom.toFloat(),
                            background
                        )
                        canvas.drawText(
                            shareText,
                            shareX - shareTextWidth / 2,
                            shareY,
                            textPaint
                        )
                    }
                    // Translates the row itself by dX. It is called after the background so that
                    // the row is drawn over it.
                    super.onChildDraw(
                        canvas,
                        recyclerView,
                        viewHolder,
                        dX,
                        dY,
                        actionState,
                        isCurrentlyActive
                    )
                }


                // ItemTouchHelper leaves a swiped row out of view. Each path therefore notifies
                // the adapter to rebind it, whether on cancel, on confirm or after sharing.
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

                    if (direction == ItemTouchHelper.LEFT) {

                        val dialog = AlertDialog.Builder(requireContext(), StyleIds.dialogTheme).create()
                        dialog.setTitle(getString(AppStrings.deleteTitle))
                        // The position is read again inside the confirm handler when the button is
                        // pressed, so it must still index the same filtered list then.
                        dialog.setMessage(waypoints[viewHolder.adapterPosition].name)
                        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(AppStrings.confirm)) { _, _ ->
                            // This will only be called when "Confirm" button is clicked

                            handleTrackSelection(waypoints[viewHolder.adapterPosition])
                            // Refetches after the delete, then reapplies the saved search text.
                            // This keeps the visible list in step with storage without retyping.
                            allWaypoints = mainActivity.mapDAO.getWaypoints()

                            // After a delete, the current search text is reapplied as the text
                            // watcher applies it.
                            waypoints = matchingWaypoints(searchText.toString())

                            listView.adapter!!.notifyDataSetChanged()
                            mainActivity.mapView.recompute(forceRedraw = false)
                        }
                        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(AppStrings.cancel)) { d, which ->
                            d.cancel()
                            listView.adapter!!.notifyDataSetChanged()
                        }
                        // Covers dismissal by tapping outside or back, restoring the swiped-out
                        // row just as the cancel button does.
                        dialog.setOnCancelListener {
                            listView.adapter!!.notifyDataSetChanged()
                        }
                        dialog.setCanceledOnTouchOutside(true)
                        dialog.show()
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ColorResolver.resolve(mainActivity, ColorRes.accent))
                    }

                    if (direction == ItemTouchHelper.RIGHT) {
                        // Builds the export path from the sanitized waypoint name, for example
                        // "<exportDir>/Name.gpx". writeGpxFile may return null, in which case
                        // nothing is shared.
                        val fileName = AppStorage.getExportDir(mainActivity).toString() + "/" + AppStorage.sanitizeFileName(waypoints[viewHolder.adapterPosition].name) + ".gpx"
                        val file = File(fileName)
                        val gpxFile = waypoints[viewHolder.adapterPosition].writeGpxFile(file, mainActivity)
                        if (gpxFile != null)
                            mainActivity.shareFile(gpxFile, requireContext().getString(AppStrings.share))
                        listView.adapter!!.notifyItemChanged(viewHolder.adapterPosition)
                    }
                }
        }
        val itemTouchHelper = ItemTouchHelper(itemTouchHelperCB)

        val addButton = view.findViewById<Button>(R.id.addButton)

        itemTouchHelper.attachToRecyclerView(listView)

        val deleteButton = view.findViewById<Button>(R.id.deleteButton)
        // Both add and delete buttons are always hidden here; the options button is the only
        // visible action.
        deleteButton.visibility = View.GONE

        addButton.visibility = View.GONE
        deleteButton.visibility = View.GONE

        // Captured by both the text watcher and the options click. It becomes true only while
        // search text is non-empty and at least one waypoint matches, so delete is offered only
        // for a filtered subset.
        var displayDelete = false

        val optionsButton = view.findViewById<Button>(R.id.optionsButton)
        optionsButton.text = getString(AppStrings.options)
        optionsButton.visibility = View.VISIBLE

        searchEditText = view.findViewById(R.id.searchEditText)

        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // This function will be called as the text changes.
                // 's' contains the current content of the EditText.

                searchText = s
                // Every keystroke re-filters the full list and rebinds all rows.
                waypoints = matchingWaypoints(s.toString())
                listView.adapter!!.notifyDataSetChanged()
                displayDelete = s.length > 0 && waypoints.isNotEmpty()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        // Rebuilt on every click so that the entries follow the current displayDelete value and
        // app key.
        var options: Array<String> = arrayOf()

        optionsButton.setOnClickListener {
            options = if (displayDelete) {
                // The hide and show entries appear only when getAppKey returns "SPM". This decides
                // whether the options array has 1, 2, 3 or 4 entries, which showOptions maps back
                // to actions.
                if (mainActivity.getAppKey() == "SPM")
                    arrayOf(
                        getString(AppStrings.export),
                        getString(AppStrings.hideOnMap),
                        getString(AppStrings.showOnMap),
                        getString(AppStrings.delete)
                    )
                else
                    arrayOf(
                        getString(AppStrings.export),
                        getString(AppStrings.delete)
                    )
            } else {
                if (mainActivity.getAppKey() == "SPM")
                    arrayOf(
                        getString(AppStrings.export),
                        getString(AppStrings.hideOnMap),
                        getString(AppStrings.showOnMap)
                    )
                else
                    arrayOf(
                        getString(AppStrings.export)
                    )
            }
            showOptions(waypoints, options)
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Opens the bottom sheet fully as soon as the list view exists. Choosing any entry in
        // showOptions collapses it again.
        mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Deletes a waypoint, then clears the map's tracks, reloads them and recomputes. For id -1
     * nothing is deleted and only the track list is cleared.
     */
    private fun handleTrackSelection(w: Waypoint ) {
        if (w.id == -1) {
            // Special handling of id -1:
            mainActivity.mapView.tracks.clear()
        } else {
            mainActivity.mapDAO.deleteWaypoint(w)
            mainActivity.mapView.tracks.clear()
            mainActivity.reloadTracks()
            mainActivity.mapView.recompute(forceRedraw = false)
        }
    }

    /**
     * Asks for confirmation before deleting every waypoint in the current filtered list. The
     * message shows the count, for example "3 " followed by the suffix string.
     */
    private fun showWaypointMenu() {

        val dialog = AlertDialog.Builder(requireContext(), StyleIds.dialogTheme).create()
        dialog.setTitle(getString(AppStrings.deleteTitle))
        dialog.setMessage("${waypoints.size} ${getString(AppStrings.itemsSuffix)}")

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(AppStrings.confirm)) { _, _ ->
            // This will only be called when "Confirm" button is clicked

            for (w in waypoints) {
                // If the first track shown on the map has the same id as a waypoint being deleted,
                // the map's track list is cleared first.
                if (mainActivity.mapView.tracks.isNotEmpty()) {
                    if ((mainActivity.mapView.tracks[0] as Track).id == w.id) {
                        mainActivity.mapView.tracks.clear()
                    }
                }
                mainActivity.mapDAO.deleteWaypoint(w)
            }

            // Reloads allWaypoints before clearing the search text. setText triggers
            // onTextChanged, which filters the refreshed list and notifies the adapter. Reversing
            // these two steps would show deleted rows.
            allWaypoints = mainActivity.mapDAO.getWaypoints()
            searchEditText.setText("")
            mainActivity.mapView.recompute(forceRedraw = false)
        }
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(AppStrings.cancel)) { d, _ ->
            d.cancel()
        }
        dialog.show()
        val p = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        p.setTextColor(ColorResolver.resolve(mainActivity, ColorRes.accent))

        // Hides the keyboard so that it does not cover the confirmation dialog.
        val inputManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(listView.windowToken, 0)
    }

    /**
     * Offers export, hide, show and delete for the given list, and does nothing if the list is
     * empty.
     */
    private fun showOptions(waypoints: List<Waypoint>, options: Array<String>) {
        if (waypoints.isEmpty())
            return

        val builder = AlertDialog.Builder(context, StyleIds.dialogTheme)
        builder.setTitle(getString(AppStrings.options))

        // Handle item clicks
        builder.setItems(options) { dialog, which ->
            // Without the hide/show entries, the second entry is "delete":
            val action = if (options.size == 2 && which == 1) 3 else which
            when (action) {
                0 -> {
                    // Export
                    val exportFileName = "Waypoints"
                    // Always writes to the same file name, Waypoints.gpx, in the export directory,
                    // replacing any earlier export.
                    val fileName = AppStorage.getExportDir(mainActivity).toString() + "/" + AppStorage.sanitizeFileName(exportFileName) + ".gpx"
                    val file = File(fileName)

                    try {
                        val out = OutputStreamWriter(FileOutputStream(file), "UTF-8")
                        out.use {
                            // Turns the app name into the GPX creator attribute by lowercasing it
                            // and removing spaces, for example "My Maps" becomes "mymaps".
                            val creator = getString(AppStrings.appName).lowercase().replace(" ", "")
                            out.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n")
                            out.append("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"" + creator + "\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n")

                            // Writes the fragment's current filtered list, one element per
                            // waypoint, between the header and the closing gpx tag.
                            for (w in this.waypoints) {
                                w.writeXml(out)
                            }
                            out.append("</gpx>\n")
                            out.flush()
                        }
                        // Shares only if the file was created. An IOException is printed and the
                        // dialog continues without sharing.
                        if (file.exists()) {
                            mainActivity.shareFile(file, requireContext().getString(AppStrings.share))
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }

                1 -> {
                    // Hide on map.
                    for (w in waypoints) {
                        // Loads each waypoint fresh by id and saves it with the flag changed. The
                        // map tracks are reloaded once after the loop so the map reflects the
                        // change.
                        val theWaypoint = mainActivity.mapDAO.getWaypoint(w.id)
                        theWaypoint.isHidden = true
                        mainActivity.mapDAO.updateWaypoint(theWaypoint)
                    }
                    mainActivity.reloadTracks()
                    mainActivity.mapView.recompute(forceRedraw = false)
                }

                2 -> {
                    // Show on map.
                    for (w in waypoints) {
                        val theWaypoint = mainActivity.mapDAO.getWaypoint(w.id)
                        theWaypoint.isHidden = false
                        mainActivity.mapDAO.updateWaypoint(theWaypoint)
                    }
                    mainActivity.reloadTracks()
                    mainActivity.mapView.recompute(forceRedraw = false)
                }

                3 -> {
                    // Delete.
                    showWaypointMenu()
                }
            }
            mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
        builder.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }

        val dialog = builder.create()
        dialog.setOnShowListener {
            // Access the ListView in the AlertDialog
            val listView = dialog.listView

            // Change color for the specific position (index 3)
            val positionToChange = 3
            // getChildAt indexes the dialog's created item views. With fewer than four entries it
            // finds no view at index 3, and no entry is recoloured. With four, the delete entry is
            // shown in the accent colour.
            val childView = listView?.getChildAt(positionToChange)
            if (childView is TextView) {
                val textView = childView as TextView
                textView.setTextColor(ColorResolver.resolve(mainActivity, ColorRes.accent))
            }
        }
        dialog.show()
    }
    /**
     * Hides the soft keyboard whenever the list starts dragging or settling, using the fragment's
     * current window token.
     */
    class KeyboardHideScrollListener(
        private val inputManager: InputMethodManager,
        private val fragment: WaypointListFragment
    ) : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                // Hide the soft keyboard when scrolling starts in the list view
                inputManager.hideSoftInputFromWindow(fragment.view?.windowToken, 0)
            }
        }
    }


    /**
     * RecyclerView's adapter that provides views in the waypoint list.
     */
    inner class WaypointAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Hidden waypoints show an ISO timestamp followed by the hidden label in parentheses.
         * Visible ones show the formatted date only.
         */
        fun bindItem(holder: WaypointViewHolder, position: Int) {
            val w = waypoints[position]
            holder.titleView.text = w.name

            val date = Date(w.timestamp)
            if (waypoints[position].isHidden) {
                val s: String = GeoUtils.formatIsoDateTime(Date(waypoints[position].timestamp)) +
                        " (" + getString(AppStrings.hidden) + ") "
                holder.dateView.text = s
            } else {
                val formattedDate = GeoUtils.formatDateTime(date)
                holder.dateView.text = formattedDate
            }
        }

        /**
         * Each row's click listener looks up its position when clicked, not when created, so
         * recycled views open the waypoint currently bound to them.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(LayoutIds.waypointItem, parent, false)
            view.setOnClickListener {

                // Prepares the detail view and centres the map on the waypoint. The list is then
                // replaced with a WaypointFragment on the back stack under "PoiDetail", so going
                // back returns to the list.
                mainActivity.prepareDetailView()

                val itemPosition = listView.getChildAdapterPosition(it)
                mainActivity.setDetailShown(true)

                val w = waypoints[itemPosition]
                mainActivity.mapView.center = w.coor

                val detailFragment = WaypointFragment()
                detailFragment.waypoint = w

                val fragmentManager = (mainActivity as FragmentActivity).supportFragmentManager
                fragmentManager.beginTransaction().apply {
                    replace(R.id.fragmentContainer, detailFragment)
                    setReorderingAllowed(true)
                    addToBackStack("PoiDetail")
                    commit()
                }
                // Close the keyboard if it was opened:
                val inputManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(view.windowToken, 0)
            }
            return WaypointViewHolder(view)
        }

        override fun getItemCount(): Int {
            // Counts the filtered list, so the row count changes with every search and every
            // reload.
            return waypoints.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because onCreateViewHolder only ever creates WaypointViewHolder
            // instances.
            val h = holder as WaypointViewHolder
            this.bindItem(h, position)
        }

        /**
         * ViewHolder class that provides an view for the RecyclerView
         */
        inner class WaypointViewHolder(
            view: View
        ) : RecyclerView.ViewHolder(view) {
            /**
             * Looks up the title and date views once per created holder, so binding a row only
             * sets text.
             */
            val titleView: TextView = view.findViewById(R.id.waypointTitle)
            val dateView: TextView = view.findViewById(R.id.waypointDate)
        }
    }
}
