/*
 * Shows one waypoint in the host activity's bottom sheet and lets the user edit its name and
 * description, move it to the map centre, hide it, attach it to a track, export it as GPX, delete
 * it, and follow distance and bearing toward it. Most edits change only the in-memory waypoint.
 * Update writes it through the DAO, and Default restores the loaded text and the coordinate kept
 * in origCoor. Text watchers and the action buttons enable both of those buttons, and each of the
 * two disables them again after it runs. Focus on either text field switches to keyboard mode, and
 * on API 30+ a 500 ms main-thread poll leaves that mode once the keyboard is hidden.
 */
package app.ui

import android.app.AlertDialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.graphics.PointF
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import app.data.Waypoint
import app.weather.LoadingOverlay
import com.ralsaria.mapslibrary.AppStrings
import com.ralsaria.mapslibrary.ColorRes
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.LayoutIds
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.R
import com.ralsaria.mapslibrary.AppStorage
import com.ralsaria.mapslibrary.StyleIds
import com.google.android.material.bottomsheet.BottomSheetBehavior
import app.util.ColorResolver
import java.io.File
import java.util.Date
import kotlin.math.roundToInt

class    WaypointFragment : Fragment() {

    /**
     * Must be set by the caller before the view is created; after recreation onCreateView reloads
     * it from the DAO by the id written in onSaveInstanceState.
     */
    lateinit var waypoint: Waypoint
    lateinit var titleTextEdit: EditText
    lateinit var descriptionTextEdit: EditText

    private lateinit var mainView: View

    /**
     * Coordinate to return to: Default copies it back into waypoint.coor, and Update replaces it
     * with the current coordinate.
     */
    private lateinit var origCoor: PointF

    private lateinit var mainActivity: MapActivity
    /**
     * handler and runnable are non-null only while a keyboard poll is running; startPolling uses a
     * null handler as its guard against starting a second loop.
     */
    private var handler: Handler? = null
    private var runnable: Runnable? = null
    /**
     * Delays the start of polling by 500 ms after keyboard mode begins; onDetach removes any start
     * still pending.
     */
    private val pollStartHandler = Handler(Looper.getMainLooper())
    private val pollStartRunnable = Runnable { startPolling() }
    /**
     * Kept so onDestroyView can unregister this same callback from the activity's shared bottom
     * sheet behaviour.
     */
    private var bottomSheetCallback: BottomSheetBehavior.BottomSheetCallback? = null
    private lateinit var distanceTextView: TextView
    private lateinit var azimuthTextView: TextView
    private lateinit var needle: ImageView
    private lateinit var startNavigationButton:Button

    /**
     * Enables Update and Default on any change, including setText calls made by this fragment, so
     * code that fills the field must disable the buttons afterwards.
     */
    class TitleEnableWatcher(private val firstButton: Button,private val secondButton: Button): TextWatcher {

