/*
 * Starts the app under Robolectric and checks that the launcher intent resolves to MainActivity,
 * whose map view is attached, with action buttons and a drawer layout.
 */
package com.ralsaria.smma

import androidx.drawerlayout.widget.DrawerLayout
import com.ralsaria.mapslibrary.MapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val app = AppRun()

    @Test
    fun launcherIntentShowsMapActionButtonsAndDrawer() {
        val activity = app.start()
        // Clearing the component and setting the package makes resolution go through the
        // manifest's intent filters; single() fails if no activity or several match.
        val launcher = activity.packageManager.queryIntentActivities(AppRun.launcherIntent().setComponent(null)
            .setPackage(activity.packageName), 0).single().activityInfo.name
        assertEquals(MainActivity::class.java.name, launcher)
        assertTrue(activity.mapView is MapView)
        assertTrue(activity.mapView.isAttachedToWindow)
        assertTrue(activity.actionButtons.isNotEmpty())
        assertTrue(activity.drawerLayout is DrawerLayout)
    }
}
