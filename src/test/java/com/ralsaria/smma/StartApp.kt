package com.ralsaria.smma

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralsaria.mapslibrary.gui.TextArc
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.server.StubServer
import java.io.File

/**
 * The README's start command (`mvn -B -ntp test -Dtest=StartApp`): starts the stand-in server from stubs/, points
 * the app's server settings at it, launches MainActivity through its launcher intent as a launcher would, lets it
 * run, then writes what the screen shows into target/: its visible texts and a PNG screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // the native graphics runtime is set up on this thread, before the app's workers decode tiles
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        val server = StubServer.start()
        try {
            server.applyTo(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()))
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.ralsaria.smma", MainActivity::class.java.name)
            Robolectric.buildActivity(MainActivity::class.java, launch).use { controller ->
                val activity = controller.setup().get()
                repeat(60) {
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
                    Thread.sleep(50)
                }
                val root = activity.window.decorView
                val texts = mutableListOf<String>()
                fun collect(view: View) {
                    if (view.visibility != View.VISIBLE) return
                    if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
                    if (view is TextArc) texts.add(view.javaClass.getDeclaredField("text").apply { isAccessible = true }.get(view).toString())
                    if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
                }
                collect(root)
                File("target").mkdirs()
                File("target/start-screen.txt").writeText(texts.joinToString("\n") + "\n")
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(android.graphics.Canvas(bitmap))
                File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("start-screen texts: $texts")
            }
        } finally {
            server.stop()
        }
    }
}
