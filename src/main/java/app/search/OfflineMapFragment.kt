/*
 * Shows a bottom-sheet list of offline-map actions for the map of the hosting MainActivity: tile
 * downloads around the centre or inside a stored region outline, DhmTileCache load and clear, a
 * call to updateMaps, and moving offline storage to another external files directory. onCreateView
 * picks the other storage directory and the header text, then OptionAdapter builds the rows. A
 * click goes through onOptionClicked, which mostly shows a dialog with a tile estimate before
 * handing the area to OfflineTileDownloader. Region rows share the fragment's selectedPoints and
 * bounds fields, which parseCoordinates must fill before estimateTileCount and the download
 * methods read them.
 */
package app.search

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.PointF
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralsaria.mapslibrary.AppStorage
import com.ralsaria.mapslibrary.DhmTileCache
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.MapType
import com.ralsaria.mapslibrary.OfflineTileDownloader
import com.ralsaria.mapslibrary.Translation
import com.ralsaria.mapslibrary.ZoomLevelDesc
import com.ralsaria.mapslibrary.logWarning
import com.ralsaria.smma.MainActivity
import com.ralsaria.smma.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import kotlin.io.OnErrorAction
import kotlin.math.ceil

class OfflineMapFragment : Fragment() {
    /**
     * Set in onCreateView from the activity cast to MainActivity; the methods that read it rely on
     * onCreateView having run first.
     */
    private lateinit var mainActivity: MapActivity
    private lateinit var listView: RecyclerView
    /**
     * External files directory the storage can move to; stays null when every directory from
     * getExternalFilesDirs is part of the current root, which also hides the last list row.
     */
    var offlineDir : File? = null
        private set
    /**
     * Text for row 0, built in onCreateView from the offline_map string and the level string, with
     * a German suffix when storage_de reads "de".
     */
    lateinit var offlineMapsText : String
    lateinit var formattedScale : String
    /**
     * Runs on the IO dispatcher; only moveOfflineMaps launches work in it.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.IO)
    /**
     * Each outline is a space-separated list of x,y pairs as parseCoordinates reads them, and its
     * last pair repeats the first, closing the polygon.
     */
    val eastRegion : String = "8.8583063,47.4820577 8.8328456,46.5107549 9.4189821,46.5020491 9.4052661,46.1243519 10.4136541,46.1022522 10.4358848,46.5067642 10.5400304,46.5039674 10.5686126,46.9983258 10.0692780,47.0108737 10.0807925,47.2446073 9.6450884,47.2537791 9.6540415,47.4695558 8.8583063,47.4820577"
    val centralRegion : String = "7.6229070,47.0588767 7.6210786,46.5191568 8.0380696,46.5177248 8.0327455,46.0319770 9.5046374,46.0145913 9.5087258,46.1225003 9.5863160,46.1210494 9.6056114,46.6066299 9.1749853,46.6140146 9.1960387,47.2615046 8.2976221,47.2717020 8.2941652,47.0558404 7.6229070,47.0588767"
    val westRegion : String = "6.6044088,45.6886023 6.5893770,46.6600569 6.9943965,46.6623606 6.9927583,46.8602565 7.7796003,46.8606242 7.7783536,46.6627268 8.2878993,46.6600709 8.2729005,45.6886158 6.6044088,45.6886023"
    /**
     * Outline and bounding box of the last parsed region; parseCoordinates replaces all five
     * together, and the box is read as corners (minX, maxY) and (maxX, minY).
     */
    var selectedPoints : MutableList<PointF> = mutableListOf<PointF>()
    var minX = 999f
    var maxX = -999f
    var minY = 999f
    var maxY = 999f;

    /**
     * Runs from a main-looper handler 10 seconds after onCreateView and hides the scale info it
     * turned on; the invalidate makes the change visible.
     */
    private fun refreshMapInfo() {
        mainActivity.mapView.showMapScaleInfo = false
        mainActivity.mapView.mapFixedBuffer.invalidate()
    }

