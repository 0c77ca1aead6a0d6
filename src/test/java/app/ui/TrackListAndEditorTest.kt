/*
 * Exercises the track list, the track editor and PDF sharing in the started MainActivity. Each
 * test first stores tracks with storeTrack, so they are in TrackDatabase before app.start. It then
 * opens the list from its drawer row and reaches the editor by tapping a laid-out row. Swipes are
 * played by calling the ItemTouchHelper callback, and shares are checked by reading the file named
 * in the chooser intent the activity started last. The PDF test runs with the PdfPages shadow, so
 * the written file lists page sizes instead of holding PDF content.
 */
package app.ui

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.net.Uri
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.OutputStream
import androidx.recyclerview.widget.ItemTouchHelper
import com.ralsaria.mapslibrary.AppIds
import com.ralsaria.mapslibrary.AppStorage
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.util.zip.ZipFile
import android.graphics.PointF
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.data.Track
import app.data.TrackDatabase
import app.data.Trackpoint
import com.ralsaria.smma.AppRun
import com.ralsaria.smma.MainActivity
import android.view.ViewGroup
import android.widget.SeekBar
import android.webkit.WebView
import com.ralsaria.mapslibrary.R
import com.ralsaria.mapslibrary.gui.TrackGraphView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.robolectric.shadows.ShadowDialog
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The track list, the track editor and the PDF export, from the started MainActivity. */
@RunWith(RobolectricTestRunner::class)
class TrackListAndEditorTest {
    @get:Rule val app = AppRun()

    @Before
    fun freshDatabase() {
        app.returningUser()
    }

    /**
     * Builds five points that step 0.002 in x, 0.001 in y, 10 in elevation and stepMillis in time
     * from a fixed start, so a track spans four steps. The x values run 7.44, 7.442, 7.444, 7.446
     * and 7.448, which the trimming test relies on.
     */
    private fun storeTrack(name: String, lat: Float = 46.95f, stepMillis: Long = 60_000L): Track {
        val points = (0 until 5).map { i ->
            Trackpoint(coor = PointF(7.44f + i * 0.002f, lat + i * 0.001f), elevation = 540f + 10 * i,
                timestamp = 1_700_000_000_000L + i * stepMillis)
        }
        val track = Track(name = name, trackPoints = points.toMutableList())
        TrackDatabase.insertTrack(track)
        return track
    }

    private fun openTrackList(activity: MainActivity): TrackListFragment {
        activity.findViewById<View>(R.id.drawer_row_tracks).performClick()
        app.idle()
        // single() fails the test if the drawer row opened no track list or more than one.
        return activity.supportFragmentManager.fragments.filterIsInstance<TrackListFragment>().single()
    }

    private fun MainActivity.rows(): RecyclerView = findViewById(AppIds.trackList)

    @Test
    fun drawerTracksItemListsSearchesAndTapOpensEditor() {
        storeTrack("Gurten")
        // Four steps of 1,792,500 ms make 7,170,000 ms, or 119.5 minutes, which is the duration
        // whose display is checked at the end.
        storeTrack("Niesen", stepMillis = 1_792_500L)
        storeTrack("Gantrisch")
        val activity = app.start()
        val list = openTrackList(activity)
        assertEquals(3, list.trackList.size)
        // "ni" matches Niesen only when case is ignored, and neither of the other names contains
        // it.
        activity.findViewById<EditText>(AppIds.searchText).setText("ni")
        app.idle()
        assertEquals(listOf("Niesen"), list.trackList.map { it.name })
        // The first laid-out child is the only remaining row, the filtered Niesen.
        laidOut(activity.rows()).getChildAt(0).performClick()
        app.idle()
        val editor = activity.supportFragmentManager.fragments.filterIsInstance<TrackEditFragment>().single()
        assertEquals("Niesen", editor.track.name)
        assertEquals("Niesen", editor.titleTextEdit.text.toString())
        // its info gives the time in whole minutes: 1 h 59.5 min reads 2h 00
        val info = shadowOf(activity.findViewById<WebView>(R.id.trackInfoWebView)).lastLoadDataWithBaseURL.data
        assertTrue(info, info.contains("2h 00"))
    }

