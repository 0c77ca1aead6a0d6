/*
 * Builds a two-page PDF for a track and hands it to the system share chooser. exportPdf disables
 * the share button, shows a spinner and zooms the map to the track; a render callback then checks
 * for the route overlay. If it is missing, the export is re-entered through onShareTrackPdf every
 * 500 ms using the object-level retryCount. Otherwise the map and the graph are snapshotted and
 * the map is recentred on the first point. A second render callback thins the guide entries, polls
 * every 100 ms until the overlay is drawn, then draws both pages, writes the file and shares it.
 * Each render callback is registered before the call that triggers its render.
 */
package app.search

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Button
import androidx.core.content.FileProvider
import com.ralsaria.smma.R
import app.data.Track
import app.ui.TrackEditFragment
import app.util.ColorResolver
import app.weather.LoadingOverlay
import com.ralsaria.mapslibrary.DhmTileCache
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.CompanionEntry
import com.ralsaria.smma.MainActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Being a singleton, its state (retryCount) is shared by every export started from anywhere in the
 * app.
 */
object PdfExporter {

    // Retry count
    private var retryCount = 0

    private fun sendPdfFile(context: Context, file: File) {
        // The authority is the package name plus ".provider", so a FileProvider with that
        // authority must cover the documents folder under the external files dir; otherwise
        // getUriForFile throws IllegalArgumentException.
        val uri: Uri = FileProvider.getUriForFile(context, context.packageName + ".provider", file)

        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without the read grant, the receiving app could not open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        context.startActivity(Intent.createChooser(intent, "Share PDF"))
    }

    /**
     * Splits the track description (not the name) into lines of roughly maxCharsPerLine characters
     * and returns null when the description has three characters or fewer. A break is only taken
     * at a space or at the end of the text once the current line has passed the limit, so a line
     * can run past the limit until its word ends. Example with limit 5 and "abcdef gh": at i=5 the
     * line length is 6 and the next char is a space, so "abcdef" is added, lastBreak becomes 7,
     * and "gh" is left as the remainder.
     */
    private fun wrapTitle(track: Track, maxCharsPerLine: Int): List<String>? {
        return if (track.description.length > 3) {
            val lines = mutableListOf<String>()
            var lastBreak = 0
            // create lines
            for (i in 0 until track.description.length) {
                // i + 1 - lastBreak is the length the current line would have if it ended at index
                // i.
                if (i + 1 - lastBreak > maxCharsPerLine) {
                    // look for next space
                    if (i + 1 == track.description.length || track.description[i + 1] == ' ') {
                        // break point found
                        val line = track.description.substring(lastBreak, i + 1)
                        // remove whitespaces at border
                        lines.add(line.trim())
                        // last break is now next word
                        lastBreak = i + 2
                    }
                }
            }

            // remainder one line
            if (lastBreak < track.description.length) {
                // Whatever follows the last break becomes the final line; a text with no
                // qualifying space yields one untrimmed-length line.
                val line = track.description.substring(lastBreak)
                lines.add(line.trim())
            }

            lines
        } else null

    }

