/*
 * Runs the bottom-sheet panel for the first track on the map view: title, description, color and
 * width edits, a start date with weather forecast, an info WebView, and replan, trim, simplify and
 * share actions. onCreateView takes mapView.tracks[0] as track, wires every listener, and each
 * edit is copied to that map track while modifiedTrack or modifiedCoors is set and the save button
 * enabled. Saving writes through TrackDatabase, cancel reloads the stored copy, and onDetach
 * either recomputes the map or asks to save when changes remain. Focus in a text field expands the
 * editor; a main-thread poll or a sheet drag collapses it again.
 */
package app.ui

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog as AppCompatAlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.edit
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.ralsaria.mapslibrary.ColorRes
import com.ralsaria.mapslibrary.DhmTileCache
import com.ralsaria.mapslibrary.DownloadManager
import com.ralsaria.mapslibrary.DrawableIds
import com.ralsaria.mapslibrary.EditTrackAction
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.LayoutIds
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.R
import com.ralsaria.mapslibrary.AppStorage
import com.ralsaria.mapslibrary.StringResources
import com.ralsaria.mapslibrary.StyleIds
import com.ralsaria.mapslibrary.TrackInfoDialog
import com.ralsaria.mapslibrary.gui.TrackGraphView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.skydoves.colorpickerview.ColorPickerDialog
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener
import org.json.JSONObject
import app.data.Track
import app.data.TrackDatabase
import app.weather.LoadingOverlay
import app.weather.WeatherReport
import app.util.ColorResolver
import java.io.File
import java.util.Date

/** Edit mode panel: title, description, color, date; plan revision and reroute. */
class TrackEditFragment : Fragment() {
    /**
     * Keyboard check loop built by startWeatherPolling; it is set and cleared together with
     * handler, so it is non-null whenever handler is.
     */
    private var pollRunnable: Runnable? = null
    lateinit var titleTextEdit: EditText
    lateinit var descriptionTextEdit: EditText
    lateinit var track: Track
    private lateinit var mainActivity: MapActivity
    private lateinit var mainView: View
    private lateinit var trackInfoWebView: WebView
    /**
     * Decides whether updateTrackInfoWebView loads the whole page or only swaps the center
     * element's content by script; reset for each new view.
     */
    private var trackInfoLoaded = false
    /**
     * Last info HTML built, read by the page-finished handler set in onCreateView.
     */
    private var trackInfoHtml = ""
    private lateinit var trackGraphView: TrackGraphView

    private lateinit var colorPickerButton: Button
    private lateinit var widthButton: AppCompatImageButton
    private lateinit var sharePDF: Button
    private lateinit var routeOptions: Button
    private lateinit var trackFragmentConstraintId: ConstraintLayout

    private lateinit var saveButton: Button
    private lateinit var cancelButton: Button
    private lateinit var datePicker: TextView
    private lateinit var dateDisplay: TextView
    private lateinit var dateClose: ImageButton
    private lateinit var companionButtonImage: ImageButton
    private lateinit var weatherIcon: ImageView

    /**
     * null means no forecast was asked for since the last reset, 0 means a request is running, and
     * any other value is the drawable shown in weatherIcon.
     */
    private var weatherIconRes: Int? = null
    /**
     * Raised for each forecast request; a response carrying an older id is dropped, so a date
     * change during a request never shows the old forecast.
     */
    private var weatherRequestId = 0
    private var bottomSheetCallback: BottomSheetBehavior.BottomSheetCallback? = null

    /**
     * Passed to TrackGraphView.bindTrack; onCreateView sets 0 if nothing was assigned before the
     * view is created.
     */
    var routeOptionIndex: Int? = null

    /**
     * Index and icon of the last rendered info; -1 makes the next updateTrackInfoWebView call
     * render, which is how showLoadedHeights forces a refresh.
     */
    private var lastTrackInfoIndex = -1
    private var lastTrackInfoIcon = -1
    // Once an elevation tile has loaded, a track whose times were estimated gets its heights and
    // times anew, and the info shows its climb and time.
    private val showLoadedHeights: () -> Unit = {
        if (track.trackPoints.firstOrNull()?.timestamp == 0L) track.resetPointValues()
        lastTrackInfoIndex = -1
        refreshTrackGraph()
    }
    /**
     * Exists only while a keyboard poll runs; null tells startWeatherPolling that no loop is
     * active, so at most one loop runs.
     */
    private var handler: Handler? = null
    /**
     * Delays the poll start by 500 ms after an expand; onDetach removes a start still pending.
     */
    private val pollStartHandler = Handler(Looper.getMainLooper())
    private val pollStartRunnable = Runnable { startWeatherPolling() }

    private lateinit var displayTrackDetails: TextView

    var redrawPending: Boolean = true
    /**
     * While false, mapMode 2 shows the companion button and disables the companion when the view
     * is created.
     */
    var companionShown: Boolean = false

    private fun showPlanOptionsDialog() {
        val hasGeoForest =
            mainActivity.mapObjects.any { mapObject -> mapObject.isForest && mapObject.showObjects && !mapObject.isUpdating }
        // Option 7 nur anbieten, wenn eine passende Kartenebene sichtbar ist
        val selectListElements = arrayOf(0, 1, 2, 3, 4, 5, 6) + listOfNotNull(if (hasGeoForest) 7 else null)
        val planOptionNumbers = mutableListOf<String>()
        val planOptionTitles = mutableListOf<String>()
        val planOptionIcons = mutableListOf<Int>()
        val planOptionSubtitles = mutableListOf<String>()
        for (element in selectListElements) {
            when (element) {
                0 -> {
                    planOptionNumbers.add("1")
                    planOptionTitles.add(getString(StringResources.planDefault))
                    planOptionIcons.add(DrawableIds.planDefaultIcon)
                    planOptionSubtitles.add("")
                }
                1 -> {
                    planOptionNumbers.add("2")
                    planOptionTitles.add(getString(StringResources.planSlower))
                    planOptionIcons.add(DrawableIds.planSlowerIcon)
                    planOptionSubtitles.add("")
                }
                2 -> {
                    planOptionNumbers.add("3")
                    planOptionTitles.add(getString(StringResources.planFaster))
                    planOptionIcons.add(DrawableIds.planFasterIcon)
                    planOptionSubtitles.add("")
                }
                3 -> {
                    planOptionNumbers.add("4")
                    planOptionTitles.add(getString(StringResources.planCurrentMode))
                    planOptionIcons.add(DrawableIds.planCurrentModeIcon)
                    planOptionSubtitles.add("")
                }
                4 -> {
                    planOptionNumbers.add("5")
                    planOptionTitles.add(getString(StringResources.planVariant2))
                    planOptionIcons.add(DrawableIds.planVariant2Icon)
                    planOptionSubtitles.add("")
                }
                5 -> {
                    planOptionNumbers.add("6")
                    planOptionTitles.add(getString(StringResources.planVariant14))
                    planOptionIcons.add(DrawableIds.planVariant14Icon)
                    planOptionSubtitles.add("")
                }
                6 -> {
                    // The shown numbers skip "7", so the seventh entry reads "8" and the forest
                    // entry "9"; they are labels only, the choice goes by element value.
                    planOptionNumbers.add("8")
                    planOptionTitles.add(getString(StringResources.planVariant8))
                    planOptionIcons.add(DrawableIds.planVariant8Icon)
                    planOptionSubtitles.add("")
                }
                7 -> {
                    if (hasGeoForest) {
                        planOptionNumbers.add("9")
                        planOptionTitles.add(getString(StringResources.planForest))
                        planOptionIcons.add(DrawableIds.planForestIcon)
                        planOptionSubtitles.add("")
                    }
                }
            }
        }
        val planDialogueColor = if (GeoUtils.isDarkTheme(mainActivity)) Color.BLACK else Color.WHITE

        val planDialogueAdapter =
            TouchObjectListAdapter(
                mainActivity,
                planOptionTitles,
                planOptionIcons,
                planOptionNumbers,
                planDialogueColor,
                planOptionSubtitles,
            )
        // Every pick calls planRoute with deferTrackMapRedraw true; slower passes -8.0, faster
        // 10.0, the variants 0.0 with 2, 14 or 8, and the forest option sets useGeoForest.
        AlertDialog
            .Builder(mainActivity, StyleIds.dialogTheme)
            .setAdapter(planDialogueAdapter) { _, which ->
                when (selectListElements[which]) {
                    0 -> mainActivity.planRoute(deferTrackMapRedraw = true)
                    1 -> mainActivity.planRoute(-8.0, deferTrackMapRedraw = true)
                    2 -> mainActivity.planRoute(10.0, deferTrackMapRedraw = true)
                    3 ->
                        mainActivity.planRoute(
                            useCurrentRouteMode = true,
                            helpOption = 100000,
                            deferTrackMapRedraw = true,
                        )
                    4 -> mainActivity.planRoute(0.0, 2, deferTrackMapRedraw = true)
                    5 -> mainActivity.planRoute(0.0, 14, deferTrackMapRedraw = true)
                    6 -> mainActivity.planRoute(0.0, 8, deferTrackMapRedraw = true)
                    7 -> {
                        if (hasGeoForest) {
                            mainActivity.planRoute(0.0, deferTrackMapRedraw = true, useGeoForest = true)
                        }
                    }
                }
            }.show()
    }