    private fun swipe(activity: MainActivity, row: Int, direction: Int) {
        val rows = laidOut(activity.rows())
        // The first item decoration is taken to be the ItemTouchHelper; the cast fails if another
        // decoration comes first.
        val helper = rows.getItemDecorationAt(0) as ItemTouchHelper
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
            .get(helper) as ItemTouchHelper.Callback
        // Calling onSwiped directly plays a finished swipe in the given direction on the bound
        // row.
        callback.onSwiped(rows.findViewHolderForAdapterPosition(row)!!, direction)
        app.idle()
    }

    private fun laidOut(rows: RecyclerView): RecyclerView {
        // Without an exact measure and layout the RecyclerView binds no rows, so getChildAt and
        // findViewHolderForAdapterPosition would find nothing.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY))
        rows.layout(0, 0, 1080, 1800)
        return rows
    }

    private fun sharedFile(activity: MainActivity): File {
        // nextStartedActivity removes the intent it returns, so each share can be read only once,
        // and the next call sees the following one.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual send intent, whose stream URI names the file; the file is
        // looked up in the export directory by the URI's last path segment.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        return File(AppStorage.getExportDir(activity), uri.lastPathSegment!!)
    }

    @Test
    fun swipeRightSharesGpxAndSwipeLeftDeletesOnlyAfterConfirming() {
        storeTrack("Gurten")
        storeTrack("Niesen")
        val activity = app.start()
        val list = openTrackList(activity)
        // Row 1 holds the second stored track, Niesen, and its exported GPX has one trkpt element
        // per point, five in all.
        swipe(activity, 1, ItemTouchHelper.RIGHT)
        val gpx = sharedFile(activity).readText()
        assertTrue(gpx.contains("<name>Niesen</name>"))
        assertEquals(5, Regex("<trkpt ").findAll(gpx).count())

        // a left swipe asks first: cancelling keeps the track
        swipe(activity, 0, ItemTouchHelper.LEFT)
        // The neutral button cancels the deletion; the negative button, used below, confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        assertEquals(2, TrackDatabase.getTracks().size)
        swipe(activity, 0, ItemTouchHelper.LEFT)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The delete question shows the track's name as its message.
        assertEquals("Gurten", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        app.idle()
        assertEquals(listOf("Niesen"), TrackDatabase.getTracks().map { it.name })
        // The fragment's list drops the track as well as the database.
        assertEquals(listOf("Niesen"), list.trackList.map { it.name })
    }

    private fun menu(activity: MainActivity): AlertDialog {
        activity.findViewById<Button>(AppIds.filterButton).performClick()
        app.idle()
        // Returns the dialog shown last; the caller reads its list items and clicks one through
        // the shadow.
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun menuExportsAllAsZipShowsAllAndDeletesTheFoundTracks() {
        storeTrack("Gurten")
        storeTrack("Niesen")
        storeTrack("Gantrisch", 46.7f)
        storeTrack("Gurten", 46.8f)
        val activity = app.start()
        val list = openTrackList(activity)
        // without a search there is nothing to delete: export and show all
        var dialog = menu(activity)
        // Without a search the menu has two items, export and show all; with a matching search it
        // has a third, used below to delete.
        assertEquals(2, dialog.listView.adapter.count)
        shadowOf(dialog).clickOnItem(0)
        app.idle()
        val zip = sharedFile(activity)
        assertEquals("Tracks.zip", zip.name)
        // Entry names are read from the shared archive; the second track named Gurten is stored as
        // Gurten-2.gpx.
        val names = ZipFile(zip).use { z -> z.entries().toList().map { it.name } }
        // tracks of the same name each get their own entry
        assertEquals(setOf("Gurten.gpx", "Niesen.gpx", "Gantrisch.gpx", "Gurten-2.gpx"), names.toSet())

        shadowOf(menu(activity)).clickOnItem(1)
        app.idle()
        // Show all puts the stored tracks on the map; containsAll allows other tracks to be there
        // too.
        assertTrue(activity.mapView.tracks.map { it.name }.containsAll(listOf("Gurten", "Niesen", "Gantrisch")))

        // a search that finds nothing opens no menu
        activity.findViewById<EditText>(AppIds.searchText).setText("Eiger")
        app.idle()
        // The latest dialog is remembered, so identity with it afterwards proves the button showed
        // no new one.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        activity.findViewById<Button>(AppIds.filterButton).performClick()
        assertTrue(before === ShadowAlertDialog.getLatestAlertDialog())

        // "G" finds both Gurten tracks and Gantrisch but not Niesen, so the menu has three items;
        // the one at index 2 deletes those three once the negative button confirms.
        activity.findViewById<EditText>(AppIds.searchText).setText("G")
        app.idle()
        dialog = menu(activity)
        assertEquals(3, dialog.listView.adapter.count)
        shadowOf(dialog).clickOnItem(2)
        app.idle()
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        app.idle()
        assertEquals(listOf("Niesen"), TrackDatabase.getTracks().map { it.name })
        // allTracks, the unfiltered list, loses the deleted tracks too.
        assertEquals(listOf("Niesen"), list.allTracks.map { it.name })
    }


    private fun openEditor(activity: MainActivity, row: Int = 0): TrackEditFragment {
        openTrackList(activity)
        // row defaults to 0, the first laid-out child; tapping it opens the editor, which is found
        // as the single TrackEditFragment.
        laidOut(activity.rows()).getChildAt(row).performClick()
        app.idle()
        return activity.supportFragmentManager.fragments.filterIsInstance<TrackEditFragment>().single()
    }

    /**
     * Inside the extension, performClick(it) resolves to this class's performClick(View), so every
     * button click is followed by idling; the view is returned for further checks.
     */
    private fun MainActivity.button(id: Int) = findViewById<View>(id).also { performClick(it) }
    private fun performClick(v: View) { v.performClick(); app.idle() }

    @Test
    fun editorSavesTitleDescriptionAndWidth() {
        val stored = storeTrack("Niesen")
        val activity = app.start()
        val editor = openEditor(activity)
        val save = activity.findViewById<Button>(R.id.saveTrack)
        // Save stays disabled until a field changes, and is disabled again after saving.
        assertFalse(save.isEnabled)
        editor.titleTextEdit.setText("Niesen Nord")
        editor.descriptionTextEdit.setText("Ueber den Grat")
        assertTrue(save.isEnabled)
        activity.button(R.id.lineWidth)
        val widthDialog = ShadowAlertDialog.getLatestAlertDialog()
        // The width dialog's content view holds the SeekBar as its second child; the cast fails if
        // that layout changes.
        val seekBar = (shadowOf(widthDialog).view as ViewGroup).getChildAt(1) as SeekBar
        // Progress 11 is saved as line width 12, as the assertion below expects.
        seekBar.progress = 11
        widthDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.idle()
        activity.button(R.id.saveTrack)
        val saved = TrackDatabase.getTrack(stored.id)
        assertEquals("Niesen Nord", saved.name)
        assertEquals("Ueber den Grat", saved.description)
        assertEquals(12f, saved.lineWidth)
        assertFalse(save.isEnabled)
    }

    @Test
    fun cancelRestoresTheStoredTrackAndDeleteAsksFirst() {
        val stored = storeTrack("Niesen")
        val activity = app.start()
        val editor = openEditor(activity)
        editor.titleTextEdit.setText("Eiger")
        activity.button(R.id.cancelEdit)
        // Cancel puts the stored title back both in the editor and on the map's track, and
        // disables save.
        assertEquals("Niesen", editor.titleTextEdit.text.toString())
        assertEquals("Niesen", activity.mapView.tracks[0].name)
        assertFalse(activity.findViewById<Button>(R.id.saveTrack).isEnabled)

        activity.button(R.id.deleteTrack)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Neutral keeps the track; the negative button below deletes it from the database and from
        // the map.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        assertEquals(1, TrackDatabase.getTracks().size)
        activity.button(R.id.deleteTrack)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        app.idle()
        assertTrue(TrackDatabase.getTracks().isEmpty())
        assertTrue(activity.mapView.tracks.isEmpty())
    }

    @Test
    fun editOptionsTrimStartAndResetTimes() {
        storeTrack("Niesen")
        val activity = app.start()
        val editor = openEditor(activity)
        // Target index 2 on the graph marks the point where trimming cuts.
        activity.findViewById<TrackGraphView>(R.id.trackGraph).targetIndex = 2
        activity.button(R.id.editOptions)
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(5, dialog.listView.adapter.count)
        shadowOf(dialog).clickOnItem(3) // trim start
        app.idle()
        // Trimming at index 2 drops the two points before it, so 5 minus 2 leaves 3, and the first
        // is now the old third point at x 7.444.
        assertEquals(3, editor.track.trackPoints.size)
        assertEquals(7.444f, editor.track.trackPoints[0].coor.x, 1e-5f)
        assertTrue(editor.track.modifiedCoors)
        activity.button(R.id.editOptions)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0) // reset times: the points run backwards
        app.idle()
        // After trimming, the x values were 7.444, 7.446 and 7.448; reversed, the first is 7.448,
        // and it starts a new part.
        assertEquals(7.448f, editor.track.trackPoints[0].coor.x, 1e-5f)
        assertTrue(editor.track.trackPoints[0].newPart)
        // Both edits count as changes, so save is enabled.
        assertTrue(activity.findViewById<Button>(R.id.saveTrack).isEnabled)
    }

    @Test
    fun leavingWithUnsavedChangesAsksToSave() {
        val stored = storeTrack("Niesen")
        val activity = app.start()
        val editor = openEditor(activity)
        editor.titleTextEdit.setText("Niesen Nord")
        // Leaving the editor by back with a changed title shows an AppCompat save prompt.
        activity.handleBackPress()
        app.idle()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick() // OK
        app.idle()
        // Answering the prompt saved the changed title to the stored track.
        assertEquals("Niesen Nord", TrackDatabase.getTrack(stored.id).name)
    }

    @Test
    @Config(shadows = [PdfPages::class])
    fun sharePdfAsksToSaveFirstThenSharesAnA4Pdf() {
        // The description is saved before start, so the editor opens with it, and the longer text
        // typed below is an unsaved change.
        storeTrack("Niesen").also { it.description = "Ueber den Grat zum Gipfel"; TrackDatabase.saveTrack(it) }
        val activity = app.start()
        val editor = openEditor(activity)
        editor.descriptionTextEdit.setText("Ueber den Grat zum Gipfel und zurueck")
        activity.button(R.id.sharePdf)
        // unsaved changes: the save prompt comes first, nothing is shared
        assertTrue(ShadowDialog.getLatestDialog() is androidx.appcompat.app.AlertDialog)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        app.idle()
        // While the save prompt is answered nothing is shared: no activity has been started.
        assertNull(shadowOf(activity).peekNextStartedActivity())
        // Answering the prompt stored the new description.
        assertEquals("Ueber den Grat zum Gipfel und zurueck", TrackDatabase.getTrack(editor.track.id).description)
        activity.button(R.id.sharePdf)
        // Sharing may finish only after several idle rounds, so the test idles until an activity
        // start appears, with 30000 as the limit passed to idleUntil, which returns whether that
        // happened.
        val shared = app.idleUntil(30000) { shadowOf(activity).peekNextStartedActivity() != null }
        assertTrue(shared)
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The PDF is looked up in the app's external documents directory, not in the export
        // directory used for GPX and ZIP files.
        val pdf = File(activity.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS), uri.lastPathSegment!!)
        assertEquals("Niesen.pdf", pdf.name)
        // This is the text PdfPages.writeTo produces: two finished pages, each recorded with the
        // same 1240 by 1754 size.
        assertEquals("%PDF pages 1240x1754 1240x1754", pdf.readText())
    }
}

