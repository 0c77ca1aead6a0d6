package com.ralsaria.mapslibrary

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.PointF
import android.location.Location
import android.location.LocationManager
import android.preference.PreferenceManager
import android.view.View
import android.widget.ImageButton
import app.data.Track
import app.data.TrackDatabase
import app.data.Trackpoint
import app.weather.AssetController
import app.weather.SoundPlayer
import com.ralsaria.smma.AppRun
import com.ralsaria.smma.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import android.content.DialogInterface

/** Recording with GPS, locating in the background, and voice navigation. */
@RunWith(RobolectricTestRunner::class)
class RecordingAndNavigationTest {
    @get:Rule val app = AppRun()

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val locationManager get() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private lateinit var service: ServiceController<LocationUpdatesService>

    @Before
    fun setUp() {
        // singletons of an earlier test's application would hold its closed database and bound service
        for ((type, name) in listOf(GooglePlayLocationController::class.java to "instance", TrackDatabase::class.java to "db",
                SoundPlayer::class.java to "instance", AssetController::class.java to "instance"))
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Robolectric runs no bound service: the app's bindService gets this one's binder
        val intent = Intent(context, LocationUpdatesService::class.java)
        service = Robolectric.buildService(LocationUpdatesService::class.java, intent).create()
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            ComponentName(context, LocationUpdatesService::class.java), service.get().onBind(intent))
    }

    private fun startWithFavourite(vararg actions: String): MainActivity {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context).edit()
        for (action in actions) prefs.putBoolean("isActionFavorite.$action", true)
        // tips seen and hidden: no bubble covers the map
        prefs.putBoolean("notips", true).putBoolean("tip_overview", true).putBoolean("tip_showmenu", true)
        prefs.apply()
        return app.start()
    }

    private fun tapAction(activity: MainActivity, name: String) {
        val entry = activity.actionButtons.last { it.name == name }
        activity.findViewById<View>(entry.id).findViewById<ImageButton>(R.id.menu_button).performClick()
        app.idle(300)
    }

    private fun feed(lat: Double, lon: Double, accuracy: Float, seconds: Long, altitude: Double = 500.0) {
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = lat
            it.longitude = lon
            it.accuracy = accuracy
            it.altitude = altitude
            it.time = 1_700_000_000_000L + seconds * 1000
            it.elapsedRealtimeNanos = (seconds + 1) * 1_000_000_000L
        })
        app.idle(100)
    }

    @Test
    fun recordButtonRecordsGpsPositionsAndSavesTheTrackOnStop() {
        val activity = startWithFavourite("record")
        val stored = TrackDatabase.getTracks().size // the demo tracks of the first start
        tapAction(activity, "record")
        assertTrue(activity.isRecording)
        val track = activity.mapView.tracks[0]
        feed(46.9500, 7.4400, 8f, 0)
        feed(46.9510, 7.4410, 12f, 5)
        feed(46.9520, 7.4420, 300f, 10) // too inaccurate: dropped
        feed(46.9530, 7.4430, 20f, 15)
        feed(46.9540, 7.4440, 5f, 20)
        assertEquals(4, track.trackPoints.size)
        assertEquals(listOf(46.951f, 46.953f), listOf(track.trackPoints[1].coor.y, track.trackPoints[2].coor.y))
        assertTrue(track.trackPoints[0].newPart)
        assertEquals(PointF(7.444f, 46.954f), activity.mapView.lastLocation)

        tapAction(activity, "record") // while recording: asks to stop
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.idle()
        assertFalse(activity.isRecording)
        val saved = TrackDatabase.getTracks().last()
        assertEquals(stored + 1, TrackDatabase.getTracks().size)
        assertEquals(track.name, saved.name)
        assertEquals(4, TrackDatabase.getTrack(saved.id).trackPoints.size)
        // the next positions are no longer recorded
        feed(46.9550, 7.4450, 5f, 25)
        assertEquals(4, track.trackPoints.size)
        // updating the elevations, as the editor does once a route is added, keeps the recorded times
        val times = track.trackPoints.map { it.timestamp }
        track.describe(0, true, 5, 0)
        assertEquals(times, track.trackPoints.map { it.timestamp })

        // leaving the app lets go of the location service
        app.finish()
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).unboundServiceConnections.isNotEmpty())
    }

    @Test
    fun recordingRulesOnPositions() {
        val activity = startWithFavourite("record")
        val stored = TrackDatabase.getTracks().size
        tapAction(activity, "record")
        val track = activity.mapView.tracks[0]
        // a fix less than half a second after the last one is dropped
        feed(46.95, 7.44, 5f, 0)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = 46.96; it.longitude = 7.45; it.accuracy = 5f; it.time = 1_700_000_000_300L
            it.elapsedRealtimeNanos = 3_000_000_000L })
        app.idle(100)
        assertEquals(1, track.trackPoints.size)
        // a poor vertical fix repeats the last elevation
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = 46.97; it.longitude = 7.46; it.accuracy = 5f; it.altitude = 900.0; it.verticalAccuracyMeters = 80f
            it.time = 1_700_000_005_000L; it.elapsedRealtimeNanos = 6_000_000_000L })
        app.idle(100)
        assertEquals(listOf(500f, 500f), track.trackPoints.map { it.elevation })

        // stopping a recording without any point saves nothing (harmless mistake: start and stop at once)
        tapAction(activity, "record")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.idle()
        tapAction(activity, "record")
        val empty = activity.mapView.tracks[0]
        tapAction(activity, "record")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.idle()
        assertEquals(stored + 1, TrackDatabase.getTracks().size)
        assertFalse(activity.mapView.tracks.contains(empty))
    }

    @Test
    fun locationSettingsOffOpensTheSettingsInsteadOfRecording() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val activity = startWithFavourite("record")
        tapAction(activity, "record")
        // the settings check's resolution asks the user to switch the location on
        val request = shadowOf(activity as Activity).lastIntentSenderRequest
        assertEquals(GooglePlayLocationController.getInstance().requestCode, request.requestCode)
        feed(46.95, 7.44, 5f, 0)
        assertTrue(activity.mapView.tracks[0].trackPoints.isEmpty())
    }

    @Test
    fun serviceLocatesInTheForegroundWithNotificationAndStopsFromIt() {
        val resolved = context.packageManager.resolveService(Intent(context, LocationUpdatesService::class.java), 0)
        assertNotNull("LocationUpdatesService is registered in the manifest", resolved)
        val activity = startWithFavourite("record")
        tapAction(activity, "record")
        // the service started itself when the updates were requested: the system delivers the start
        val start = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(LocationUpdatesService::class.java.name, start.component!!.className)
        service.withIntent(start).startCommand(0, 1)
        val shadow = shadowOf(service.get())
        val notification = shadow.lastForegroundNotification
        assertEquals("Position wird im Hintergrund bestimmt.", notification.extras.getString(Notification.EXTRA_TEXT))
        // tapping the notification brings back the map
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        // the app goes to the background: the service keeps broadcasting positions to the recording
        activity.moveTaskToBack(true)
        service.unbind()
        feed(46.95, 7.44, 5f, 0)
        feed(46.96, 7.45, 5f, 5)
        assertEquals(2, activity.mapView.tracks[0].trackPoints.size)

        // the notification's stop action ends the updates and the service
        val stop = shadowOf(notification.actions.single().actionIntent).savedIntent
        service.withIntent(stop).startCommand(0, 2)
        assertTrue(shadow.isStoppedBySelf)
        assertTrue(shadow.isForegroundStopped)
        assertFalse(LocationPrefs.isRequestingLocationUpdates(context))
        feed(46.97, 7.46, 5f, 10)
        assertEquals(2, activity.mapView.tracks[0].trackPoints.size)
    }

    private fun loadTrack(activity: MainActivity): Track {
        // the start-up's downloads are done once the server's message of the day shows
        app.idleUntil { activity.supportFragmentManager.fragments.any { it is app.search.InfoWebFragment } }
        // a track with a right turn at its middle point, 100 m up
        val track = Track(name = "Loaded")
        for ((i, c) in listOf(PointF(7.4400f, 46.9500f), PointF(7.4400f, 46.9520f), PointF(7.4430f, 46.9520f), PointF(7.4460f, 46.9520f)).withIndex())
            track.trackPoints.add(Trackpoint(coor = c, elevation = 500f + 50 * i, newPart = i == 0))
        // shown after the demo track of the first start, as an opened file is
        activity.mapView.tracks.add(track)
        assertTrue(activity.mapView.tracks.indexOf(track) > 0)
        return track
    }

    /** Records which audio assets the MediaPlayer is handed, by their offset in the asset package. */
    private fun recordPrompts(): MutableList<String> {
        DataSource.setFileDescriptorTransform { _, offset -> "asset@$offset" }
        val names = context.assets.list("audio/en")!!.associateBy { "asset@" + context.assets.openFd("audio/en/$it").use { fd -> fd.startOffset } }
        val played = mutableListOf<String>()
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            played.add(names.entries.first { DataSource.toDataSource(it.key) == source }.value.removeSuffix("_en.m4a"))
            ShadowMediaPlayer.MediaInfo(10, 0)
        }
        return played
    }

    @Test
    fun naviButtonSpeaksTurnDistanceAndSlopeAlongTheLoadedTrack() {
        val played = recordPrompts()
        val activity = startWithFavourite("navi")
        loadTrack(activity)
        tapAction(activity, "navi")
        assertTrue(activity.isNavigationMode())
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("numVoiceNavigation", 0))
        // 45 m before the corner, 40 m accurate
        feed(46.9516, 7.4400, 40f, 0)
        app.idle(3000)
        assertEquals(listOf("in", "40", "meter", "right", "sup"), played.distinct())
        val count = played.size
        // the same point again at the same step is not repeated
        feed(46.9516, 7.44001, 40f, 5)
        app.idle(1000)
        assertEquals(count, played.size)

        // the second press ends navigation: no more prompts
        tapAction(activity, "navi")
        assertFalse(activity.isNavigationMode())
        feed(46.9519, 7.4400, 40f, 10)
        app.idle(1000)
        assertEquals(count, played.size)
    }

    @Test
    fun naviWithoutShownTrackStaysOff() {
        val activity = startWithFavourite("navi")
        // harmless mistake: navigation pressed while no track is shown stays off
        activity.mapView.tracks.clear()
        tapAction(activity, "navi")
        assertFalse(activity.isNavigationMode())
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(context).getInt("numVoiceNavigation", 0))
    }
}