    /**
     * Thins the route overlay's entries so the guide page stays readable, then resolves overlaps.
     * Start-icon entries are dropped on every call, but the stronger pruning only runs when the
     * list held more than 25 entries before that step. It then tightens step by step, rechecking
     * the size against 30 after each step.
     */
    private fun reduceGuideEntries(mainActivity: MainActivity, guide: RouteOverlay) {
        val oldSize = guide.entries.size
        // groupcount for each type of point
        fun getGroupKey(entry: CompanionEntry): String {
            // For pointObjectDB "A" and pointObjectType 3 the key is "A_3"; a null database gives
            // "_3".
            return "${entry.pointObjectDB ?: ""}_${entry.pointObjectType}"
        }

        // oldSize was taken before this removal, so the later threshold check is based on the
        // unpruned count.
        guide.entries.removeAll { it.icon == guide.startIcon }

        // Standard limit (Level 0-2)
        val hardLimit = 25
        if (oldSize > hardLimit) {
            // Level 3: remove distant points except the end point
            guide.entries.removeAll {
                // Every entry farther than 200 is dropped except the end point, before any
                // grouping is counted.
                it.icon != guide.endIcon && it.dist > 200f
            }
            // Wie viele Headers sind übrig?
            var remainingHeaders = 0
            // max entries of a type
            val counts = mutableMapOf<String, Int>()
            // Both the header count and the per-group counts are taken after the distance pruning,
            // so they reflect only the surviving entries.
            for (entry in guide.entries) {
                // Header identifier for later count
                if (entry.text.contains(mainActivity.getString(R.string.rising)) || entry.text.contains(mainActivity.getString(R.string.falling))) {
                    remainingHeaders++
                }

                // temp group of objects in buckets
                val key = getGroupKey(entry)
                // Tallies each group key; for example, three entries from database "A" with type 3
                // leave counts["A_3"] = 3.
                val count = (counts[key] ?: 0) + 1
                counts[key] = count
            }

            // second try to maintain entries limit
            guide.entries.removeAll {
                // keep entries without type indicator and the end point
                if (it.pointObjectDB == null ) false
                else if (it.icon == guide.endIcon) false
                else {
                    // Whole groups are dropped, not trimmed: a key with 8 entries loses all 8, one
                    // with 7 keeps all 7. The counts are not updated while removing, so the
                    // decision is the same for every member of a group.
                    val key = getGroupKey(it)
                    val count = counts[key] ?: 0

                    // rule: drop groups with more than 7 entries
                    count > 7
                }
            }

            // Each further stage only runs while more than 30 entries remain, reading the current
            // size after the previous stage; the order is km markers, then arrows, then up/down
            // icons.
            if (guide.entries.size > 30) {
                guide.entries.removeAll { it.icon == guide.kmIcon }
            }
            if (guide.entries.size > 30) {
                guide.entries.removeAll { it.icon == guide.upArrowIcon}
                guide.entries.removeAll { it.icon == guide.downArrowIcon }
            }
            if (guide.entries.size > 30) {
                guide.entries.removeAll { it.icon == guide.iconUp}
                guide.entries.removeAll { it.icon == guide.iconDown }
            }
            // remainingHeaders was counted before the group pruning, so this uses the earlier
            // header count, and headers go only when more than 5 were seen.
            if (guide.entries.size > 30 && remainingHeaders > 5) {
                guide.entries.removeAll { it.text.contains(mainActivity.getString(R.string.rising)) || it.text.contains(mainActivity.getString(R.string.falling)) }
            }
        }

        // Overlap removal runs even when the list was under the limit and nothing else was pruned.
        guide.removeOverlaps()

        Log.d("GuideReduction", "Reduced $oldSize guide entries to ${guide.entries.size}")
    }

    /**
     * Changes clickability and the text colour together, so the button looks disabled while an
     * export is in progress.
     */
    private fun setShareButtonState(context: Context, button: Button, enabled: Boolean) {
        if (enabled) {
            button.isClickable = true
            button.setTextColor(ColorResolver.getColor(context, R.color.IconEnabled))
        } else {
            button.isClickable = false
            button.setTextColor(ColorResolver.getColor(context, R.color.IconDisabled))
        }
    }