        override fun afterTextChanged(p0: Editable?) {
        }
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            firstButton.isEnabled = true
            secondButton.isEnabled = true
        }
    }

    class DescriptionEnableWatcher(private val firstButton: Button,private val secondButton: Button): TextWatcher {
        override fun afterTextChanged(p0: Editable?) {
        }
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            firstButton.isEnabled = true
            secondButton.isEnabled = true
        }
    }

    /**
     * Reached from the Delete button of the confirmation dialog: removes the waypoint from the
     * DAO, reloads tracks, recomputes the map without a redraw and then leaves via the activity's
     * back handling.
     */
    private fun commitWaypoint() {
        mainActivity.mapDAO.deleteWaypoint(waypoint)
        mainActivity.reloadTracks()
        mainActivity.mapView.recompute(redraw = false)
        mainActivity.handleBackPress()
    }

    /**
     * focusTarget 1 focuses the description and 2 the title; any other value, such as the default
     * 3, requests no focus. On true the sheet grows to full screen height; on false the fields
     * lose focus, the scroll view wraps its content and polling stops.
     */
    fun setKeyboardMode(keyboard: Boolean, focusTarget: Int = 3) {
        val scrollView = mainView.findViewById<NestedScrollView>(R.id.scrollView)
        val imm = mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        if (keyboard) {
            val screenHeight = resources.displayMetrics.heightPixels
            scrollView.layoutParams = scrollView.layoutParams.apply { height = screenHeight }
            scrollView.requestLayout()

            mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            // Peek height equal to the screen height keeps the expanded sheet at full height
            // instead of letting it settle lower.
            mainActivity.bottomSheetBehavior.setPeekHeight(screenHeight)

            // Posted so that focus and showSoftInput run after this call returns, once the height
            // change above has been requested.
            scrollView.post {
                when (focusTarget) {
                    1 -> descriptionTextEdit.requestFocus()
                    2 -> titleTextEdit.requestFocus()
                }
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
            }

            // Polling starts only on API 30+. On older versions keyboard mode ends only through
            // focus loss, which the bottom sheet callback can also trigger.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                pollStartHandler.postDelayed(pollStartRunnable, 500)
            }

        } else {
            // If a field held focus, clearing it fires that field's focus listener, which calls
            // this branch once more. The nested call finds no focused field, and by then
            // stopPolling has nothing left to remove.
            descriptionTextEdit.clearFocus()
            titleTextEdit.clearFocus()
            imm.hideSoftInputFromWindow(view?.windowToken, 0)
            scrollView.layoutParams = scrollView.layoutParams.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT }
            scrollView.requestLayout()

            LoadingOverlay.observeTextHeight(titleTextEdit, mainActivity,314f,)

            stopPolling()
        }
    }

    // Polling for keyboard state
    private fun startPolling() {
        // Each run checks keyboard visibility and reschedules itself 500 ms later until the
        // keyboard is gone. setKeyboardMode(false) already stops polling, so the stopPolling call
        // that follows it finds a null handler.
        if (handler == null) {
            handler = Handler(Looper.getMainLooper())
            runnable = object : Runnable {
                override fun run() {
                    if (!GeoUtils.isKeyboardVisible(mainActivity)) {
                        setKeyboardMode(false)
                        stopPolling()
                    } else {
                        handler?.postDelayed(this, 500)
                    }
                }
            }
            handler?.post(runnable!!)
        }
    }

    // Stop polling
    private fun stopPolling() {
        // Runs only while a poll exists: removes the pending run and nulls both fields so that a
        // later startPolling can begin a new loop.
        handler?.run {
            removeCallbacks(runnable!!)
            handler = null
            runnable = null
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // The cast throws ClassCastException if the host is not a MapActivity.
        mainActivity = (activity as MapActivity)

        // After recreation the lateinit waypoint is unset, so it is fetched again by the id stored
        // in onSaveInstanceState.
        savedInstanceState?.let {
            waypoint = mainActivity.mapDAO.getWaypoint(it.getInt("waypointid"))
        }

        mainView = inflater.inflate(LayoutIds.waypointFragment, container, false)
        titleTextEdit = mainView.findViewById<EditText>(R.id.titleEditText)
        descriptionTextEdit = mainView.findViewById<EditText>(R.id.descriptionEditText)

        val imm = mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val callback = object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) { }
            // Dragging or collapsing the sheet drops focus and hides the keyboard; losing focus
            // then ends keyboard mode through the listeners below.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_DRAGGING,
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        descriptionTextEdit.clearFocus()
                        titleTextEdit.clearFocus()
                        imm.hideSoftInputFromWindow(view?.windowToken, 0)
                    }
                }
            }
        }
        bottomSheetCallback = callback
        mainActivity.bottomSheetBehavior.addBottomSheetCallback(callback)

        titleTextEdit = mainView.findViewById<EditText>(R.id.titleEditText)
        descriptionTextEdit = mainView.findViewById<EditText>(R.id.descriptionEditText)
        // The second argument tells setKeyboardMode which field to focus again after it changes
        // the layout.
        descriptionTextEdit.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) setKeyboardMode(true, 1) else setKeyboardMode(false, 1)
        }
        titleTextEdit.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) setKeyboardMode(true, 2) else setKeyboardMode(false, 2)
        }

        // Filled before the text watchers are added further down, so the initial text does not
        // enable Update or Default.
        titleTextEdit.setText(waypoint.name)
        descriptionTextEdit.setText(waypoint.description)
        origCoor = waypoint.coor

        val saveButton: ImageButton = mainView.findViewById(R.id.exportButton)
        saveButton.setOnClickListener {
            // Builds the path as the export directory, "/", the sanitized name and ".gpx". Sharing
            // happens only when writeGpxFile returns a non-null Uri.
            val fileName = AppStorage.getExportDir(mainActivity).toString() +
                    "/" + AppStorage.sanitizeFileName(waypoint.name)+".gpx"

            val gpxFile = File(fileName)
            waypoint.writeGpxFile(gpxFile,mainActivity)?.let { fileUri ->
                val title = requireContext().getString(AppStrings.shareWaypointTitle)
                mainActivity.shareFile(fileUri,title)
            }
        }

        val confirmCancelButton: Button = mainView.findViewById(R.id.deleteButton)
        confirmCancelButton.setOnClickListener {
            showConfirmDialog()
        }

        val defaultButton: Button = mainView.findViewById(R.id.defaultButton)
        val updateButton: Button = mainView.findViewById(R.id.updateButton)

        // setText fires both watchers, which enable the buttons, so the two disabling lines must
        // come after it.
        defaultButton.setOnClickListener {
            titleTextEdit.setText(waypoint.name)
            descriptionTextEdit.setText(waypoint.description)
            waypoint.coor = origCoor

            mainActivity.mapView.redrawMapBuffer(reason = "waypoint")

            updateButton.isEnabled = false
            defaultButton.isEnabled = false
        }

        // An id of -1 marks a waypoint not yet stored: it is inserted and the returned Long row id
        // is kept as an Int. Any other id is updated. origCoor then follows, so a later Default
        // returns to this saved position.
        updateButton.setOnClickListener {
            waypoint.name = titleTextEdit.text.toString()
            waypoint.description = descriptionTextEdit.text.toString()
            if (waypoint.id == -1) {
                waypoint.id = mainActivity.mapDAO.insertWaypoint(waypoint).toInt()
            } else {
                mainActivity.mapDAO.updateWaypoint(waypoint)
            }
            origCoor = waypoint.coor
            mainActivity.reloadTracks()
            mainActivity.mapView.recompute(redraw = false)

            updateButton.isEnabled = false
            defaultButton.isEnabled = false
        }
        // Default starts disabled, and Update stays enabled only for an unsaved waypoint (id -1)
        // so it can be stored without any edit.
        defaultButton.isEnabled = false
        if(waypoint.id != -1)
            updateButton.isEnabled = false

        val locationButton: Button = mainView.findViewById(R.id.locationButton)

        // Moves the waypoint to the map centre in memory only; nothing is written until Update.
        locationButton.setOnClickListener {
            waypoint.coor = mainActivity.mapView.center
            updateButton.isEnabled = true
            defaultButton.isEnabled = true
            mainActivity.mapView.redrawMapBuffer(reason = "move to cross")
        }

        val hideButton: Button = mainView.findViewById(R.id.hideButton)

        hideButton.setOnClickListener {

            // Toggles the flag in memory and copies it to every entry of visibleTracks with the
            // same id; it is persisted only through Update.
            waypoint.isHidden = !waypoint.isHidden

            updateButton.isEnabled = true
            defaultButton.isEnabled = true

            var hiddenWaypoints = mainActivity.visibleTracks
            for (hiddenWaypoint in hiddenWaypoints) {
                if (hiddenWaypoint.id == waypoint.id) {
                    hiddenWaypoint.isHidden = waypoint.isHidden
                }
            }

            mainActivity.mapView.recompute(redraw = false)
            hideButton.text = getString(if (waypoint.isHidden) AppStrings.showWaypoint else AppStrings.hideWaypoint)
        }
        hideButton.text = getString(if (waypoint.isHidden) AppStrings.showWaypoint else AppStrings.hideWaypoint)

        val assignButton: Button = mainView.findViewById(R.id.assignButton)

        // Unlike the other edits, this one is written to the DAO at once. trackId 0 means no
        // track. For example, 0 with a first track of id 7 becomes 7, and pressing again sets 0.
        // With no tracks the value stays 0.
        assignButton.setOnClickListener {

            updateButton.isEnabled = true
            defaultButton.isEnabled = true
            if (waypoint.trackId == 0) {

                if(!mainActivity.mapView.tracks.isEmpty())
                    waypoint.trackId = mainActivity.mapView.tracks[0].id
                else
                    waypoint.trackId = 0
            } else {
                waypoint.trackId = 0
            }
            mainActivity.mapDAO.updateWaypoint(waypoint)

            assignButton.text = getString(if (waypoint.trackId == 0) AppStrings.assignToTrack else AppStrings.removeFromTrack)
        }
        assignButton.text = getString(if (waypoint.trackId == 0) AppStrings.assignToTrack else AppStrings.removeFromTrack)

        // Shown only when a track is loaded or the waypoint is already assigned.
        if(mainActivity.mapView.tracks.isNotEmpty() || waypoint.trackId != 0)
            assignButton.visibility = View.VISIBLE
        else
            assignButton.visibility = View.GONE

        // Any app key other than "SPM" hides these three buttons, overriding the visibility chosen
        // above.
        val flavor = mainActivity.getAppKey()
        if(flavor != "SPM"){
            locationButton.visibility = View.GONE
            hideButton.visibility = View.GONE
            assignButton.visibility = View.GONE
        }

        titleTextEdit.addTextChangedListener(TitleEnableWatcher(updateButton,defaultButton))
        descriptionTextEdit.addTextChangedListener(DescriptionEnableWatcher(updateButton,defaultButton))

        val statusTextView = mainView.findViewById<TextView>(R.id.statusText)
        // Projected easting and northing, rounded to whole units in the status text.
        val mPos = GeoUtils.projectLonLat(waypoint.coor, mainActivity.mapView.projection)
        var dateStr = ""
        // A timestamp of 0 leaves the date line empty, and elevation is shown only when it is
        // above 0.
        if (waypoint.timestamp!=0L) {
            dateStr = GeoUtils.formatDateTime(Date(waypoint.timestamp))
        }
        var elevStr = ""
        if(waypoint.elevation>0)
            elevStr = waypoint.elevation.roundToInt().toString() + " " +getString(AppStrings.elevationUnit)
        // A missing preference falls back to "1", and a null string from prefs does too.
        val format = mainActivity.prefs.getString(requireContext().getString(AppStrings.positionFormatKey),"1")
        var posStr = GeoUtils.formatPosition(waypoint.coor, format ?: "1")

        // updateAltitude rewrites only the first of these three lines, so the easting, northing
        // and elevation must stay together on line one.
        val status = """
            E ${mPos.x.roundToInt()} N ${mPos.y.roundToInt()} $elevStr
            $posStr
            $dateStr
        """.trimIndent()

        statusTextView.text = status

        distanceTextView = mainView.findViewById<TextView>(R.id.distanceText)
        azimuthTextView = mainView.findViewById<TextView>(R.id.azimuthText)
        needle = mainView.findViewById<ImageView>(R.id.needle)
        startNavigationButton = mainView.findViewById<Button>(R.id.startNavigationButton)
        startNavigationButton.setOnClickListener {
            mainActivity.resetTrackingMode()
            startNavigationButton.visibility = View.GONE
        }

        // Without a heading, INVISIBLE keeps the space of distance, azimuth and needle while the
        // navigation button is shown; the first updateDistanceAndBearing call reverses this.
        if(mainActivity.mapView.heading==null){
            distanceTextView.visibility = View.INVISIBLE
            azimuthTextView.visibility = View.INVISIBLE
            needle.visibility = View.INVISIBLE
            startNavigationButton.visibility = View.VISIBLE
        }

        // Marks this waypoint as selected in the map buffer; onStop and onDestroy clear the
        // selection again.
        mainActivity.mapView.mapBuffer?.setSelectedWaypoint(waypoint)
        mainActivity.mapView.mapBuffer?.invalidate()

        return mainView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The first distance and bearing are shown only when both a last location and a heading
        // exist.
        mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        LoadingOverlay.observeTextHeight(titleTextEdit, mainActivity,224f,)
        if(mainActivity.mapView.lastLocation!=null){
            if(mainActivity.mapView.heading!=null){
                updateDistanceAndBearing(mainActivity.mapView.lastLocation!!,mainActivity.mapView.heading!!)
            }
        }
    }

    // Updates distance, azimuth and needle direction towards the waypoint
    fun updateDistanceAndBearing(targetPos: PointF,heading: Float) {
        // Distance and bearing run from the first argument to the waypoint. A negative bearing is
        // moved into 0–360, and the heading is converted from radians to degrees. For example, a
        // bearing of -30 becomes 330, and a heading of π/2 (90°) gives a needle rotation of 240.
        if (distanceTextView.visibility != View.VISIBLE) {
            distanceTextView.visibility = View.VISIBLE
            azimuthTextView.visibility = View.VISIBLE
            needle.visibility = View.VISIBLE
            startNavigationButton.visibility = View.GONE
        }
        val distance = GeoUtils.distanceMeters(targetPos, waypoint.coor)

        var currentAzimuth = GeoUtils.bearingBetween(targetPos, waypoint.coor)
        if (currentAzimuth < 0) currentAzimuth += 360f

        distanceTextView.text = GeoUtils.formatDistance(distance)
        azimuthTextView.text = "${currentAzimuth.roundToInt()}°"

        val relativeAngle = currentAzimuth - (heading / Math.PI * 180).toFloat()
        needle.rotation = relativeAngle
    }

    // Shows an altitude found after the fragment opened in the first status line, as onCreateView does
    fun updateAltitude(altitude: Float) {
        val statusTextView = view?.findViewById<TextView>(R.id.statusText) ?: return
        val lines = statusTextView.text.lines().toMutableList()
        val mPos = GeoUtils.projectLonLat(waypoint.coor, mainActivity.mapView.projection)
        val elevStr = if (altitude > 0) altitude.roundToInt().toString() + " " + getString(AppStrings.elevationUnit) else ""
        lines[0] = "E ${mPos.x.roundToInt()} N ${mPos.y.roundToInt()} $elevStr"
        statusTextView.text = lines.joinToString("\n")
    }

    override fun onDetach() {
        // Leaves keyboard mode and cancels any delayed poll start before the fragment loses its
        // activity.
        setKeyboardMode(false)
        pollStartHandler.removeCallbacks(pollStartRunnable)
        super.onDetach()
    }

    override fun onDestroyView() {
        // Unregisters the callback so the shared behaviour stops calling into this destroyed view.
        bottomSheetCallback?.let { mainActivity.bottomSheetBehavior.removeBottomSheetCallback(it) }
        bottomSheetCallback = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        mainActivity.mapView.mapBuffer?.setSelectedWaypoint(null)
        mainActivity.mapView.mapBuffer?.invalidate()
        super.onDestroy()
    }

    override fun onStop() {
        // Clears the selection and sets the selected-waypoint scale to 20 whenever the fragment
        // stops.
        mainActivity.mapView.mapBuffer?.setSelectedWaypoint(null)
        mainActivity.mapView.mapBuffer?.setSelectedWaypointScale(20f)
        mainActivity.mapView.mapBuffer?.invalidate()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only the id is saved; onCreateView rebuilds the waypoint from the DAO with it.
        outState.putInt("waypointid",waypoint.id)
        super.onSaveInstanceState(outState)
    }

    private fun showConfirmDialog() {

        // Delete is the negative button and calls commitWaypoint, and Cancel only cancels the
        // dialog. The negative button is recoloured after show(), because AlertDialog creates its
        // buttons only once the dialog is shown.
        val builder = AlertDialog.Builder(requireContext(), StyleIds.alertDialogTheme)
        builder.setTitle(getString(AppStrings.deleteWaypointTitle))
        builder.setMessage(waypoint.name)

        builder.setNegativeButton(AppStrings.delete) { dialog, _ ->
            commitWaypoint()
        }
        builder.setNeutralButton(AppStrings.cancel) { dialog, _ ->
            dialog.cancel()
        }

        val dialog = builder.show()
        val textColor = ColorResolver.getColor(mainActivity, ColorRes.dialogNegativeText)

        val nButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        nButton.setTextColor(textColor)
    }
}