    /**
     * Builds, without showing, a non-cancellable dialog with an indeterminate spinner left of the
     * message, so the user cannot dismiss it while the move runs; restartApp closes it.
     */
    private fun createProgressDialog(context: Context, message: String): AlertDialog {
        val dialogLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(30, 30, 30, 30)
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
        }

        val progressBar = ProgressBar(context).apply {
            isIndeterminate = true
            setPadding(0, 0, 30, 0)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
        }

        val tv = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
            text = message
            setTextColor(Color.parseColor("#000000"))
            textSize = 20f
        }

        dialogLayout.addView(progressBar)
        dialogLayout.addView(tv)

        val builder = AlertDialog.Builder(context, R.style.AppTheme_AlertDialog)
            .setCancelable(false)
            .setView(dialogLayout)

        return builder.create().apply {
            // Copying the current window attributes and changing only width and height makes the
            // dialog wrap its content; when window is null the default size is kept.
            window?.let {
                val layoutParams = WindowManager.LayoutParams().apply {
                    copyFrom(it.attributes)
                    width = WindowManager.LayoutParams.WRAP_CONTENT
                    height = WindowManager.LayoutParams.WRAP_CONTENT
                }
                it.attributes = layoutParams
            }
        }
    }
    /**
     * Positive button of showStorageDialog, which is only built when offlineDir is set, so the !!
     * holds here.
     */
    private fun onDownloadConfirmed(dialog: DialogInterface) {
        moveOfflineMaps(offlineDir!!)
    }
    private fun onDownloadCancelled(dialog: DialogInterface) {
        dialog.cancel()
    }
    /**
     * File work runs on the IO scope so the UI thread stays free while the spinner shows; only the
     * restart switches to the main thread, as it touches the dialog.
     */
    private fun moveOfflineMaps(newStorageRoot : File) {
        val progressDialog = createProgressDialog(requireContext(),requireContext().getString(
            R.string.move_now
        ))
        progressDialog.show()

        scope.launch {
            val storage = AppStorage
            val storageRoot = File(storage.getStorageRoot(mainActivity)!!)

            logWarning { "Start copying" }
            // Existing files at the target are overwritten. A file that fails to copy is logged
            // and ends the copy, and the maps then stay where they were.
            val copied = storageRoot.copyRecursively(target = newStorageRoot,true) { file: File, _: IOException ->
                logWarning { "${file.absolutePath} cant be copied" }
                OnErrorAction.TERMINATE
            }
            // The new root is saved before the old tree is deleted, so the setting already points
            // at the complete copy while deletion runs.
            if (copied) {
                storage.setStorageRoot(mainActivity,newStorageRoot.absolutePath)
                logWarning { "Finished to copy, now deleting" }
                storageRoot.deleteRecursively()
                logWarning { "Finished deleting" }
            }
            // The restart follows after one second whether or not the copy succeeded.
            delay(1000)
            withContext(Dispatchers.Main) {
                restartApp(progressDialog)
            }
        }
    }

    /**
     * Schedules MainActivity to launch through AlarmManager one second from now, then kills the
     * own process, so the new start reads the root saved by moveOfflineMaps.
     */
    private fun restartApp(progressDialog: AlertDialog) {
        progressDialog.cancel()

        // Android 12 and later require a PendingIntent to state its mutability, so FLAG_IMMUTABLE
        // is added there, and 0 leaves the other flags unchanged on older versions.
        val FLAG_IMMUTABLE = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 oder neuer
            PendingIntent.FLAG_IMMUTABLE
        } else {
            // Älter als Android 12
            0
        }

        val PENDING_FLAG = PendingIntent.FLAG_CANCEL_CURRENT or
                PendingIntent.FLAG_UPDATE_CURRENT or
                FLAG_IMMUTABLE

        val mgr = mainActivity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000,
            PendingIntent.getActivity(mainActivity.baseContext, 0, Intent(mainActivity, MainActivity::class.java), PENDING_FLAG))
        Process.killProcess(Process.myPid())
    }


    /**
     * The getter is chosen by reflection from the language string, so "de" calls getDe on
     * mapType.names. A language without a matching getter throws NoSuchMethodException. When names
     * is null, the name is empty.
     */
    private fun translatedName(mapType: MapType) : String {
        var translatedName : Any? = null
        if (mapType.names != null) {
            var m = mainActivity.getString(R.string.storage_de)
            if (m.isNotEmpty())
                m = m[0].uppercaseChar() + m.substring(1)
            val function = Translation::class.java.getMethod("get$m")
            translatedName = function?.invoke(mapType.names)
        }
        return translatedName as String? ?: ""
    }

    /**
     * Does nothing while offlineDir is null. Otherwise shortens the path for display and tags it
     * by whether it contains "emulated"; for example
     * "/storage/emulated/0/Android/data/com.ralsaria.amma/files" becomes "emulated/0 (internal)".
     */
    fun showStorageDialog() {
        if (offlineDir != null) {
            var script = offlineDir!!.absolutePath
            script = script.replace("/storage/", "")
            script = script.replace("/Android/data/com.ralsaria.amma/files", "")
            val scriptTranslated =
                script + if (script.contains("emulated")) " (internal)" else " (SD-Card)"
            val message =
                getString(R.string.storage_move_now, "${scriptTranslated}")
            val builder = AlertDialog.Builder(requireContext(), R.style.AppTheme_AlertDialog).apply {
                setTitle(R.string.offline_maps_path)
                setMessage(message)
                setCancelable(true)
                setPositiveButton(R.string.move_now) { dialog, _ ->
                    onDownloadConfirmed(dialog)
                }
                setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                    onDownloadCancelled(dialog)
                }
            }
            builder.create().show()
        }
    }

    /**
     * Rebinds every row so labels pick up the current level string; listView must already be set
     * by onCreateView.
     */
    fun refreshList() {
        listView.adapter?.notifyDataSetChanged()
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mainActivity = activity as MainActivity
        var textInfo : String? = null
        val mapType = mainActivity.mapView.level.mapType
        textInfo = translatedName(mapType)
        val view = inflater.inflate(R.layout.fragment_offline_map, container, false)
        val titleText = view.findViewById<TextView>(R.id.titleText)
        val mapTypeTextview = view.findViewById<TextView>(R.id.mapTypeTextview)

        titleText.text = requireContext().getString(R.string.offline_maps)
        mapTypeTextview.text = textInfo
        mapTypeTextview.visibility = View.VISIBLE

        val layoutManager = LinearLayoutManager(mainActivity).apply {
            orientation = RecyclerView.VERTICAL
        }

        listView = view.findViewById(R.id.optionList)
        // Entries can be null for volumes that are not available and are skipped; the last
        // directory whose path is not contained in the current root wins.
        var possibleDirs = mainActivity.getExternalFilesDirs(null)
        val storage = AppStorage
        val actualDirPath = storage.getStorageRoot(mainActivity)!!
        logWarning { "Path now: $actualDirPath" }
        for (option in possibleDirs.filterNotNull()) {
            logWarning { "Suggestion: ${option.absolutePath}" }
            if (!actualDirPath.contains(option.absolutePath)) {
                offlineDir = option;
            }
        }
        if (offlineDir != null) {
            logWarning { "New path: $offlineDir" }
        }
        listView.adapter = OptionAdapter()
        listView.layoutManager = layoutManager
        // Scale info is shown while the list opens and is hidden again by refreshMapInfo after
        // 10000 ms.
        mainActivity.mapView.showMapScaleInfo = true
        mainActivity.mapView.mapFixedBuffer.invalidate()
        val language = mainActivity.getString(R.string.storage_de)
        formattedScale = mainActivity.mapView.level.levelString
        var offlineMapsScale : String = if (language == "de") {
            "${mainActivity.getString(R.string.offline_map)} ${formattedScale} verwalten"
        }
        else {
            "${mainActivity.getString(R.string.offline_map)} ${formattedScale}"
        }
        offlineMapsText = offlineMapsScale
        val mainLooper = Looper.getMainLooper()
        val handler = Handler(mainLooper)
        handler.postDelayed({
            refreshMapInfo()
        }, 10000)
        return view
    }

    /**
     * Expands the activity's bottom sheet and fixes this view to half the screen height minus 40
     * pixels, so a 2000-pixel screen gives 960.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        val screenHeight = resources.displayMetrics.heightPixels
        val height = screenHeight / 2 - 40
        view.layoutParams.height = height
    }

    /**
     * Rows are fixed by position: 0 is the offline_map entry, 1 to 3 are radius downloads, 4 to 6
     * region downloads, then DHM load and delete, restart_app and the storage move. optionLabels
     * and optionIcons must keep the same order.
     */
    inner class OptionAdapter : RecyclerView.Adapter<OptionAdapter.OptionViewHolder>() {
        /**
         * Negative entries are not string resources; bindOption treats any negative label as a
         * radius row and builds its text from zoomDistances.
         */
        private var optionLabels = listOf<Int>(
            R.string.offline_map,
            -5000,
            -10000,
            -20000,
            R.string.offline_swiss,
            R.string.offline_central,
            R.string.offline_near_east,
            R.string.load_DHM_tiles_around_center,
            R.string.delete_DHM_tiles_around_center,
            R.string.restart_app,
            R.string.offline_maps_path,

            )
        /**
         * This list is indexed by position - 1 for positions 1 to 6. Positive values are radii
         * before scaling. -1, -2 and -3 mark the west, central and east region rows, whose outline
         * parseCoordinates has loaded. 0 marks the whole area from layerNW to layerSE.
         */
        private val zoomDistances = listOf<Int>(5000, 10000, 20000,-1,-2,-3,0)
        /**
         * Indexed by the same positions as optionLabels.
         */
        private var optionIcons = listOf<Int>(R.drawable.ic_baseline_bookmark_24, R.drawable.ic_download, R.drawable.ic_download_10, R.drawable.ic_download_20, R.drawable.ic_globe,R.drawable.ic_globe_central,R.drawable.ic_globe_east,R.drawable.ic_altitude,R.drawable.ic_trash,R.drawable.ic_refresh_24,R.drawable.ic_folder_open_24)


        inner class OptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val icon: ImageView = view.findViewById(R.id.optionIcon)
            val label: TextView = view.findViewById(R.id.optionText)

        }

        /**
         * A positive distance counts a square twice the rounded-up tile radius on each side: 2000
         * with tileMeters 500 gives 4 * 2 = 8, so 64 tiles. Zero uses the layer's NW to SE
         * rectangle, a negative value the parsed region's box. Overlays multiply the count by
         * their number plus one, so two overlays triple it.
         */
        private fun estimateTileCount(distance: Int):Int {
            val mapView = mainActivity.mapView
            val level = mapView.level
            if (distance <= 0) {
                var topLeft : PointF = level.layerNW
                var bottomRight : PointF = level.layerSE
                if (distance < 0) {
                    topLeft = PointF(minX,maxY)
                    bottomRight = PointF(maxX,minY)
                }
                val nwTilePos = GeoUtils.lonLatToTile(topLeft, mainActivity.mapView.projection,level)
                val seTilePos = GeoUtils.lonLatToTile(bottomRight, mainActivity.mapView.projection,level)
                // Each span is rounded to the nearest whole tile, so a span of 9.6 counts as 10.
                var tilesCount = (seTilePos.x - nwTilePos.x + 0.5).toInt() * (seTilePos.y - nwTilePos.y + 0.5).toInt()
                level.overlays?.also {
                    tilesCount *= it.size + 1
                }
                // Region counts are taken at 80 percent of their box, so 1000 tiles give 800.
                return if (distance < 0) (tilesCount*80/100) else tilesCount
            }
            else {
                val distToCenter = ceil(distance / mainActivity.mapView.level.tileMeters).toInt() * 2
                var tilesCount = distToCenter * distToCenter
                level.overlays?.also {
                    tilesCount *= it.size + 1
                }
                return tilesCount
            }
        }
        /**
         * Dispatches on the clicked row's label. The region parse runs before the dialog block, so
         * estimateTileCount and the download methods see the bounds of the row just clicked.
         */
        fun onOptionClicked(view: View) {
            val position = listView.getChildAdapterPosition(view)

            if (optionLabels[position] == R.string.offline_map) {

                // Row 0 hands the work to the map: caches are reset, the scale is set to
                // mapScaleOut three times, and the message bar later offers loading or deleting
                // tiles through loadOrDelTiles.
                mainActivity.mapView.mapBuffer!!.availableCache.clear()
                mainActivity.mapView.mapBuffer!!.availableLevel = mainActivity.mapView.level
                mainActivity.mapView.setScaleOfMap(mainActivity.mapView.level.mapScaleOut)
                mainActivity.mapView.setScaleOfMap(mainActivity.mapView.level.mapScaleOut)
                mainActivity.mapView.setScaleOfMap(mainActivity.mapView.level.mapScaleOut)
                mainActivity.mapView.showMapScaleInfo = false
                val saveContentLevel = mainActivity.mapView.level
                mainActivity.mapView.redrawMapBuffer(null,saveContentLevel,false,"zoom out for download offline tiles")
                mainActivity.mapView.mapFixedBuffer.showScaleBar()
                val actualPref = mainActivity.getString(R.string.storage_de)
                var textInfo : String? = null
                val mapTypeNames = mainActivity.mapView.level.mapType.names
                // Unlike translatedName, an unknown language code falls back to the English name
                // here.
                when (actualPref) {
                    "it" -> textInfo = mapTypeNames?.it
                    "fr" -> textInfo = mapTypeNames?.fr
                    "en" -> textInfo = mapTypeNames?.en
                    "de" -> textInfo = mapTypeNames?.de
                    else -> textInfo = mapTypeNames?.en
                }
                val textContent1 = mainActivity.getString(R.string.offline_map)
                val textContent2 = "${textInfo} ${formattedScale}"
                mainActivity.mapView.messageBar.showMessage("offlineMap", 560,textContent1)
                mainActivity.mapView.messageBar.setMessageAndSubText("offlineMap",textContent1,textContent2)

                if (!mainActivity.updateFullscreen(true)) {
                    mainActivity.invalidate()
                }

                // Closing the message undoes this mode: availableLevel and both altitude overlays
                // are cleared, the map is redrawn and the message is removed.
                mainActivity.mapView.messageBar.setCloseCallback("offlineMap") {
                    if (mainActivity.updateFullscreen(true)) {
                        mainActivity.invalidate()
                    }
                    mainActivity.mapView.showMapScaleInfo = false
                    mainActivity.mapView.mapBuffer!!.availableLevel = null
                    mainActivity.mapView.mapBuffer!!.altitudeOverlay.clear()
                    mainActivity.mapView.mapBuffer!!.temporaryAltitudeOverlay.clear()
                    mainActivity.mapView.redrawMapBuffer()
                    mainActivity.mapView.mapFixedBuffer.invalidate()
                    mainActivity.mapView.delegate.showInfo("")
                    mainActivity.mapView.messageBar.removeMessage("offlineMap")
                }
                // The button texts put the level string of availableLevel in place of "$" in
                // loadTiles and deleteTiles.
                mainActivity.mapView.messageBar.setDoneCallback("offlineMap") {
                    val mapView = mainActivity.mapView
                    val downloadLevel : ZoomLevelDesc? = mapView.mapBuffer!!.availableLevel
                    val downloadAvailable : String? = downloadLevel?.let { it.levelString }

                    val dlg = androidx.appcompat.app.AlertDialog.Builder(mainActivity, R.style.AppTheme_AlertDialog)
                        .setTitle(R.string.offline_maps)
                        .setPositiveButton(downloadAvailable?.let { mainActivity.getString(R.string.loadTiles).replace("$", it) }) { _, _ ->
                            mainActivity.mapView.loadOrDelTiles(true)
                        }
                        .setNegativeButton(downloadAvailable?.let { mainActivity.getString(R.string.deleteTiles).replace("$", it) }) { _, _ ->
                            mainActivity.mapView.loadOrDelTiles(false)
                        }
                        .setNeutralButton(R.string.cancel) { _, _ ->

                        }.show()
                    val green = ContextCompat.getColor(mainActivity, R.color.buttonTextGreen)
                    val purple = ContextCompat.getColor(mainActivity, R.color.mapPurple)
                    dlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(green)
                    dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(purple)

                }
                // The list removes itself before the message appears; the lines after the commit
                // use only mainActivity, not the fragment's context.
                parentFragmentManager.beginTransaction()
                    .remove(this@OfflineMapFragment)
                    .commit()
                var downloadAvailable : String? = null

                val mapView = mainActivity.mapView
                val downloadLevel : ZoomLevelDesc? = mapView.mapBuffer!!.availableLevel
                downloadAvailable = downloadLevel?.let { it.levelString }

                val okButtonText : String? = downloadAvailable?.let { mainActivity.getString(R.string.loadTiles).replace("$", it) }
                mainActivity.showMessage(okButtonText!!)
            }

            if (optionLabels[position] == R.string.offline_central) {
                parseCoordinates(centralRegion)
            } else if (optionLabels[position] == R.string.offline_swiss) {
                parseCoordinates(westRegion)
            } else if (optionLabels[position] == R.string.offline_near_east) {
                parseCoordinates(eastRegion)
            }

            // Positions 1 to 6 are the rows that have an entry in zoomDistances. Position 0 was
            // handled above, and the rows after 6 are matched by label below.
            if (1 <= position && position < 7) {
                // Example: row 2 takes 10000, and a mapScale of 50000 doubles it to 20000; at
                // mapScale 33333 row 1 gives 6666.6, and the hundred step rounds it down to 6600.
                val radius = zoomDistances[position - 1]
                val scaleFactor = radius.toFloat() * (mainActivity.mapView.level.mapScale / 25000.0f)
                val radiusWithScale = 100 * (scaleFactor / 100).toInt()
                val estTCount = estimateTileCount(if (radius <= 0) radius else radiusWithScale)
                // The size estimate allows 32 per tile and is formatted by GeoUtils.formatBytes.
                val estSize = estTCount * 32;
                val builder = AlertDialog.Builder(requireContext(),R.style.AppTheme_AlertDialog)
                val massDownload = OfflineTileDownloader(mainActivity.mapView)

                // Region rows have positive string labels formatted with the level string; the
                // radius rows hold negative placeholders and are titled with the map name and
                // level instead.
                if (optionLabels[position] > 0) {
                    builder.setTitle(requireContext().getString(optionLabels[position],mainActivity.mapView.level.levelString))
                }
                else {
                    val mapType = mainActivity.mapView.level.mapType
                    val mapName = translatedName(mapType)
                    val title = "$mapName ${mainActivity.mapView.level.levelString}"
                    builder.setTitle(title)
                }
                builder.setMessage(this@OfflineMapFragment.getString(R.string.estimated_download, estTCount, GeoUtils.formatBytes(estSize)))
                // The dialog gets the radius as the row shows it, scaled, or the marker. Its sign
                // chooses the region, layer or centre download in downloadArea.
                val shownRadius = if (radius <= 0) radius else radiusWithScale
                // thisLevel goes to downloadArea and allLevelsAndKeep to downloadAreaAndKeep, both
                // with the same radius.
                builder.setPositiveButton(R.string.thisLevel) { dialog, _ -> downloadArea(shownRadius, massDownload, dialog) }
                builder.setNeutralButton(R.string.cancel) { dialog, _ -> onDismissClicked(dialog) }
                builder.setNegativeButton(R.string.allLevelsAndKeep) { dialog, _ -> downloadAreaAndKeep(shownRadius, massDownload, dialog) }
                val dialog = builder.create()
                dialog.show()
                // Colours are set after show because getButton returns null until the dialog is
                // shown.
                val greenColor = ContextCompat.getColor(mainActivity, R.color.buttonTextGreen)
                val purpleColor = ContextCompat.getColor(mainActivity, R.color.mapPurple)
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL)?.setTextColor(purpleColor)
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(greenColor)
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(greenColor)
            }
            else if (optionLabels[position] == R.string.load_DHM_tiles_around_center) {
                // Loading starts from the map view, and the delete row below clears the whole disk
                // cache, not only tiles around the centre.
                val dhmCache = DhmTileCache
                dhmCache.start(mainActivity.mapView)
            }
            else if (optionLabels[position] == R.string.delete_DHM_tiles_around_center) {
                DhmTileCache.clearDiskCache()
            }
            else if (optionLabels[position] == R.string.restart_app) {
                // Confirming calls onRestartConfirmed; cancelling only closes the dialog.
                val builder = AlertDialog.Builder(requireContext(),R.style.AppTheme_AlertDialog)
                    .apply {
                        setMessage(getString(R.string.changeStorageLabel))
                        setPositiveButton(R.string.ok,onRestartConfirmed)
                        setNegativeButton(R.string.cancel,onNoClicked)
                        setCancelable(true)
                    }
                val dialog = builder.create()
                dialog.show()
                val greenColor = ContextCompat.getColor(mainActivity, R.color.buttonTextGreen)
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(greenColor)
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(greenColor)
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL)?.setTextColor(greenColor)
            }
            else if (optionLabels[position] == R.string.offline_maps_path) {
                showStorageDialog()
            }

        }

        /**
         * Calls updateMaps on the activity, then closes the dialog.
         */
        private val onRestartConfirmed = DialogInterface.OnClickListener { dialog, _ ->
            mainActivity.updateMaps()
            dialog.cancel()
        }

        private val onNoClicked = DialogInterface.OnClickListener { dialog, _ ->
            dialog.cancel()
        }

        private val onDismissClicked = fun(dialog: DialogInterface) {
            dialog.cancel()
        }
        /**
         * Bounds are reset to 999 and -999 before the scan so the box reflects only this outline.
         * Every pair needs a comma, or the destructuring throws, and a part that is not a number
         * throws NumberFormatException. The closing pair is added again, so it appears twice in
         * selectedPoints.
         */
        private fun parseCoordinates(coords: String) {
            val coordinateList = coords.split(" ") // Teilen an Leerzeichen
            selectedPoints = mutableListOf()
            minX = 999f
            maxX = -999f
            minY = 999f
            maxY = -999f
            coordinateList.forEach { coord ->
                val (x, y) = coord.split(",") // Teilen am Komma
                val point = PointF(x.toFloat(), y.toFloat())
                selectedPoints.add(point)
                if (point.x < minX) {
                    minX = point.x
                }
                if (point.x > maxX) {
                    maxX = point.x
                }
                if (point.y < minY) {
                    minY = point.y
                }
                if (point.y > maxY) {
                    maxY = point.y
                }
            }
        }
        /**
         * The sign of radius chooses: negative downloads the region's box limited to
         * selectedPoints, zero the whole layer with no outline, positive a square around the map
         * centre. Then the dialog closes and handleBackPress runs.
         */
        private fun downloadArea(radius : Int, massDownload: OfflineTileDownloader, dialog : DialogInterface) {
            if (radius <= 0) {
                if (radius < 0) {
                    val minLayer = PointF(minX,maxY)
                    val maxLayer = PointF(maxX,minY)
                    massDownload.downloadArea(mainActivity.mapView.level,minLayer,maxLayer,selectedPoints)
                }
                else {
                    massDownload.downloadArea(mainActivity.mapView.level,mainActivity.mapView.level.layerNW,mainActivity.mapView.level.layerSE, null)
                }
            }
            else {
                massDownload.downloadAroundCenter(mainActivity.mapView.center,radius)
            }
            dialog.cancel()
            mainActivity.handleBackPress()
        }
        /**
         * Same branches as downloadArea, but each call also passes false and true to
         * OfflineTileDownloader.
         */
        private fun downloadAreaAndKeep(radius : Int, massDownload: OfflineTileDownloader, dialog : DialogInterface) {
            if (radius <= 0) {
                if (radius < 0) {
                    val minLayer = PointF(minX,maxY)
                    val maxLayer = PointF(maxX,minY)
                    massDownload.downloadArea(mainActivity.mapView.level,minLayer,maxLayer,selectedPoints,false, true)
                }
                else {
                    massDownload.downloadArea(mainActivity.mapView.level,mainActivity.mapView.level.layerNW,mainActivity.mapView.level.layerSE,null,false, true)
                }
            }
            else {
                massDownload.downloadAroundCenter(mainActivity.mapView.center,radius,false, true, null)
            }
            dialog.cancel()
            mainActivity.handleBackPress()
        }
        /**
         * OSM layers show only the first four rows, row 0 and the three radius rows. Otherwise the
         * storage move, the last row, is dropped while offlineDir is null, leaving 10 of the 11
         * rows.
         */
        override fun getItemCount() : Int {
            if (mainActivity.mapLayerName.contains("OSM")) {
                return 4
            }
            val count = optionLabels.count()
            if (offlineDir == null) {
                return count - 1
            }
            else {
                return count
            }
        }

        /**
         * A radius row shows the scaled radius with ±: 5000 at mapScale 25000 stays 5000 and reads
         * "5 km", and at mapScale 10000 it becomes 2000 and reads "2000 m", since values under
         * 5000 stay in metres.
         */
        fun bindOption(viewHolder: OptionViewHolder, position: Int) {
            viewHolder.icon.setImageDrawable(ContextCompat.getDrawable(requireContext(),optionIcons[position]))
            if (viewHolder.label.text == getString(R.string.offline_map)) {
                viewHolder.label.text = offlineMapsText
            }
            if (optionLabels[position] < 0) {
                val scaleFactor = zoomDistances[position - 1].toFloat() * (mainActivity.mapView.level.mapScale / 25000.0f)
                val radiusWithScale = 100 * (scaleFactor / 100).toInt()
                val dimens = if (radiusWithScale >= 5000) "${radiusWithScale/1000} km" else "${radiusWithScale} m"
                viewHolder.label.text = mainActivity.mapView.level.levelString + " ± ${dimens}"
            }
            else if (optionLabels[position] == R.string.offline_map) {
                viewHolder.label.text = offlineMapsText
            }
            else {
                viewHolder.label.text = requireContext().getString(optionLabels[position], mainActivity.mapView.level.levelString)
            }
        }
        /**
         * The listener is set once per view; onOptionClicked reads the position from the view at
         * click time, so a recycled view acts for the row it shows now.
         */
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): OptionViewHolder {
            val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_download_maps_layout, viewGroup, false)
            view.setOnClickListener { this@OptionAdapter.onOptionClicked(it) }
            return OptionViewHolder(view)
        }
        override fun onBindViewHolder(viewHolder: OptionViewHolder, position: Int) {
            bindOption(viewHolder, position)
        }

    }
}
