/*
 * Lists the tracks from the activity's DAO in a searchable RecyclerView inside the bottom sheet
 * and lets the user delete, export, show or open them. onCreateView reads every track into
 * allTracks and into trackList, and the adapter reads trackList directly; each search edit
 * rebuilds trackList from allTracks and refreshes the rows. Swiping a row left asks to delete it,
 * swiping right writes and shares it as GPX, and the actions button opens a menu that acts on the
 * whole filtered list. Tapping a row makes it the first element of mainActivity.mapView.tracks and
 * opens TrackEditFragment. That first map track is the state shared across the file: it decides
 * which row is highlighted and which tracks deletion clears from the map.
 */
package app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.Track
import com.ralsaria.mapslibrary.AppIds
import com.ralsaria.mapslibrary.AppStrings
import com.ralsaria.mapslibrary.AppStyles
import com.ralsaria.mapslibrary.ColorRes
import com.ralsaria.mapslibrary.DrawableIds
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.LayoutIds
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.AppStorage
import com.google.android.material.bottomsheet.BottomSheetBehavior
import app.util.ColorResolver
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class TrackListFragment : Fragment() {

    private lateinit var listView: RecyclerView
    private lateinit var searchEditText: EditText
    private lateinit var mainActivity: MapActivity
    /**
     * The rows the adapter shows: allTracks filtered by the search text. It is reassigned, never
     * changed in place, so each reassignment is followed by a notify call on the adapter.
     */
    lateinit var trackList: List<Track>
    /**
     * Every track as last read from the DAO; all filters run over this list, and it is reloaded
     * after each deletion.
     */
    lateinit var allTracks: List<Track>
    private lateinit var recyclernestedScrollView: NestedScrollView
    /**
     * Adapter position that onViewCreated scrolls to; -1 skips the scroll.
     */
    private var scrollPosition: Int = -1

    /**
     * Set in onCreateView to the list entry whose id matches the first map track, or null when no
     * entry matches.
     */
    private var selectedTrack: Track? = null

    /**
     * Last search text, kept so the swipe-delete callback can reapply the same filter after
     * reloading the tracks.
     */
    private var searchQuery: CharSequence = ""


    // region private methods
    private fun applyTrackSelection(selectedTrack: Track) {

        // A track with id -1 is not passed to the DAO and only clears the map's tracks; any other
        // id is deleted and the activity reloads tracks first. In both cases the map holds no
        // track afterwards.
        if (selectedTrack.id == -1) {
            mainActivity.mapView.tracks.clear()
        } else {
            mainActivity.mapDAO.deleteTrack(selectedTrack)
            mainActivity.reloadTracks()
            mainActivity.mapView.tracks.clear()
        }
    }

    /**
     * Exports every track in trackList, the filtered rows. One track is written as a single GPX
     * file and shared. Several are written as GPX files into the export directory, zipped into
     * Tracks.zip, and the archive is shared. Tracks whose writeGpxFile returns null are left out.
     * With an empty trackList the loop writes nothing and the method returns at the size check.
     */
    private fun exportTracks() {

        var files: MutableList<String> = mutableListOf()
        val exportDir: File = AppStorage.getExportDir(mainActivity)

        if (trackList.size == 1) {


            val exportFile = File("$exportDir/${AppStorage.sanitizeFileName(trackList[0].name)}.gpx")
            var uri: File? = trackList[0].writeGpxFile(exportFile,mainActivity)

            if (uri != null) {
                mainActivity.shareFile(uri, requireContext().getString(AppStrings.exportLabel))
            }
        }  else {
            for (track in trackList) {

                var exportFile = File("$exportDir/${AppStorage.sanitizeFileName(track.name)}.gpx")
                // Tracks of the same name get numbered files, so each has its own archive entry.
                var copy = 1
                // For example, three tracks named Walk give Walk.gpx, Walk-2.gpx and Walk-3.gpx:
                // copy starts at 1, so the first clash yields 2. Only paths of files actually
                // written count as taken.
                while (files.contains(exportFile.absolutePath))
                    exportFile = File("$exportDir/${AppStorage.sanitizeFileName(track.name)}-${++copy}.gpx")
                var file: File? = track.writeGpxFile(exportFile, mainActivity)
                if (file != null) {
                    files.add((file.absolutePath))
                }
            }
            // No written file means no archive and nothing to share.
            if (files.size < 1) return

            // compress


            val gpxOutput = File("$exportDir/Tracks.zip")
            // Removes an archive left by an earlier export before the new one is written.
            if (gpxOutput.exists()) {
                gpxOutput.delete()
            }

            var outputFile = gpxOutput.absolutePath
            // Copy buffer size in bytes for each entry.
            val bufferSize  = 1024
            var entryFailed = false

            // use closes the zip stream, which finishes the archive, before it is shared below;
            // each input file is closed once its entry is copied. A failed entry is only logged,
            // and the remaining files are still added.
            ZipOutputStream(BufferedOutputStream(FileOutputStream(outputFile))).use { zipOutputStream ->
                files.forEach { fileName ->
                    FileInputStream(fileName).use { inputStream ->
                        BufferedInputStream(inputStream).use { bufferedInputStream ->
                            try {
                                // The substring starts after the last "/". For example,
                                // ".../Walk.gpx" becomes the entry "Walk.gpx".
                                val entry = ZipEntry(fileName.substring(fileName.lastIndexOf("/") + 1))
                                zipOutputStream.putNextEntry(entry)
                                bufferedInputStream.copyTo(zipOutputStream, bufferSize)
                            } catch (e: java.lang.Exception) {
                                Log.e("smma", "**** Exception adding ZIP entry")
                                // The flag stops sharing after the loop, not the loop itself.
                                entryFailed = true
                            }
                        }
                    }
                }
            }

            // An archive with a missing entry is not shared.
            if (entryFailed) return

            mainActivity.shareFile(gpxOutput,requireContext().getString(AppStrings.exportLabel))

        }
    }

    /**
     * Asks to confirm deletion of the given tracks, with a message that starts with their count.
     * On confirm, each track is deleted through the DAO. The map's tracks are cleared first when
     * the first map track has the same id. allTracks is then reloaded and the search field is
     * cleared, and finally the map reloads and redraws its tracks.
     */
    private fun showExportDialog(tracks: List<Track>) {

        lateinit var builder: AlertDialog
        builder = AlertDialog.Builder(requireContext(), AppStyles.dialogTheme).create()
        builder.setTitle(getString(AppStrings.deleteTitle))
        builder.setMessage( tracks.size.toString() + " " + getString(AppStrings.deleteTracksMessage) )
        builder.setButton(AlertDialog.BUTTON_NEGATIVE, getString(AppStrings.delete) ) { dialog, _ ->

            for (track in tracks) {
                if (mainActivity.mapView.tracks.isNotEmpty()) {
                    if (mainActivity.mapView.tracks[0].id == track.id) {
                        mainActivity.mapView.tracks.clear()
                    }
                }
                mainActivity.mapDAO.deleteTrack(track)

            }

            //check if allTracks is clean
            allTracks = mainActivity.mapDAO.getTracks()

            // Setting the text runs the search watchers, which rebuild trackList from the reloaded
            // allTracks with an empty query, so every remaining track shows.
            searchEditText.setText("") // trigger filtering

            // update map
            mainActivity.reloadTracks()
            mainActivity.mapView.recompute()
        }
        builder.setButton(AlertDialog.BUTTON_NEUTRAL,getString(AppStrings.cancel)) { dialog, _ ->
            dialog.cancel()
        }
        // getButton returns the button only once the dialog is shown, so the delete button is
        // coloured after show.
        builder.show()
        var color = ColorResolver.getColor(mainActivity, ColorRes.deleteColor)
        builder.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color)
        var imm = requireContext().getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // Closes the keyboard that the search field may have left open behind the dialog.
        imm.hideSoftInputFromWindow(listView.windowToken, 0)

    }

    private fun showTrackMenu(tracks: List<Track>, items: Array<CharSequence>) {

        // An empty filtered list opens no menu.
        if (tracks.isEmpty()) return

        var builder = AlertDialog.Builder(context, AppStyles.dialogTheme)
        builder.setTitle(getString(AppStrings.actions))
        builder.setItems(items) { dialog, which ->

            var index = which + if (mainActivity.getAppKey() != "SPM") 1 else 0
            // The tapped row is shifted by one unless getAppKey() is "SPM", because only the SPM
            // menu starts with the export entry. For example, without SPM, row 0 (show on map)
            // becomes index 1 and row 1 (delete) becomes 2. With SPM, rows map unchanged.
            when(index) {
                0 -> {
                    exportTracks()

                } // export

                1 -> {

                    // load all of them on the map

                    for (track in tracks) {
                        // Added to whatever tracks the map already holds rather than replacing
                        // them.
                        mainActivity.mapView.tracks.add(track)
                    }

                    GeoUtils.zoomToTracks(tracks, mainActivity)

                    // recompute map

                    mainActivity.mapView.recompute()
                }
                2 -> showExportDialog(tracks)

            }
            // The bottom sheet collapses after every tapped item.
            var behavior = mainActivity.bottomSheetBehavior
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED)
        }
        builder.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }

        val alertDialog: AlertDialog = builder.create()
        alertDialog.setOnShowListener {

            val listView = alertDialog.listView
            // A child at position 2 exists only in the three-item menu (SPM with delete shown),
            // where it is the delete row. With fewer rows the listener returns without colouring
            // anything.
            val itemView = listView?.getChildAt(2) ?: return@setOnShowListener
            (itemView as? TextView)?.setTextColor(ColorResolver.getColor(mainActivity, ColorRes.deleteColor))
        }
        alertDialog.show()
    }
    // endregion

    // region override lyfecycle

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {


         // Throws ClassCastException if the host activity is not a MapActivity; everything below
         // relies on mainActivity.
         mainActivity = activity as MapActivity
        val view = inflater.inflate(LayoutIds.fragmentTrackList, container, false)
        val title = view.findViewById<TextView>(AppIds.titleText)
        val filter = view.findViewById<Button>(AppIds.filterButton)
        val ok = view.findViewById<Button>(AppIds.okButton)
        val x = view.findViewById<Button>(AppIds.closeButton)

        // The filter button shows the actions label and opens the action menu set up below, while
        // close and ok stay hidden.
        filter.text = getString(AppStrings.actions)
        filter.visibility = View.VISIBLE
        x.visibility = View.GONE
        ok.visibility = View.GONE
        ok.text = mainActivity.getString(AppStrings.deleteLabel)
        recyclernestedScrollView = view.findViewById(AppIds.nestedScrollView)


        title.text = requireContext().getString(AppStrings.tracksTitle)

        // Opening the list clears the map's start and goals, and it redraws only when one of them
        // was set.
        if (mainActivity.mapView.goals != null || mainActivity.mapView.start != null) {
            mainActivity.mapView.goals = null
            mainActivity.mapView.start = null
            mainActivity.mapView.recompute()
        }

        listView = view.findViewById(AppIds.trackList)

         // Both lists start from a DAO read; trackList is later replaced by filtered copies, and
         // allTracks is replaced only by fresh reads.
         trackList = mainActivity.mapDAO.getTracks()
         allTracks = mainActivity.mapDAO.getTracks()

        val adapter = TrackAdapter()
        listView.adapter = adapter


        val layoutManager = LinearLayoutManager(mainActivity)
        layoutManager.orientation = RecyclerView.VERTICAL
        listView.layoutManager = layoutManager
        listView.isNestedScrollingEnabled = true // enable scroll for inner RecyclerView
        // Nested scrolling stays on while the list can scroll up or has a nonzero scroll offset,
        // and it turns off only at the top with scrollY zero.
        listView.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            listView.isNestedScrollingEnabled = listView.canScrollVertically(-1) || scrollY != 0
        }

        // The list container takes the map view's height by changing the layoutParams object the
        // view already holds.
        val imageView = view.findViewById<LinearLayout>(AppIds.listContainer)
        val height = mainActivity.mapView.height
        val layoutParams = imageView.layoutParams
        layoutParams.height = height
        val ll  = view.findViewById<LinearLayout>(AppIds.contentLayout)
        val imm = mainActivity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // Any touch other than ACTION_DOWN hides the keyboard. Returning true consumes every
        // event, so the view's own touch handling never runs.
        view.setOnTouchListener { v, event ->
            if (event.action != MotionEvent.ACTION_DOWN) {
                imm.hideSoftInputFromWindow(this@TrackListFragment.view?.windowToken, 0)

            }
            return@setOnTouchListener true
        }

        ll.setOnTouchListener { v, event ->
            if (event.action != MotionEvent.ACTION_DOWN) {
                imm.hideSoftInputFromWindow(this@TrackListFragment.view?.windowToken, 0)

            }
            return@setOnTouchListener true
        }

        // Dragging or flinging the list hides the keyboard.
        listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // When user scrolls or touches the list
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {

                    imm.hideSoftInputFromWindow(this@TrackListFragment.view?.windowToken, 0)

                }
            }
        })

        // selectedTrack is looked up only when the map shows a track, and it stays null when no
        // list entry shares that track's id.
        if (mainActivity.mapView.tracks.isNotEmpty()) {

            // Find the list entry of the track shown on the map
            try {

                selectedTrack = trackList.find { it.id == mainActivity.mapView.tracks[0].id }

            } catch (e: Exception) {
                Log.e("TAG", "Error finding target track", e)
            }

        }




        // Dragging is off (drag flags 0, onMove returns false), and only left and right swipes are
        // handled. The swiped row has slid out of place, so every path later refreshes the adapter
        // to bring it back.
        val swipeHandler =
            object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    return false
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

                    if (direction == ItemTouchHelper.LEFT ){
                        val builder: AlertDialog =
                            AlertDialog.Builder(requireContext(), AppStyles.dialogTheme).create()
                        builder.setTitle(getString(AppStrings.deleteTitle))
                        // The message uses the swiped row's current position; the delete callback
                        // reads that position again when the button is tapped.
                        builder.setMessage(trackList[viewHolder.adapterPosition].name)
                        builder.setButton(AlertDialog.BUTTON_NEGATIVE,getString(AppStrings.delete) ) { dialog, _ ->
                            // deleting track
                            applyTrackSelection(trackList[viewHolder.adapterPosition])
                            // After deletion allTracks is reloaded and filtered with the saved
                            // searchQuery, using the same case-insensitive substring match as the
                            // search watcher, so the list keeps the current filter.
                            allTracks = mainActivity.mapDAO.getTracks()
                            var list = allTracks.filter { track -> track.name.lowercase().contains( searchQuery.toString().lowercase() ) }
                            trackList = list
                            listView.adapter!!.notifyDataSetChanged()
                            mainActivity.mapView.recompute()
                        }
                        builder.setButton(AlertDialog.BUTTON_NEUTRAL,getString(AppStrings.cancel)) { dialog, _ ->

                            dialog.cancel()
                            listView.adapter!!.notifyDataSetChanged()

                        }
                        // Back or a touch outside cancels the dialog without a button, and this
                        // listener restores the swiped row in those cases too.
                        builder.setOnCancelListener {
                            listView.adapter!!.notifyDataSetChanged()
                        }
                        builder.setCanceledOnTouchOutside(true)
                        builder.show()
                        var color = ColorResolver.getColor(mainActivity, ColorRes.deleteColor)
                        builder.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color)
                    }

                    if (direction == ItemTouchHelper.RIGHT ){


                           val exportDir: File = AppStorage.getExportDir(mainActivity)


                            // Same single-track export as exportTracks: the sanitized name plus
                            // .gpx in the export directory, shared only when writing returns a
                            // file.
                            val exportFile = File("$exportDir/${AppStorage.sanitizeFileName(trackList[viewHolder.adapterPosition].name)}.gpx")
                           var uri: File? = trackList[viewHolder.adapterPosition].writeGpxFile(exportFile, mainActivity)


                          if (uri != null) {

                              mainActivity.shareFile(uri, requireContext().getString(AppStrings.exportLabel))
                          }

                        // Rebinds the swiped row so it returns to its place after sharing starts.
                        listView.adapter!!.notifyItemChanged(viewHolder.adapterPosition)
                    }

                }

                // Paints behind a row while it is swiped. Left (dX < 0) gets the delete colour
                // with a white icon near the right edge; right (dX > 0) gets a background strip as
                // wide as the swipe with the export label. With dX of 0 nothing extra is drawn.
                override fun onChildDraw(
                    canvas: Canvas,
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    dX: Float,
                    dY: Float,
                    actionState: Int,
                    isCurrentlyActive: Boolean
                ) {



                    val itemView: View = viewHolder.itemView
                    val itemHeight: Int = itemView.bottom - itemView.top
                    val itemWidth: Int = itemView.right - itemView.left

                    if (dX < 0) {
                        // Draw the delete background

                        val color = ColorResolver.getColor(mainActivity, ColorRes.deleteColor)
                        // drawColor fills the canvas's whole clip area, not only the row; the row
                        // is drawn over it afterwards by super.
                        canvas.drawColor(color)
                        // Set up the delete icon
                        val deleteIcon: Drawable? =
                            ColorResolver.getDrawable(mainActivity, DrawableIds.deleteIcon)
                        // The !! throws NullPointerException if ColorResolver returns no drawable.
                        deleteIcon!!.setTint(Color.parseColor("#FFFFFF"))

                        // Half the size of the delete icon (15 dp)
                        val iconSize =  GeoUtils.dpToPx(15f, mainActivity).toInt()

                        val iconMarginX = itemWidth * 7 / 8  // horizontal center of the icon
                        // For a row 1080 px wide and 200 px tall with iconSize 45 px (15 dp at 3x
                        // density), iconMarginX is 945 and iconMarginY is 100, so the icon covers
                        // x 900 to 990 and y top+55 to top+145.
                        val iconMarginY =  itemHeight / 2

                        // Set the bounds of the icon around its center
                        deleteIcon.setBounds(iconMarginX - iconSize, itemView.top + iconMarginY - iconSize,
                            iconMarginX + iconSize, itemView.top + iconMarginY + iconSize)

                        // Draw the resized icon on the canvas
                        deleteIcon.draw(canvas)


                    } else if (dX > 0) {
                        // Draw export background and text

                        val toExport: String = getString(AppStrings.exportLabel)


                        val paint = Paint()

                        // Get the current UI mode (light or dark)
                        val uiMode: Int = requireContext().getResources().getConfiguration().uiMode

                        // Check if it's dark mode
                        val isDarkMode = (uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                        // In night mode the label switches from exportText to primaryText; masking
                        // uiMode with UI_MODE_NIGHT_MASK keeps other mode bits out of the check.
                        var icon = ColorRes.exportText
                        if (isDarkMode) {

                            icon = ColorRes.primaryText

                        }

                        paint.color = ColorResolver.getColor(requireContext(), icon)
                        paint.textSize = GeoUtils.dpToPx(15f, mainActivity)
                        val textWidth = paint.measureText(toExport)
                        // The label is centred on one eighth of the row width, the mirror of the
                        // delete icon at seven eighths. For a 1080 px row the centre is 135, so a
                        // 120 px label starts at x 75. textY adds half the text size to the row's
                        // middle because drawText takes the baseline.
                        val textX =   (itemWidth / 8 ).toFloat()
                        val textY = itemView.top + (itemHeight / 2) + (paint.textSize / 2)


                        val paintBg = Paint()
                        // The strip runs from the row's left edge to left + dX, so it grows with
                        // the swipe.
                        paintBg.color = ColorResolver.getColor(requireContext(), ColorRes.exportBackground)

                        // Draw export background
                        canvas.drawRect(
                            itemView.left.toFloat(), itemView.top.toFloat(),
                            itemView.left + dX, itemView.bottom.toFloat(),
                            paintBg
                        )



                        canvas.drawText(toExport, textX  - (textWidth / 2) , textY , paint)


                    }

                    // super draws the row shifted by dX, over the background painted above.
                    super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                }
            }
        val itemTouchHelper = ItemTouchHelper(swipeHandler)
        itemTouchHelper.attachToRecyclerView(listView)


        searchEditText = view.findViewById(AppIds.searchText)

        // The first watcher stores each new text in searchQuery and rebuilds trackList from
        // allTracks with a case-insensitive substring match. An empty query keeps every track,
        // since any name contains the empty string.
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // nothing to do here
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {



                searchQuery = s

                var list = allTracks.filter { track -> track.name.lowercase().contains( s.toString().lowercase() ) }

                trackList = list

                listView.adapter!!.notifyDataSetChanged()
            }

            override fun afterTextChanged(s: Editable) {
                // nothing here
            }
        })


        // Captured by the second watcher and the filter button listener; it decides whether the
        // action menu offers delete.
        var displayDelete: Boolean = false


        // Added after the first watcher and so run after it, which means trackList is already
        // refiltered here. Delete is offered only while a non-empty query still matches some
        // track.
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // No action needed here
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                displayDelete = s.length > 0 && trackList.isNotEmpty()

            }

            override fun afterTextChanged(s: Editable) {
                // No action needed here
            }
        })



        // SPM apps get export as the first item, and delete is appended only when displayDelete is
        // true. This order must match the index shift in showTrackMenu.
        filter.setOnClickListener {

            imm.hideSoftInputFromWindow(this@TrackListFragment.view?.windowToken, 0)

            var items: Array<CharSequence> = arrayOf<CharSequence>()
            if (displayDelete) {


            if (mainActivity.getAppKey() == "SPM") {
                items = arrayOf<CharSequence>(getString(AppStrings.exportMenuItem), getString(AppStrings.showOnMapMenuItem), getString(AppStrings.deleteLabel))
            } else {
                items = arrayOf<CharSequence>(getString(AppStrings.showOnMapMenuItem), getString(AppStrings.deleteLabel))

            }

            } else {
                if (mainActivity.getAppKey() == "SPM") {
                    items = arrayOf<CharSequence>(getString(AppStrings.exportMenuItem), getString(AppStrings.showOnMapMenuItem))
                } else {
                    items = arrayOf<CharSequence>(getString(AppStrings.showOnMapMenuItem))

                }
            }

            // The menu acts on the currently filtered rows, so export, show and delete cover
            // exactly what the list shows.
            showTrackMenu(trackList, items)

        }


        return view
    }

    /**
     * Expands the bottom sheet and, once layout has run (post), smoothly scrolls the outer
     * NestedScrollView to the row at scrollPosition. findViewByPosition returns null for a row
     * with no attached view, and then nothing scrolls.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        var behavior = mainActivity.bottomSheetBehavior
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        listView.post {
            if (scrollPosition != -1) {

                val layoutManager = listView.layoutManager
                val targetView = layoutManager?.findViewByPosition(scrollPosition)
                if (targetView != null) {
                    val top = targetView.top
                    val targetPosition = top - listView.paddingTop
                    recyclernestedScrollView.smoothScrollTo(0, targetPosition)
                }
            }
        }
    }

    // endregion


    // region internal class adapter

    inner class TrackAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Both styles are kept so every bind can reset a recycled row explicitly.
         */
        private val normalTypeface = Typeface.DEFAULT
        private val boldTypeface = Typeface.DEFAULT_BOLD


        inner class TrackViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val titleView: TextView = view.findViewById(AppIds.trackName)
            val dateView: TextView = view.findViewById(AppIds.trackDate)
            val iconView: ImageView = view.findViewById(AppIds.trackIcon)
        }

        /**
         * Reads trackList at the given position, so it always shows the latest filtered list the
         * fragment assigned before notifying.
         */
        fun bindTrack(holder: TrackViewHolder, position: Int) {
            val track = trackList[position]

            holder.titleView.text = track.name


            val date = track.getStartDate()
            // A start date at epoch zero (time 0) leaves the date text empty.
            if (date.time != 0L)  holder.dateView.text = GeoUtils.formatDateTime(date)
            else holder.dateView.text = ""


            // highlight the entry of the track shown on the map
            // The row is highlighted only when the track bound to this row has the id of the
            // first map track.
            if (!mainActivity.mapView.tracks.isNotEmpty() || track.id != mainActivity.mapView.tracks[0].id) {

                // ColorDrawable(0) is fully transparent and removes a white background left by a
                // recycled highlighted row; both branches set every styled property for the same
                // reason.
                holder.iconView.background = ColorDrawable(0)
                holder.titleView.setTypeface(normalTypeface, Typeface.NORMAL)
                holder.titleView.setTextColor(ColorResolver.getColor(mainActivity, ColorRes.primaryText))
                holder.dateView.setTextColor(ColorResolver.getColor(mainActivity, ColorRes.secondaryText))

            } else {

                holder.iconView.background = ColorDrawable(Color.WHITE)
                holder.titleView.setTypeface(boldTypeface, Typeface.BOLD)
                holder.titleView.setTextColor(Color.WHITE)
                holder.dateView.setTextColor(Color.WHITE)
            }


        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrackViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(LayoutIds.trackListItem, parent, false)

            // The listener is attached once per created view and works out the row on each click,
            // since holders are reused for different tracks.
            view.setOnClickListener { v ->


                mainActivity.resetTrackingAndDrawer()

                // The position is read at click time from the view's current binding.
                val pos = listView.getChildAdapterPosition(v)

                if (mainActivity.mapView.tracks.isNotEmpty()) {

                    // Element 0 becomes the clicked track, the one the editor opens. For example,
                    // tracks [A, B] and a click on C gives [C, B], zooms to C, and leaves [C].
                    mainActivity.mapView.tracks[0] = trackList[pos]

                }
                else {

                    mainActivity.mapView.tracks.add(0,trackList[pos])
                }

                // Zooms only when the chosen track has points.
                if (mainActivity.mapView.tracks[0].trackPoints.size > 0) {

                    val theTrack = listOf<Track>( mainActivity.mapView.tracks[0] )
                    GeoUtils.zoomToTracks(theTrack, mainActivity )

                }

                // keeping element 0 only
                mainActivity.mapView.tracks = mainActivity.mapView.tracks.take(1).toMutableList()

                // Replaces this fragment with TrackEditFragment and adds the change to the back
                // stack under "TrackDetail", so back returns to the list. isRoutePlanning is set
                // before commit and stays true for the delay below.
                val transaction = mainActivity.supportFragmentManager.beginTransaction()
                mainActivity.isRoutePlanning = true
                transaction.replace(AppIds.fragmentContainer, TrackEditFragment::class.java, null)
                transaction.setReorderingAllowed(true)
                transaction.addToBackStack("TrackDetail")

                transaction.commit()


                val imm = requireContext().getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)

                // end route planning after two seconds
                Handler(Looper.getMainLooper()).postDelayed({

                    // Runs on the main looper 2000 ms after the click and touches only
                    // mainActivity.
                    mainActivity.isRoutePlanning = false

                }, 2000)

            }

            return TrackViewHolder(view)
        }


        /**
         * Row count follows trackList, so it changes whenever a filter reassigns the list.
         */
        override fun getItemCount(): Int = trackList.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // onCreateViewHolder creates only TrackViewHolder, so this cast holds for every
            // holder.
            bindTrack(holder as TrackViewHolder, position)
        }
    }

    // endregion
}