/** Robolectric's legacy graphics has no PDF writer: this shadow keeps the pages' sizes and writes them out. */
@Implements(PdfDocument::class)
class PdfPages {
    /**
     * Page infos in the order finishPage received them; writeTo lists them in that order.
     */
    private val pages = mutableListOf<PdfDocument.PageInfo>()

    /**
     * The constructor does nothing, so creating a PdfDocument in the test sets up no writer.
     */
    @Implementation fun __constructor__() {}

    /**
     * Builds a Page through its declared constructor, which takes a Canvas and a PageInfo and is
     * made accessible by reflection. The canvas draws onto a bitmap of the page's width and
     * height, so drawing code gets a real canvas.
     */
    @Implementation fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page =
        PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }
            .newInstance(Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)), info)

    /**
     * Only the page's info is kept; what was drawn on it is discarded.
     */
    @Implementation fun finishPage(page: PdfDocument.Page) { pages.add(page.info) }

    @Implementation fun writeTo(out: OutputStream) {
        // Writes "%PDF pages" and then " WxH" for each finished page, so two 1240 by 1754 pages
        // give "%PDF pages 1240x1754 1240x1754".
        out.write(("%PDF pages" + pages.joinToString("") { " ${it.pageWidth}x${it.pageHeight}" }).toByteArray())
        // The stream is closed here, so callers cannot write more to it afterwards.
        out.close()
    }

    /**
     * close does nothing, so the collected pages stay as they are.
     */
    @Implementation fun close() {}
}
