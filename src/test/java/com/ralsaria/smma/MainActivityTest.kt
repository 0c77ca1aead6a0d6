package com.ralsaria.smma

import android.content.Intent
import android.os.Looper
import androidx.drawerlayout.widget.DrawerLayout
import com.ralsaria.mapslibrary.MapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherIntentShowsMapActionButtonsAndDrawer() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.ralsaria.smma", MainActivity::class.java.name)
        Robolectric.buildActivity(MainActivity::class.java, launch).use { controller ->
            val activity = controller.setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(activity.mapView is MapView)
            assertTrue(activity.mapView.isAttachedToWindow)
            assertTrue(activity.actionButtons.isNotEmpty())
            assertTrue(activity.drawerLayout is DrawerLayout)
            assertEquals(activity.launcher(), MainActivity::class.java.name)
        }
    }

    private fun MainActivity.launcher() =
        packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(packageName), 0).single().activityInfo.name
}
