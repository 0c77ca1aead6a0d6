package com.ralsaria.smma

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.preference.PreferenceManager
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.server.StubServer
import java.time.Duration

/**
 * Test helper (a JUnit rule): the app as its start command runs it. Starts the stand-in server, points the app's
 * server settings at it, reports Wi-Fi, and launches MainActivity through its launcher intent (or a given intent).
 */
class AppRun : ExternalResource() {
    lateinit var server: StubServer
    private var controller: ActivityController<MainActivity>? = null
    val activity: MainActivity get() = controller!!.get()

    override fun before() {
        server = StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        server.applyTo(PreferenceManager.getDefaultSharedPreferences(app))
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
    }

    override fun after() {
        controller?.pause()?.stop()?.destroy()
        server.stop()
    }

    /** Starts MainActivity from [intent], by default the launcher intent, and lets its start-up run. */
    fun start(intent: Intent = launcherIntent()): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle(500)
        return activity
    }

    /** Runs the main looper for [millis] of clock time while background work (downloads, coroutines) goes on. */
    fun idle(millis: Long = 300) {
        repeat((millis / 50).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** Idles until [done] holds, at most [millis]. */
    fun idleUntil(millis: Long = 5000, done: () -> Boolean): Boolean {
        repeat((millis / 50).toInt()) {
            if (done()) return true
            idle(50)
        }
        return done()
    }

    companion object {
        fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.ralsaria.smma", MainActivity::class.java.name)
    }
}