    private fun showSaveDialog() {
        val saveConfirmAlertDialog =
            AppCompatAlertDialog.Builder(
                mainActivity,
                StyleIds.dialogTheme,
            )
        saveConfirmAlertDialog.setTitle(getString(StringResources.saveChanges) + "?")
        // Not cancelable, so the dialog closes only through one of its three buttons.
        saveConfirmAlertDialog.setCancelable(false)
        // The negative button carries the ok label and saves the edits.
        saveConfirmAlertDialog.setNegativeButton(getString(StringResources.ok)) { dialogue, _ ->
            saveTrackEdits()
            dialogue.dismiss()
        }
        // The positive button carries the cancel label and puts this fragment back into the
        // container, so editing goes on.
        saveConfirmAlertDialog.setPositiveButton(getString(StringResources.cancel)) { dialogue, _ ->
            val editFragment = this
            mainActivity.supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragmentContainer, editFragment)
                .commit()
            dialogue.dismiss()
        }
        // Discard clears both flags and reloads map track 0 from the database, so the map shows
        // the stored version again.
        saveConfirmAlertDialog.setNeutralButton(getString(StringResources.discard)) { dialogue, _ ->
            track.modifiedTrack = false
            track.modifiedCoors = false

            if (mainActivity.mapView.tracks.isNotEmpty()) {
                mainActivity.mapView.tracks[0] =
                    TrackDatabase.getTrack(mainActivity.mapView.tracks[0].id)
                mainActivity.mapView.recompute()
            }

            mainActivity.mapView.showClockIcon = false

            dialogue.dismiss()
        }
        val saveConfirmDialogue = saveConfirmAlertDialog.create()
        saveConfirmDialogue.show()
        // Colors are set after show() because AlertDialog creates its buttons only when shown;
        // getButton returns null before that.
        val neutralColor = ColorResolver.resolveColor(mainActivity, ColorRes.alert)
        saveConfirmDialogue.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(neutralColor)
        val negativeColor = ColorResolver.resolveColor(mainActivity, ColorRes.foreground)
        saveConfirmDialogue.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(negativeColor)
    }

    private fun saveTrackEdits() {
        track.preventSaveDialogue = false
        track.name = titleTextEdit.text.toString()
        track.description = descriptionTextEdit.text.toString()
        // id -1 marks a track that was never stored: it gets a unique name and the row id from
        // insertTrack, narrowed to Int; a stored track takes the id returned by saveTrack.
        if (track.id == -1) {
            // Neuer Track: anlegen und die vergebene ID übernehmen
            track = mainActivity.uniqueTrackName(track)
            track.id = TrackDatabase.insertTrack(track).toInt()
        } else {
            track.id = TrackDatabase.saveTrack(track)
        }
        // Clearing start and goals ends route planning, after which the route options button has
        // no use and is hidden below.
        mainActivity.mapView.goals = null
        mainActivity.mapView.start = null
        mainActivity.mapView.recompute()
        setSaveEnabled(false)
        // While routeOptions was visible the companion button's end sat against it; it is moved to
        // the parent's end with margin 24 before the button disappears.
        if (routeOptions.visibility == View.VISIBLE) {
            val constraintSet = ConstraintSet()
            constraintSet.clone(trackFragmentConstraintId)
            constraintSet.clear(R.id.companionButton, ConstraintSet.END)
            constraintSet.connect(R.id.companionButton, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 24)
            constraintSet.applyTo(trackFragmentConstraintId)
            routeOptions.visibility = View.GONE
        }
        mainActivity.mapView.redrawMapBuffer(reason = "track")
        // The flags are cleared only after the redraw, so a later onDetach finds nothing unsaved.
        track.modifiedCoors = false
        track.modifiedTrack = false
    }

    private fun showDiscardConfirmDialog() {
        val alertDialog = AlertDialog.Builder(requireContext(), StyleIds.dialogTheme)
        alertDialog.setTitle(getString(StringResources.deleteTrackTitle))
        alertDialog.setMessage(track.name)
        // The delete button runs discardTrackChanges, which also removes a stored track from the
        // database.
        alertDialog.setNegativeButton(StringResources.delete) { _, _ -> discardTrackChanges() }
        alertDialog.setNeutralButton(StringResources.back) { dialogue, _ -> dialogue.cancel() }
        val discardConfirmationDialogue = alertDialog.show()
        val negativeColor = ColorResolver.resolveColor(mainActivity, ColorRes.alert)
        discardConfirmationDialogue
            .getButton(AlertDialog.BUTTON_NEGATIVE)
            .setTextColor(negativeColor)
    }

    /**
     * With weatherIconRes null, the next loadWeatherForecast sends a fresh request instead of
     * reusing the old icon.
     */
    private fun resetWeatherView() {
        trackGraphView.weatherFlow = ArrayList()
        weatherIconRes = null
        weatherIcon.visibility = View.GONE
    }

    private fun discardTrackChanges() {
        // The track view is dismissed before the map's tracks are cleared and reloaded.
        mainActivity.dismissTrackView()
        track.modifiedTrack = false
        track.modifiedCoors = false
        mainActivity.mapView.goals = null
        mainActivity.mapView.start = null

        // A track never stored only leaves the map; a stored one is deleted from the database too.
        if (track.id == -1) {
            // Noch nicht gespeichert: nur aus der Karte entfernen
            mainActivity.mapView.tracks.clear()
        } else {
            TrackDatabase.deleteTrack(track)
            mainActivity.mapView.tracks.clear()
        }

        // reloadTracks and recompute bring the map up to date before handleBackPress leaves the
        // panel.
        mainActivity.reloadTracks()
        mainActivity.mapView.recompute()

        mainActivity.handleBackPress()
    }

    private fun startWeatherPolling() {
        // The null check keeps a second call from starting a second loop.
        if (handler == null) {
            handler = Handler(Looper.getMainLooper())
            pollRunnable =
                object : Runnable {
                    override fun run() {
                        // Checks every 500 ms while the keyboard is visible; the first check that
                        // finds it hidden collapses the editor, and that collapse ends the loop.
                        if (!GeoUtils.isKeyboardVisible(mainActivity)) {
                            setEditorExpanded(false)
                            stopWeatherPolling()
                        } else {
                            handler?.postDelayed(this, 500)
                        }
                    }
                }
            handler?.post(pollRunnable!!)
        }
    }

    private fun stopWeatherPolling() {
        // The safe call does not evaluate pollRunnable!! when handler is null, so this is harmless
        // without a running poll; with one, both fields were set together.
        handler?.removeCallbacks(pollRunnable!!)
        handler = null
        pollRunnable = null
    }

    private fun formatDateLabel(label: String): CharSequence {
        val ctx = mainActivity
        // Without weather calibration the label stays plain text with no icon.
        if (!WeatherReport.isCalibrationActive(ctx.prefs)) return label

        // Icon laden und tönen
        val icon =
            ColorResolver
                .resolveDrawable(ctx, DrawableIds.weatherNeutralIcon)
                ?.mutate()
                ?.apply {
                    // Bounds from 10 to 50 give a 40-pixel icon; mutate keeps the tint from
                    // reaching other users of the same drawable.
                    setBounds(10, 10, 50, 50)
                    setTint(ColorResolver.resolveColor(ctx, ColorRes.foreground))
                }
        val span = icon?.let { ImageSpan(it, ImageSpan.ALIGN_BASELINE) }
        val text =
            SpannableString(
                "$label ",
            ) // das angehängte Leerzeichen ist der Platzhalter für das Icon
        // For a label of length 4 the span covers index 4 to 5, exactly the appended space, which
        // the image then replaces.
        if (span != null) text.setSpan(span, label.length, label.length + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        return text
    }

    private fun loadWeatherForecast(track: Track) {
        val ctx = mainActivity
        // No request without weather calibration or when DownloadManager does not allow network
        // use.
        if (!WeatherReport.isCalibrationActive(ctx.prefs)) return
        if (!DownloadManager.isNetworkAllowed(false)) return

        val icon = weatherIconRes
        // A loaded icon is reused without a new request; only the neutral icon is tinted with the
        // foreground color, all others are drawn as they are.
        if (icon != null && icon != 0) {
            weatherIcon.setImageResource(icon)
            if (weatherIconRes != DrawableIds.weatherNeutralIcon) {
                weatherIcon.clearColorFilter() // falls zuvor getönt
            } else {
                weatherIcon.setColorFilter(ColorResolver.resolveColor(ctx, ColorRes.foreground), PorterDuff.Mode.MULTIPLY)
            }
            weatherIcon.visibility = View.VISIBLE
        } else {
            // weatherIconRes 0 means a request is already running, so no second one starts.
            if (weatherIconRes != null) {
                return
            }
            // Marked as running before sending, which also lets the response check below tell a
            // live request from a reset.
            weatherIconRes = 0
            val requestId = ++weatherRequestId
            val reqs = mutableListOf<WeatherReport.WeatherRequest>()
            // Thirteen samples at even index steps; e.g. 101 points give indices 0, 8, 16, 25 and
            // so on up to 100, so the last sample is the final point.
            for (k in 0..12) {
                val idx = k * (track.trackPoints.size - 1) / 12
                val p = track.trackPoints[idx]
                val coor = p.coor
                val ele = p.elevation
                // routeDate minus the first point's timestamp, plus the pause-adjusted elapsed
                // time in ms; e.g. 3600 seconds adds 3 600 000 ms to baseMs, and without routeDate
                // the base starts from 0.
                val baseMs = (ctx.mapView.routeDate?.time ?: 0L) - track.trackPoints[0].timestamp
                val elapsedSeconds = track.getPauseAdjustedTime(ctx, idx, (p.timestamp / 1000).toDouble()).toLong()
                val whenMs = elapsedSeconds * 1000 + baseMs
                reqs +=
                    WeatherReport.WeatherRequest(
                        coor = coor,
                        elevation = ele,
                        time = whenMs,
                        sort = k + 1,
                        key = (k + 1).toString(),
                    )
            }

            WeatherReport.loadWeatherGeoJson(reqs) { data ->
                val iconRes = WeatherReport.classifyWeather(data)
                val weatherColors = WeatherReport.weatherColors(data)
                // The UI changes are posted with runOnUiThread, so the callback may run on any
                // thread.
                mainActivity.runOnUiThread {
                    // Dropped when a newer request exists or weatherIconRes is no longer 0, that
                    // is reset to null or already filled.
                    if (requestId != weatherRequestId || weatherIconRes != 0) return@runOnUiThread
                    weatherIconRes = iconRes
                    weatherIcon.setImageResource(weatherIconRes!!)
                    if (weatherIconRes != null && weatherIconRes == DrawableIds.weatherNeutralIcon) {
                        weatherIcon.setColorFilter(
                            ColorResolver.resolveColor(
                                mainActivity,
                                ColorRes.foreground,
                            ),
                            PorterDuff.Mode.MULTIPLY,
                        )
                    } else {
                        weatherIcon.clearColorFilter()
                    }
                    weatherIcon.visibility = View.VISIBLE
                    if (mainActivity.mapMode == 2) {
                        mainActivity.setCompanionEnabled(true)
                    }
                    // The graph draws these colors along the profile; invalidate shows them.
                    trackGraphView.weatherFlow = weatherColors
                    trackGraphView.invalidate()
                }
            }
        }
    }

    fun setEditorExpanded(
        expanded: Boolean,
        whome: Int = 3,
    ) {
        // The second argument picks the field to focus: 1 is the description, 2 the title, and any
        // other value, such as the default 3, focuses neither.
        val y = mainView.findViewById<NestedScrollView>(R.id.editorScroll)
        val imm =
            mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        if (expanded) {
            // ---- EXPANDIEREN ----
            // Höhe dynamisch holen

            val screenHeight = resources.displayMetrics.heightPixels

            // ScrollView ausklappen
            val lp = y.layoutParams
            // Both the ScrollView and the sheet's peek height take the full screen height, so even
            // the collapsed sheet stays full height while typing.
            lp.height = screenHeight
            y.layoutParams = lp
            y.requestLayout()

            // BottomSheet vollständig öffnen
            mainActivity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
            mainActivity.bottomSheetBehavior.setPeekHeight(screenHeight)

            // Fokus auf den EditText setzen (muss nach Layout-Anpassung erfolgen)
            y.post {
                if (whome == 1) {
                    descriptionTextEdit.requestFocus()
                } else if (whome == 2) {
                    titleTextEdit.requestFocus()
                }
                // Tastatur anzeigen
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
            }
            // Only from API 30 does a delayed poll watch for the keyboard closing; below that, the
            // editor collapses through focus loss or the bottom-sheet callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // regelmäßig prüfen, ob die Tastatur geschlossen wurde
                pollStartHandler.postDelayed(pollStartRunnable, 500)
            }
        } else {
            // ---- REDUZIEREN ----
            // Tastatur ausblenden
            descriptionTextEdit.clearFocus()
            titleTextEdit.clearFocus()
            val token = view?.windowToken
            // The fragment's window token is used; when the view is gone it is null.
            imm.hideSoftInputFromWindow(token, 0)

            // ScrollView wieder auf WRAP_CONTENT stellen
            val lp = y.layoutParams
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            y.layoutParams = lp
            y.requestLayout()

            // Sichtbare Länge sicherstellen
            LoadingOverlay.observeTextHeight(titleTextEdit, mainActivity, 314f)

            // Laufenden Polling-Vorgang ggf. stoppen
            stopWeatherPolling()
        }
    }

    // Zeichnet den Höhenprofil-Graphen in ein Bitmap
    fun captureGraphBitmap(): Bitmap {
        // 1) Bitmap in Größe der View erzeugen
        val bitmap = Bitmap.createBitmap(trackGraphView.width, trackGraphView.height, Bitmap.Config.ARGB_8888)
        // 2) Canvas anlegen und die View hineinzeichnen
        val canvas = Canvas(bitmap)
        // draw renders the graph at its current size; createBitmap above rejects zero width or
        // height, so this works only once the graph has been laid out.
        trackGraphView.draw(canvas)
        return bitmap
    }

    fun updateTrackDetails(index: Int) {
        // A zero timestamp means the point has no time, so only the counter shows; e.g. index 5 of
        // 120 untimed points gives " (5/120)".
        val info = if (track.trackPoints[index].timestamp != 0L) {
            GeoUtils.formatDateTime(Date(track.trackPoints[index].timestamp))
        } else {
            ""
        }
        displayTrackDetails.text = "$info ($index/${track.trackPoints.size})"
    }

    /**
     * Setzt preventSaveDialogue für den Track und für den ersten Track der Karte.
     */
    fun setEditMode(enable: Boolean) {
        track.preventSaveDialogue = enable

        if (mainActivity.mapView.tracks[0] != null) {
            mainActivity.mapView.tracks[0].preventSaveDialogue = enable
        }
    }

    // Funktion zum Neuzeichnen des Graphen, falls sich Trackdaten geändert haben.
    fun redrawGraph() {
        // The guard lets callers ask for a redraw before onCreateView has bound the graph.
        if (::trackGraphView.isInitialized) {
            track.refreshGraph(mainActivity.mapObjects, trackGraphView)
        }
    }

    /** Aktualisiert nur die Profil-Ansicht – ohne komplettes Recomputing der Karte. */
    fun refreshTrackGraph() {
        trackGraphView.bindTrack(track, mainActivity, this, redrawPending, routeOptionIndex)
        // A false redrawPending applies to this one bindTrack call only; the next call redraws
        // again.
        if (!redrawPending) {
            redrawPending = true
        }
    }

    /**
     * Save and cancel share one enabled state; disabled means nothing to save or revert.
     */
    fun setSaveEnabled(isEnabled: Boolean) {
        saveButton.isEnabled = isEnabled
        cancelButton.isEnabled = isEnabled
    }

    // Zeigt die Track-Infos im WebView an, Symbole werden durch Bilder ersetzt
    fun updateTrackInfoWebView(index: Int) {
        // In mapMode 2 the info always describes from point 0 with the arguments false and 4;
        // other modes describe from the given index.
        val preserveWeatherIcon =
            if (mainActivity.mapMode == 2) {
                track.describe(0, false, 4, mainActivity.mapView.whichTrackInfoIcon())
            } else {
                track.describe(index, activity = mainActivity.mapView.whichTrackInfoIcon())
            }

        // Renders only when index or icon differ from the last rendered pair, and only once the
        // WebView exists.
        if (::trackInfoWebView.isInitialized && (
                lastTrackInfoIndex != index ||
                    lastTrackInfoIcon != mainActivity.mapView.whichTrackInfoIcon()
            )
        ) {
            // Dark theme picks the _night.png images and white text.
            val dark = if (GeoUtils.isDarkTheme(mainActivity)) "_night.png" else ".png"
            val fontColor = if (GeoUtils.isDarkTheme(mainActivity)) "white" else "black"

            // One of three markers becomes an inline 16-pixel img tag showing time, velospeed or
            // schuh; the relative src resolves against the images base URL set below.
            val cleanedPrefix =
                when {
                    preserveWeatherIcon.contains("\u23F1") -> {
                        preserveWeatherIcon.replace(
                            "\u23F1","<img style=\"vertical-align: middle; height: 16px; width:16px;margin-bottom:5px;\"" +
                                " loading=\"eager\" " +
                                "src=\"time$dark\">",false)
                    }
                    preserveWeatherIcon.contains("\uD83D\uDEB2") -> {

                    preserveWeatherIcon.replace(
                        "\uD83D\uDEB2\uFE0F",
                            "<img style=\"vertical-align: middle; height: 16px; width:16px;margin-bottom:5px;\"" +
                                " loading=\"eager\" " +
                                "src=\"velospeed$dark\">",false)
                    }
                    else -> {
                        preserveWeatherIcon.replace(
                        "\uD83D\uDC5F",
                            "<img style=\"vertical-align: middle; height: 16px; width:16px;margin-bottom:5px;\"" +
                                " loading=\"eager\" " +
                                "src=\"schuh$dark\">",false)
                    }
                }.let { secondStep ->
                    // Zweites Replace: Nur anwenden, wenn das Zeichen gefunden wird
                    if (secondStep.contains("\u2316")) {
                        secondStep.replace(
                            "\u2316",
                            "<img style=\"vertical-align: middle; height: 16px; width:16px;margin-bottom:2px;\\\"" +
                                " loading=\"eager\" " +
                                " src=\"crosshairs$dark\">",
                            false,
                        )
                    } else {
                        secondStep
                    }
                }

            // JavaScript is switched on again before evaluateJavascript relies on it.
            trackInfoWebView.settings.javaScriptEnabled = true
            trackInfoHtml = cleanedPrefix

            // JSONObject.quote turns the HTML into a quoted string with quotes and backslashes
            // escaped, so the script sets innerHTML to exactly that text.
            if (trackInfoLoaded) trackInfoWebView.evaluateJavascript(
                "document.querySelector('center').innerHTML = ${JSONObject.quote(cleanedPrefix)};",
                null
            ) else  // Erstes Laden: HTML-Seite initialisieren
            trackInfoWebView.loadDataWithBaseURL(
            "file:///android_asset/images/",
                "<center style='line-height: normal; color: $fontColor;'>$cleanedPrefix</center>",
                "text/html",
                "UTF-8",
                null
            )
        }
            // trackInfoLoaded flips on the next main-loop turn after the first load was issued;
            // an update sent before the page exists is put in again once the page has loaded.
            // The cache below is written on every call, so a repeat call with the same index and
            // icon renders nothing.
            trackInfoWebView.post { trackInfoLoaded = true }
            lastTrackInfoIndex = index
            lastTrackInfoIcon = mainActivity.mapView.whichTrackInfoIcon()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        mainActivity = activity as MapActivity

        // Without a map track, the fragment removes itself and returns no view; track then stays
        // unset, and onDetach skips all track work.
        if (!mainActivity.mapView.tracks.isEmpty()) {
            track = mainActivity.mapView.tracks[0]
        } else {
            parentFragmentManager.beginTransaction().remove(this).commit()
            return null
        }
        val mapView = mainActivity.mapView
        // A new mutable list with the same track objects, so clear and add below act on that list.
        mapView.tracks = mutableListOf(*mainActivity.mapView.tracks.toTypedArray())
        if (routeOptionIndex == null) {
            routeOptionIndex = 0
        }
        mainView = inflater.inflate(LayoutIds.trackFragment, container, false)

        displayTrackDetails = mainView.findViewById(R.id.trackDetails)
        trackFragmentConstraintId = mainView.findViewById(R.id.trackFragmentConstraint)
        routeOptions = mainView.findViewById(R.id.routeOptions)
        datePicker = mainView.findViewById<TextView>(R.id.datePicker)
        dateDisplay = mainView.findViewById(R.id.dateDisplay)
        dateClose = mainView.findViewById(R.id.dateClose)
        companionButtonImage = mainView.findViewById(R.id.companionButton)
        weatherIcon = mainView.findViewById<ImageView>(R.id.weatherIcon)
        val weatherIconTint = ColorResolver.resolveColor(mainActivity, ColorRes.foreground)
        weatherIcon.setColorFilter(weatherIconTint, PorterDuff.Mode.MULTIPLY)
        datePicker.text = formatDateLabel(getString(StringResources.chooseDate))
        var showRouteOptions =
            false
        // Route options appear when planning has a start and goals, or when more than one route is
        // shown.
        if (mainActivity.mapView.goals != null && mainActivity.mapView.start != null) {
            showRouteOptions = true
        }
        val hasMultipleTracks = mainActivity.mapView.tracks.size > 1
        if (hasMultipleTracks) {
            routeOptions.text = getString(StringResources.alternativeRoutes)
            showRouteOptions = true // Trail-Auswahl wenn mehr als eine Route angezeigt wird
        }
        if (showRouteOptions) {
            routeOptions.visibility = View.VISIBLE
        }
        // This snapshot is reused by the cancel and route options listeners to move the companion
        // button to the parent's end.
        val constraintSet = ConstraintSet()
        constraintSet.clone(trackFragmentConstraintId)
        if (!showRouteOptions) { // companion button nicht mit Routenbutton interferieren lassen
            constraintSet.clear(R.id.companionButton, ConstraintSet.END)
            constraintSet.connect(R.id.companionButton, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 24)
            constraintSet.applyTo(trackFragmentConstraintId)
        }
        track.clearSpeedFlags(track)
        val inputManager =
            mainActivity
                .getSystemService(
                    Context.INPUT_METHOD_SERVICE,
                ) as InputMethodManager

        // Dragging or collapsing the sheet drops focus and hides the keyboard; the focus listeners
        // then collapse the editor.
        bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(
                bottomSheet: View,
                slideOffset: Float,
            ) {
            }

            override fun onStateChanged(
                bottomSheet: View,
                newState: Int,
            ) {
                if (newState == BottomSheetBehavior.STATE_DRAGGING ||
                    newState == BottomSheetBehavior.STATE_COLLAPSED
                ) {
                    descriptionTextEdit.clearFocus()
                    titleTextEdit.clearFocus()

                    inputManager.hideSoftInputFromWindow(
                        view?.windowToken,
                        0,
                    )
                }
            }
        }
        // Added to the activity's behavior, which outlives this view, so onDestroyView removes it
        // again.
        mainActivity.bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback!!)

        titleTextEdit = mainView.findViewById<EditText>(R.id.titleEdit)
        descriptionTextEdit = mainView.findViewById<EditText>(R.id.descriptionEdit)

        // Gaining focus expands the editor and losing it collapses it; the second argument names
        // the field to focus.
        descriptionTextEdit.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                setEditorExpanded(true,1)
            } else {
                setEditorExpanded(false,1)
            }
        }
        titleTextEdit.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                setEditorExpanded(true,2)
            } else {
                setEditorExpanded(false,2)
            }
        }
        datePicker.setOnClickListener {
            datePicker.text = getString(StringResources.dateActive)
            datePicker.setTextColor(ColorResolver.resolveColor(mainActivity, ColorRes.highlight))
            dateDisplay.visibility = View.VISIBLE
            // prüfe, ob track bereits ein Datum hat
            val startTime: Long = if (track.trackPoints.size > 3) {
                // Only a track with more than 3 points and a set first time keeps its start;
                // otherwise the start is now, e.g. a 2-point track always starts now.
                if (track.trackPoints[0].timestamp == 0L) {
                    System.currentTimeMillis()
                } else {
                    track.trackPoints[0].timestamp
                }
            } else {
                System.currentTimeMillis()
            }
            // Times move so the first point falls on startTime; shading runs in the background and
            // redraws the graph when done.
            track.shiftTimestamps(startTime)
            track.addShadesInBackground(mainActivity, track, InvalidateTrackAction(this))

            // The route counts as future when its last shifted point lies after now, which decides
            // between forecast and companion below.
            val isFuture = track.trackPoints.last().timestamp > System.currentTimeMillis()
            if (WeatherReport.isCalibrationActive(mainActivity.prefs) && mainActivity.mapMode == 2 && isFuture) {
                mainActivity.setCompanionEnabled(true)
            }
            dateDisplay.text =
                GeoUtils.formatDateTime(
                    Date(
                        startTime,
                    ),
                )

            dateClose.visibility = View.VISIBLE
            mainActivity.mapView.routeDate = Date(startTime)
            // alten Wetterbericht löschen
            resetWeatherView()

            // A future route loads the forecast; a past one only enables the companion in mapMode
            // 2.
            if (isFuture) {
                loadWeatherForecast(track)
            } else {
                if (mainActivity.mapMode == 2) {
                    mainActivity.setCompanionEnabled(true)
                }
            }
            trackGraphView.invalidate()
        }

        // Removing the date clears the route date, speed flags and weather colors; weatherIconRes
        // null makes the next date ask for a new forecast.
        dateClose.setOnClickListener {
            weatherIcon.visibility = View.GONE
            datePicker.text = getString(StringResources.chooseDate)
            datePicker.setTextColor(
                ColorResolver.resolveColor(
                    mainActivity,
                    ColorRes.foreground,
                ),
            )
            dateDisplay.visibility = View.GONE
            dateClose.visibility = View.GONE

            mainActivity.mapView.routeDate = null
            val label = getString(StringResources.chooseDate)
            datePicker.text = formatDateLabel(label)
            track.clearSpeedFlags(track)
            trackGraphView.weatherFlow = ArrayList()
            weatherIconRes = null
            trackGraphView.invalidate()
            if (WeatherReport.isCalibrationActive(mainActivity.prefs) && mainActivity.mapMode == 2) {
                mainActivity.setCompanionEnabled(
                    true,
                )
            }
        }
        // Tapping the shown date opens the picker with live preview; DateSelectedHandler applies
        // the choice.
        dateDisplay.setOnClickListener {
            mainActivity.mapView.messageBar.showDateTimePicker(
                mainActivity.mapView,
                targetDate = mainActivity.mapView.routeDate,
                enableLivePreview = true,
                onTimePicked = DateSelectedHandler(this),
            )
        }

        trackInfoWebView = mainView.findViewById<WebView>(R.id.trackInfoWebView)
        val settings = trackInfoWebView.settings
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.domStorageEnabled = true
        settings.javaScriptEnabled = true
        settings.loadWithOverviewMode = true
        trackInfoWebView.setBackgroundColor(ColorResolver.resolveColor(mainActivity, ColorRes.background))
        // A new WebView comes with each view, so the first info update must load the whole page
        // again.
        trackInfoLoaded = false
        trackInfoWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                view?.evaluateJavascript("document.querySelector('center').innerHTML = ${JSONObject.quote(trackInfoHtml)};", null)
            }
        }
        // Times are estimated before the graph is bound, so the profile has times to show.
        track.estimateTimestamps()
        trackGraphView = mainView.findViewById<TrackGraphView>(R.id.trackGraph)

        // Disables the companion and renders the info from point 0; in mapMode 2 the sheet
        // collapses as well.
        companionButtonImage.setOnClickListener {
            mainActivity.setCompanionEnabled(false)
            updateTrackInfoWebView(0)
            if (mainActivity.mapMode == 2) {
                mainActivity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED)
            }
        }
        refreshTrackGraph()
        // onDetach removes this same showLoadedHeights instance; a different lambda would stay
        // registered.
        DhmTileCache.loadedListeners.add(showLoadedHeights)
        // The texts are filled before the TextWatchers are added further down, so loading them
        // marks nothing as modified.
        titleTextEdit.setText(track.name)
        descriptionTextEdit.setText(track.description)

        val trackLabelView = mainView.findViewById<ImageButton>(R.id.shareGpx)
        trackLabelView.setOnClickListener {
            // The file goes to the export directory as the sanitized track name plus .gpx and is
            // shared only when writeGpxFile returns a file.
            val path =
                AppStorage.getExportDir(mainActivity).toString() + "/" +
                    AppStorage.sanitizeFileName(track.name) + ".gpx"
            val gpxFile = track.writeGpxFile(File(path), mainActivity)
            if (gpxFile != null) {
                mainActivity.shareFile(gpxFile, requireContext().getString(StringResources.shareGpx))
            }
        }

        val trackLabelCancelView = mainView.findViewById<Button>(R.id.deleteTrack)
        saveButton = mainView.findViewById<Button>(R.id.saveTrack)

        trackLabelCancelView.setOnClickListener {
            showDiscardConfirmDialog()
        }

        cancelButton = mainView.findViewById<Button>(R.id.cancelEdit)
        cancelButton.setOnClickListener {
            mainActivity.mapView.routeDate = null
            constraintSet.clear(R.id.companionButton, ConstraintSet.END)
            constraintSet.connect(R.id.companionButton, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 24)
            constraintSet.applyTo(trackFragmentConstraintId)
            resetWeatherView()
            routeOptions.visibility = View.GONE
            mainActivity.mapView.redrawMapBuffer(reason = "remove flags")
            mainActivity.mapView.showClockIcon = false
            // gespeicherten Stand wiederherstellen
            mainActivity.mapView.tracks[0] = TrackDatabase.getTrack(track.id)
            track = mainActivity.mapView.tracks[0]
            // A reloaded track with no points closes the panel and empties the map.
            if (track.trackPoints.size < 1) {
                parentFragmentManager.beginTransaction().remove(this).commit()
                mainActivity.mapView.tracks.clear()
                mainActivity.mapView.recompute()
                mainActivity.dismissTrackView()
                return@setOnClickListener
            }
            refreshTrackGraph()
            // setText here fires the TextWatchers, which enable save and mark the track modified;
            // the setSaveEnabled(false) and flag resets below undo that, so they must stay after
            // these calls.
            titleTextEdit.setText(track.name)
            colorPickerButton.setBackgroundColor(track.color)
            widthButton.setImageTintList(ColorStateList.valueOf(track.color))
            descriptionTextEdit.setText(track.description)
            setSaveEnabled(false)
            mainActivity.mapView.recompute()
            track.modifiedTrack = false
            track.modifiedCoors = false
            datePicker.text = formatDateLabel(getString(StringResources.chooseDate))
            datePicker.setTextColor(ColorResolver.resolveColor(mainActivity, ColorRes.foreground))
            if (mainActivity.mapMode == 2) {
                mainActivity.setCompanionEnabled(true)
            }
            track.refreshGraph(mainActivity.mapObjects, trackGraphView)
        }

        saveButton.setOnClickListener {
            saveTrackEdits()
        }
        // The save button starts enabled only when the track carries an unsaved change.
        if (!track.modifiedTrack && !track.modifiedCoors) {
            setSaveEnabled(false)
        } else {
            setSaveEnabled(true)
        }

        sharePDF = mainView.findViewById(R.id.sharePdf)
        sharePDF.setOnClickListener {
            // With unsaved changes, sharing first opens the save dialog; the PDF is made only when
            // nothing is pending.
            if (saveButton.isEnabled) {
                showSaveDialog()
            } else {
                mainActivity.onShareTrackPdf(sharePDF, track, this)
                mainActivity.mapView.recompute()
            }
        }

        colorPickerButton = mainView.findViewById<Button>(R.id.colorPicker)

        colorPickerButton.setBackgroundColor(track.color)
        colorPickerButton.setOnClickListener {
            val colorPickerDialogue =
                ColorPickerDialog.Builder(
                    requireContext(),
                    StyleIds.colorPickerTheme,
                )
            colorPickerDialogue
                .setPositiveButton(
                    getString(StringResources.ok),
                    ColorEnvelopeListener { colorEnvelope, _ ->
                        track.color = colorEnvelope.color
                        colorPickerButton.setBackgroundColor(track.color)
                        widthButton.setImageTintList(ColorStateList.valueOf(track.color))
                        setSaveEnabled(true)
                        mainActivity.mapView.recompute()
                        mainActivity.mapView.tracks[0].color = colorEnvelope.color
                        track.modifiedTrack = true
                    },
                ).setNegativeButton(getString(StringResources.cancel)) { dialogue, _ -> dialogue.dismiss() }
                .attachAlphaSlideBar(true)
                .attachBrightnessSlideBar(true)
                .setBottomSpace(12)
                .show()
        }

        widthButton = mainView.findViewById<AppCompatImageButton>(R.id.lineWidth)

        widthButton.setImageTintList(ColorStateList.valueOf(track.color))
        widthButton.setOnClickListener {
            val seekBar = SeekBar(requireContext())
            // Progress 0 to 17 stands for widths 1 to 18; e.g. width 5 starts the slider at 4.
            seekBar.max = 17
            seekBar.progress = track.lineWidth.toInt() - 1

            // Display text for the current value
            val valueDisplay = TextView(requireContext())
            valueDisplay.textSize = 18f
            valueDisplay.gravity = Gravity.CENTER
            valueDisplay.text = track.lineWidth.toInt().toString() // Dynamische Anzeige

            val seekBarDialog = LinearLayout(requireContext())
            seekBarDialog.orientation = LinearLayout.VERTICAL
            seekBarDialog.setPadding(50, 20, 50, 20) // Padding für den Dialog

            // Add valueDisplay and seekBar to the layout
            val paramsDisplay =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                )
            paramsDisplay.setMargins(0, 20, 0, 20) // Abstand zwischen TextView und SeekBar

            seekBarDialog.addView(valueDisplay, paramsDisplay)
            seekBarDialog.addView(seekBar)

            seekBar.setOnSeekBarChangeListener(
                ProgressListener(valueDisplay, this),
            )

            val alertDialog =
                AlertDialog
                    .Builder(requireContext(), StyleIds.dialogTheme)
                    .setView(seekBarDialog)
            alertDialog.setPositiveButton(StringResources.ok) { _, _ ->
                track.lineWidth = (seekBar.progress + 1).toFloat()
                setSaveEnabled(true)
                mainActivity.mapView.tracks[0].lineWidth = (
                    seekBar.progress + 1
                ).toFloat()
                mainActivity.mapView.recompute()
            }
            alertDialog.setNegativeButton(StringResources.cancel) { dialogue, _ ->
                dialogue.dismiss()
            }
            alertDialog.show()
        }

        // Lausche auf Textänderungen im Titel
        titleTextEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) {}

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) {
                // Every keystroke enables save and copies the text to map track 0, so the map
                // shows the new name at once.
                setSaveEnabled(true)

                mainActivity.mapView.tracks[0].name = s.toString()
                track.modifiedTrack = true
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // Lausche auf Textänderungen in der Beschreibung
        descriptionTextEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) {}

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) {
                setSaveEnabled(true)
                mainActivity.mapView.tracks[0].description = s.toString()
                track.modifiedTrack = true
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        val replanButtonView = mainView.findViewById<Button>(R.id.replanTrack)
        replanButtonView.setOnClickListener {
            mainActivity.mapView.goals = null
            mainActivity.mapView.start = null
            mainActivity.dismissTrackView()
            // The map's track is preferred; the stored copy is read only when the map has none.
            val editTrack =
                if (!mainActivity.mapView.tracks.isEmpty()) {
                    mainActivity.mapView.tracks[0]
                } else {
                    TrackDatabase.getTrack(track.id)
                }
            // Only a track with points goes into manual editing, carrying the current title and
            // description, with the save dialog held back.
            if (editTrack.trackPoints.isNotEmpty()) {
                editTrack.preventSaveDialogue = true
                editTrack.name = titleTextEdit.text.toString()
                editTrack.description = descriptionTextEdit.text.toString()
                val firstPoint = editTrack.trackPoints[0]
                // Strecke manuell auf der Karte bearbeiten
                mainActivity.mapView.editTrack(editTrack)
                mainActivity.mapView.center = firstPoint.coor
                mainActivity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN)
                mainActivity.startManualEditing()
                mainActivity.updateControls()
                mainActivity.mapView.messageBar.showMessage("manualTrack", 750, "0 m")
                // The "manualTrack" id ties the message, its close handler and the length readout
                // together; MapView keeps the length current while editing.
                mainActivity.mapView.messageBar.setCloseCallback("manualTrack", EditTrackAction(mainActivity.mapView))
                mainActivity.mapView.calculateAndFormatLengthOfTrack(editTrack, false, messageId = "manualTrack")
            }
        }

        routeOptions.setOnClickListener {
            // With several routes shown, only the current one is kept, the button is hidden and
            // planning state is cleared; otherwise the plan options dialog opens.
            if (hasMultipleTracks) { // nur den aktuellen Track behalten
                val currentTrack = track
                mainActivity.mapView.tracks.clear()
                mainActivity.mapView.tracks.add(currentTrack)
                constraintSet.clear(R.id.companionButton, ConstraintSet.END)
                constraintSet.connect(R.id.companionButton, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 24)
                constraintSet.applyTo(trackFragmentConstraintId)
                routeOptions.visibility = View.GONE
                mainActivity.mapView.start = null
                mainActivity.mapView.goals = null
                mainActivity.mapView.redrawMapBuffer(reason = "hide other tracks")
            } else {
                showPlanOptionsDialog()
            }
        }

        var recomputeButton = mainView.findViewById<AppCompatImageButton>(R.id.editOptions)
        var tabVisibleButton = mainView.findViewById<AppCompatButton>(R.id.trackActions)
        // For any app key other than "SPM" the width, color, PDF, details and recompute controls
        // are hidden and the track actions button is shown.
        if (mainActivity.getAppKey() != "SPM") {// Wenn kein SPM,
            // dann weniger Edit-Optionen
            recomputeButton.visibility = View.GONE
            tabVisibleButton.visibility = View.VISIBLE
            widthButton.visibility = View.GONE
            colorPickerButton.visibility = View.GONE
            sharePDF.visibility = View.GONE
            displayTrackDetails.visibility = View.GONE
        }

        tabVisibleButton.setOnClickListener {
            TrackInfoDialog(mainActivity.mapView).show(track)
        }
        recomputeButton.setOnClickListener {
            // Optionsdialog zum Bearbeiten der aktuellen Strecke
            val options =
                if (trackGraphView.targetIndex != 0) {
                    arrayOf(
                        mainActivity.getString(StringResources.editResetTimes),
                        mainActivity.getString(StringResources.editEstimateTimes),
                        mainActivity.getString(StringResources.editSimplify),
                        mainActivity.getString(StringResources.editTrimStart),
                        mainActivity.getString(StringResources.editTrimEnd),
                    )
                } else {
                    arrayOf(
                        mainActivity.getString(StringResources.editResetTimes),
                        mainActivity.getString(StringResources.editEstimateTimes),
                        mainActivity.getString(StringResources.editSimplify),
                    )
                }

            val dialog = AlertDialog.Builder(requireContext(), StyleIds.dialogTheme)
            dialog.setTitle(mainActivity.getString(StringResources.editOptionsTitle))
            dialog.setCancelable(true)

            dialog.setItems(options) { _, which ->
                when (which) {
                    0 -> {
                        // newPart on the first point is cleared for the reset and set afterwards,
                        // so the first point ends up marked.
                        track.trackPoints[0].newPart = false
                        track.resetTimes()
                        track.trackPoints[0].newPart = true
                        mainActivity.mapView.showClockIcon = false
                        refreshTrackGraph()
                        setSaveEnabled(true)
                        // Ziele löschen
                        mainActivity.mapView.goals = null
                        mainActivity.mapView.start = null
                        mainActivity.mapView.redrawMapBuffer(forceRedraw = false, reason = "track")
                        track.modifiedCoors = true
                    }

                    1 -> {
                        track.estimateTimestamps()
                        mainActivity.mapView.showClockIcon = true
                        refreshTrackGraph()
                        // Grafik erneuern
                        track.refreshGraph(mainActivity.mapObjects, trackGraphView)
                        setSaveEnabled(true)
                        mainActivity.mapView.redrawMapBuffer(reason = "track")
                        track.modifiedCoors = true
                    }

                    2 -> {
                        // simplifyTrack returns a new track, which replaces map track 0 so the map
                        // and the panel share it.
                        track = track.simplifyTrack(track, 0.07)
                        mainActivity.mapView.tracks[0] = track
                        mainActivity.mapView.showClockIcon = false
                        refreshTrackGraph()
                        track.refreshGraph(mainActivity.mapObjects, trackGraphView)
                        setSaveEnabled(true)
                        mainActivity.mapView.redrawMapBuffer(reason = "track")
                        track.modifiedCoors = true
                    }

                    3 -> {
                        // Cuts at the point picked in the graph: trimStart drops what lies before
                        // it, truncateAfter what lies after it.
                        track.trimStart(trackGraphView.targetIndex)
                        mainActivity.mapView.showClockIcon = false
                        refreshTrackGraph()
                        setSaveEnabled(true)
                        mainActivity.mapView.redrawMapBuffer(reason = "track")
                        track.modifiedCoors = true
                    }

                    4 -> {
                        track.truncateAfter(trackGraphView.targetIndex)
                        refreshTrackGraph()
                        setSaveEnabled(true)
                        mainActivity.mapView.redrawMapBuffer(reason = "track")
                        track.modifiedCoors = true
                    }
                }
            }

            dialog.setNegativeButton(mainActivity.getString(StringResources.cancel)) { di, _ -> di.dismiss() }

            val alertDialog = dialog.create()
            alertDialog.show()

            }

        // mapMode 0 hides the companion button, 1 shows it, and 2 shows it and disables the
        // companion unless companionShown is set.
        when (mainActivity.mapMode) {
            0 -> {
                companionButtonImage.visibility = View.GONE
            }
            1 -> {
                companionButtonImage.visibility = View.VISIBLE
            }
            2 -> {
                if (!companionShown) {
                    companionButtonImage.visibility = View.VISIBLE
                    mainActivity.setCompanionEnabled(false)
                }
            }
        }
        if (mainActivity.mapView.tracks[0].modifiedTrack) {
            setSaveEnabled(true)
        } else if (mainActivity.mapView.tracks[0].modifiedCoors) {
            setSaveEnabled(true)
        }
        // Clears preventSaveDialogue on both tracks, so leaving with changes opens the save
        // dialog.
        setEditMode(false)
        return mainView
    }

    override fun onDestroyView() {
        // The callback refers to this view's text fields; removing it keeps it from acting once
        // the view is gone.
        bottomSheetCallback?.let { mainActivity.bottomSheetBehavior.removeBottomSheetCallback(it) }
        bottomSheetCallback = null
        super.onDestroyView()
    }

    override fun onDetach() {
        // Listener, route date and a pending poll start are cleaned up even when onCreateView
        // returned early.
        DhmTileCache.loadedListeners.remove(showLoadedHeights)
        mainActivity.mapView.routeDate = null
        pollStartHandler.removeCallbacks(pollStartRunnable)
        if (!::track.isInitialized) {
            super.onDetach()
            return
        }
        // Reads as (nothing modified) or preventSaveDialogue: then the map only recomputes,
        // otherwise the save dialog opens.
        if (!track.modifiedTrack && !track.modifiedCoors || track.preventSaveDialogue) {
            if (!(mainActivity.mapView.tracks.isEmpty())) {
                mainActivity.mapView.recompute()
            }
            mainActivity.mapView.showClockIcon = false
        } else {
            showSaveDialog()
        }
        // Tastatur verbergen
        setEditorExpanded(false)
        super.onDetach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        LoadingOverlay.observeTextHeight(titleTextEdit, mainActivity, 400f)

        // Counts how often the panel opened; counts 0 and 1 open it expanded, from 2 on it opens
        // collapsed.
        val numberOfTrackOpen = mainActivity.prefs.getInt("numberOfTrackOpen", 0)
        mainActivity.prefs.edit { putInt("numberOfTrackOpen", numberOfTrackOpen + 1) }
        // Die ersten beiden Male ausgeklappt öffnen, danach eingeklappt
        if (numberOfTrackOpen < 2) {
            mainActivity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        } else {
            mainActivity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED)
        }
        track.refreshGraph(mainActivity.mapObjects, trackGraphView)
    }

    /**
     * Completion for shading after the date button; it only redraws the graph.
     */
    private class InvalidateTrackAction(private val owner: TrackEditFragment) : () -> Unit {

        override fun invoke() {
            owner.trackGraphView.invalidate()
        }
    }

    /**
     * Runs after shading for a picked date: a future route with calibration loads the forecast, a
     * past one enables the companion in mapMode 2, and without calibration the weather icon is
     * hidden.
     */
    private class WeatherUpdateAction(
        private val isFuture: Boolean,
        private val owner: TrackEditFragment
    ) : () -> Unit {

        override fun invoke() {
            if (isFuture && WeatherReport.isCalibrationActive(owner.mainActivity.prefs)) {
                owner.loadWeatherForecast(owner.track)
            } else if (!isFuture && WeatherReport.isCalibrationActive(owner.mainActivity.prefs)) {
                if (owner.mainActivity.mapMode == 2) owner.mainActivity.setCompanionEnabled(true)
            } else owner.weatherIcon.visibility = View.GONE
            owner.trackGraphView.invalidate()
        }
    }

    private class DateSelectedHandler(private val owner: TrackEditFragment) : (Date) -> Unit {

        override fun invoke(selectedDate: Date) {
            // The weather is reset before shading starts, so the forecast requested after shading
            // finds weatherIconRes null and sends a new request.
            owner.track.shiftTimestamps(selectedDate.time)
            owner.resetWeatherView()
            val isFuture = owner.track.trackPoints.last().timestamp > System.currentTimeMillis()
            owner.track.addShadesInBackground(
                owner.mainActivity, owner.track, WeatherUpdateAction(isFuture, owner)
            )
            owner.mainActivity.mapView.routeDate = selectedDate
            owner.dateDisplay.text = GeoUtils.formatDateTime(selectedDate)
            owner.trackGraphView.invalidate()
            // A new date changes point times, so it counts as a coordinate change and enables
            // save.
            owner.track.modifiedCoors = true
            owner.setSaveEnabled(true)
        }
    }

    /**
     * Shows the current length of the track edited by hand in the "manualTrack" message.
     */
    private class ManualTrackUpdateHandler(private val owner: TrackEditFragment, private val track: Track) : () -> Unit {

        override fun invoke() {
            owner.mainActivity.mapView.calculateAndFormatLengthOfTrack(track, false, messageId = "manualTrack")
        }
    }

    private class ProgressListener(private val valueLabel: TextView, private val owner: TrackEditFragment) :
        SeekBar.OnSeekBarChangeListener {

        /**
         * The label shows width progress + 1, and modifiedTrack is set as soon as the slider
         * moves.
         */
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            valueLabel.text = (progress + 1).toString()
            owner.track.modifiedTrack = true
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {}

        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
    }
}