    /**
     * Entry point for the share-PDF action. It touches views and posts to the main looper, so it
     * runs on the UI thread. Every path that ends the export (give-up or finished file) re-enables
     * the button, hides the spinner and clears adjustImagesForPDF; a retry leaves them for the
     * re-entered call.
     */
    fun exportPdf(mainActivity: MainActivity, sharePDFButton: Button, track: Track, trackFragment: TrackEditFragment) {
        mainActivity.mapView.let {
            // Stays true until the export finishes or gives up; both paths reset it to false.
            it.adjustImagesForPDF = true
        }
        setShareButtonState(mainActivity, sharePDFButton, false)

        // Collapsing the sheet keeps it from covering the map during the snapshots.
        mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED


        // show spinner
        LoadingOverlay.showSpinner(mainActivity.mapView.context)
        LoadingOverlay.setSpinnerVisible(true)

        // Only runs when no route overlay exists yet; the elapsed time around the call is logged.
        if (mainActivity.routeOverlay == null) {
            val timerCalib = System.currentTimeMillis()

            mainActivity.setCompanionEnabled(false)
            Log.d("PDF_CREATION", "Turning on guide took ${System.currentTimeMillis() - timerCalib} ms")
        }

        // Registered before zoomToTracks at the end of this method, so it fires for the render
        // that follows the zoom.
        mainActivity.mapView.whenRendered.add {
            Log.d("PDF_CREATION", "track centering is rendered")
            val guide = mainActivity.routeOverlay
            // no usable altitude on the Swiss map or at zero height
            val startAltitude = DhmTileCache.getAltitude(track.trackPoints[0].coor, true)
                .takeUnless { mainActivity.mapView.isMapCh || it == 0f } ?: 1001f

            // The helper is still missing, so the whole export is
            // re-entered after 500 ms. retryCount lives in the object and persists across calls;
            // it is reset on give-up and on success.
            if (guide == null) {
                // No overlay yet: either schedule a re-entry or give up.
                Log.d("PDF_CREATION", "companion started and mapSnapshot available")

                // Re-trigger share if maxRetries has not been reached
                if (retryCount < 20) {
                    // Re-entries happen while retryCount is 0 to 19, so there are 20 of them,
                    // about 10 seconds at 500 ms each; the next attempt gives up.
                    retryCount++

                    Handler(Looper.getMainLooper()).postDelayed({
                        LoadingOverlay.setSpinnerVisible(false)
                        mainActivity.onShareTrackPdf(sharePDFButton, track, trackFragment)
                    }, 500)
                } else {
                    // Give up retries
                    Log.d("PDF_CREATION", "**** Gave up with PDF")
                    // Restores the button, spinner and map flag that the re-entered calls left
                    // set, and clears the counter for the next export.
                    retryCount = 0
                    mainActivity.mapView.let {
                        it.adjustImagesForPDF = false
                    }
                    setShareButtonState(mainActivity, sharePDFButton, true)
                    LoadingOverlay.setSpinnerVisible(false)
                }
            } else {
                // only start guide if necessary
                if (!mainActivity.routeOverlay!!.active) mainActivity.routeOverlay!!.toggle()

                // map image for the cover page
                val mapSnap = mainActivity.mapView.mapBufferSquareSnapshot()

                // Build Pic of Track info
                val trackPic = trackFragment.captureGraphBitmap()



                // centering map at first point, wait for finish.
                mainActivity.mapView.whenRendered.add {
                    // Runs after the recentring at the end of the else branch renders; the map and
                    // graph snapshots above were taken at the zoomed-to-track view.
                    Log.d("PDF_CREATION", "track at first point is rendered")

                    // Pruning happens before updatePosition so the position update sees the
                    // thinned entry list.
                    reduceGuideEntries(mainActivity, mainActivity.routeOverlay!!)
                    Log.d("PDF_CREATION", "Guide is thinned")
                    mainActivity.routeOverlay!!.updatePosition(true)

                    // Update track info with 0 point
                    trackFragment.updateTrackInfoWebView(0)

                    // wrap the title text
                    val lines = wrapTitle(track, 70)

                    // The poll gives up waiting once iter exceeds maxTries, i.e. after 21 delayed
                    // reposts, roughly 2.1 seconds at 100 ms, and then renders anyway.
                    var maxTries = 20
                    var iter = 0
                    val handler = Handler(Looper.getMainLooper())

                    // Alle 100ms Prüfen --- wait if helper is not ready
                    Log.d("PDF_CREATION", "Waiting a secound until guide is rendered")
                    // The Runnable re-posts itself until the overlay reports drawn or the attempts
                    // run out.
                    handler.post(object : Runnable {
                        override fun run() {
                            // drawn is set by the overlay when it has rendered and is cleared
                            // again at the end of this branch, so each export waits for a fresh
                            // draw.
                            if ((mainActivity.routeOverlay != null && mainActivity.routeOverlay!!.drawn) || iter > maxTries) {
                                Log.d("PDF_CREATION", "Ready to render PDF after $iter tries")
                                // if helper is rendered, create the bitmap
                                val guideImage = guide!!.captureGuideImage(1754)
                                // A4 & German format DIN EN ISO 216 portrait
                                // A4 size in pixels
                                val pageWidth = 1240
                                // 1240 by 1754 matches A4 portrait at 150 dpi (8.27 by 11.69
                                // inches).
                                val pageLine = 1754

                                // create a document
                                val document = PdfDocument()
                                val paint = Paint().apply {
                                    color =  android.graphics.Color.BLACK
                                    textSize = 30f
                                }
                                val bmpPaint = Paint()
                                val bounds = paint.fontMetrics
                                // One text line's height at the 30 size, taken from the font
                                // metrics; it is reused for spacing on both pages.
                                val lineheight = (bounds.bottom - bounds.top).toInt()

                                // create cover page... start page 1
                                val cover_pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageLine, 1).create()
                                // Page numbers are 1-based; the cover is page 1 and the guide page
                                // is page 2.
                                val cover_page = document.startPage(cover_pageInfo)
                                val cover_canvas = cover_page.canvas

                                val appIcon: Bitmap = BitmapFactory.decodeResource(mainActivity.resources, R.drawable.app72)
                                val resizedListIcon = Bitmap.createScaledBitmap(
                                    appIcon,
                                    120, // Breite in Pixel
                                    120, // Höhe in Pixel
                                    true
                                )
                                // The icon spans 60 to 180, so the description text at x=200
                                // starts 20 px to its right.
                                cover_canvas.drawBitmap(resizedListIcon, 60f, 60f, bmpPaint)

                                cover_canvas.drawText(mainActivity.getString(R.string.pdf_app_description),200f, 65f + lineheight/2, paint)
                                cover_canvas.drawText("https://outdoor.example", 200f, 60f + lineheight/2 + lineheight + 60f, paint)


                                // Title
                                paint.textSize = 40f
                                // The title's line height is measured at size 40 before bold is
                                // applied and is used to space the line below it.
                                val trackTitleHeight = (paint.fontMetrics.bottom - paint.fontMetrics.top).toInt()
                                paint.typeface = Typeface.create(paint.typeface, Typeface.BOLD)


                                // 1. Header
                                var drawHeight = 240
                                // The title baseline sits at 240, below the icon block.
                                cover_canvas.drawText(track.name, 60f, drawHeight.toFloat(), paint)
                                paint.typeface = Typeface.create(paint.typeface, Typeface.NORMAL)

                                // track info
                                drawHeight += trackTitleHeight/2 + 20
                                paint.textSize = 30f
                                // A single line of track info drawn at the normal size of 30.
                                cover_canvas.drawText(trackFragment.track.describe(0, false, 0, mainActivity.mapView.whichTrackInfoIcon()), 60f, drawHeight.toFloat(), paint)

                                // 2. Graph
                                drawHeight += lineheight/2 + 30
                                val trackWidth = 1120
                                // Keeps the graph's aspect ratio at width 1120, the page width
                                // minus 60 px margins on both sides; an 800 by 400 graph gives 560
                                // and is drawn 510 tall.
                                val trackHeight = (trackPic.height * trackWidth) / trackPic.width
                                val resizedTrack = Bitmap.createScaledBitmap(trackPic, trackWidth, trackHeight - 50, true)
                                cover_canvas.drawBitmap(resizedTrack, 60f, drawHeight.toFloat(), bmpPaint)


                                // 3. Text (long names)
                                drawHeight = drawHeight + trackHeight - 20
                                // drawing text
                                lines?.forEach { line ->
                                    cover_canvas.drawText(line, 60f, drawHeight.toFloat(), paint)
                                    // Each wrapped description line moves the baseline down by one
                                    // line height.
                                    drawHeight += lineheight
                                }

                                // 4. Map
                                val squareDim = (pageLine - 60 - drawHeight).coerceAtLeast(1)
                                // The map square fills the rest of the page above a 60 px bottom
                                // margin and is centred horizontally. Example: drawHeight 900
                                // gives squareDim 794 and x = (1240 - 794) / 2 = 223.
                                // coerceAtLeast keeps the size valid when the text runs near the
                                // bottom.
                                val correctedX = (pageWidth - squareDim) / 2

                                val resizedMap = Bitmap.createScaledBitmap(mapSnap, squareDim, squareDim, true)
                                cover_canvas.drawBitmap(resizedMap, correctedX.toFloat(), drawHeight.toFloat(), bmpPaint)

                                // finish edition of page 1
                                document.finishPage(cover_page)

                                // Second page, same A4 size.
                                val guide_pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageLine, 2).create()
                                val guide_page = document.startPage(guide_pageInfo)
                                val canvas = guide_page.canvas

                                // Centres on the unscaled guide image width, then shifts 30 px
                                // right.
                                val startX = (pageWidth - guideImage.width) / 2 + 30

                                // top line with title
                                canvas.drawText(mainActivity.getString(R.string.pdf_weather_forecast_title), startX.toFloat(), 80f, paint)

                                // Body rendered
                                drawHeight = 80 + lineheight
                                // The image is shrunk in height by the header space and keeps its
                                // aspect ratio. Example: an 800 by 1754 image with drawHeight 115
                                // becomes 1639 high and about 747 wide.
                                val scaledWidth = ((guideImage.height - drawHeight) * (guideImage.width.toFloat() / guideImage.height)).toInt()
                                val renderPaint = Paint()

                                val resizedWeather = Bitmap.createScaledBitmap(guideImage, scaledWidth, guideImage.height - drawHeight, true)
                                canvas.drawBitmap(resizedWeather, startX.toFloat(), drawHeight.toFloat(), renderPaint)

                                // finish drawing on page
                                document.finishPage(guide_page)

                                // Save document

                                val externalDir: File? = mainActivity.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS)
                                val directoryPath = externalDir?.absolutePath
                                // Spaces and backslashes become underscores, then / % * | " < >
                                // are removed, so "Alp / Tour" turns into "Alp__Tour". A file with
                                // the same name is overwritten.
                                val filterTrackName = track.name.replace(" ", "_").replace("\\", "_")
                                val remove = "[/%*|\"<>]".toRegex()
                                val trackFilename = remove.replace(filterTrackName, "")
                                val filePath = "$directoryPath/$trackFilename.pdf"
                                val pdfFile = File(filePath)
                                // Sharing is only attempted when the write succeeded; an
                                // IOException is just printed. The document is closed in either
                                // case, and the cleanup below runs regardless.
                                try {
                                    FileOutputStream(pdfFile).use { document.writeTo(it) }
                                    // open PC like share intent
                                    sendPdfFile(mainActivity, pdfFile)

                                } catch (e: IOException) {
                                    e.printStackTrace()
                                } finally {
                                    // free
                                    document.close()
                                }
                                // Cleanup shared with the give-up path: the map flag, the button
                                // and retryCount are reset.
                                Log.d("PDF_CREATION", "PDF is ready for sharing")
                                mainActivity.mapView.let {
                                    it.adjustImagesForPDF = false
                                }
                                setShareButtonState(mainActivity, sharePDFButton, true)
                                retryCount = 0
                                Log.d("PDF_CREATION", "exiting @first")
                                // The overlay is toggled here, and drawn is cleared so a later
                                // export does not see a stale ready state.
                                mainActivity.routeOverlay?.toggle()
                                LoadingOverlay.setSpinnerVisible(false)
                                // reset variables
                                mainActivity.routeOverlay!!.drawn = false
                            } else {
                                // not ready yet
                                iter++
                                handler.postDelayed(this, 100) // next run, waiting time (ms)
                            }
                        }
                    })
                }

                // go to first point if it is new
                Log.d("PDF_CREATION", "Placing map center at track start")
                // Moving the centre triggers the render that the nested whenRendered callback
                // above waits for.
                mainActivity.mapView.center = track.trackPoints[0].coor
            }
        }
        val tracks = listOf(track)
        // now centering the track
        Log.d("PDF_CREATION", "Centering track")
        // Zooming to the track triggers the first render, which the callback registered above
        // handles.
        GeoUtils.zoomToTracks(tracks, mainActivity, true)
    }
}
