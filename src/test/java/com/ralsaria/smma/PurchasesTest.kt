/*
 * Robolectric tests that start the app unpaid and check how the subscription and weather pages,
 * Google Play purchases, voucher codes and the two trials change its preferences and status texts.
 * Pages are opened from drawer rows. Their HTML is read from the WebView shadow's last
 * loadDataWithBaseURL, and a link is followed by finding its address in that HTML and passing it
 * to app.tapLink. Purchases arrive through app.deliver with records from app.playPurchase. Billing
 * has no products here, so each buy link ends in the "Product not available" dialog. Trial and
 * weather states are checked as millisecond timestamps stored in the app's preferences.
 */
package com.ralsaria.smma

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.search.InfoWebFragment
import app.weather.WeatherReport
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Subscriptions, prices, vouchers and the weather trial, all from an unpaid install. */
@RunWith(RobolectricTestRunner::class)
class PurchasesTest {
    /**
     * Tests reach the app only through this rule: starting it, delivering purchases, tapping links
     * and waiting with idle and idleUntil.
     */
    @get:Rule val app = AppRun()

    /**
     * One day in milliseconds. Trials are checked to end between 13 and 14 days ahead, which
     * leaves room for time that passes during the test.
     */
    private val day = 24 * 60 * 60 * 1000L

    /** Opens the drawer's subscription ([row] = drawer_row_subscription) or weather page and waits for it. */
    private fun openPage(activity: MainActivity, row: Int, directory: String): InfoWebFragment {
        activity.findViewById<View>(row).performClick()
        // Waits until the current fragment is an InfoWebFragment for this directory with its view
        // created, so its webView and the HTML loaded into it exist before the cast below.
        app.idleUntil { (activity.currentFragment as? InfoWebFragment)?.let { it.directory == directory && it.view != null } == true }
        return activity.currentFragment as InfoWebFragment
    }

    /**
     * The data of the last loadDataWithBaseURL call, as recorded by Robolectric's WebView shadow.
     */
    private fun html(page: InfoWebFragment) = shadowOf(page.webView).lastLoadDataWithBaseURL.data

    /**
     * The page template from the app's assets; tests compare only the part before the first $,
     * because the shown page has its placeholders filled.
     */
    private fun asset(activity: MainActivity, path: String) = activity.assets.open(path).bufferedReader().readText()

    /** The user taps the first link in [page] whose address starts with [scheme]. */
    private fun tap(page: InfoWebFragment, scheme: String) {
        app.tapLink(page.webView, Regex("$scheme://[^\"']*").find(html(page))!!.value)
    }

    /**
     * Reads the message view of the most recently shown dialog; it throws if no dialog has been
     * shown.
     */
    private fun latestDialogText(): String =
        ShadowDialog.getLatestDialog()!!.findViewById<android.widget.TextView>(android.R.id.message).text.toString()

    @Test
    fun buyLinksReachBillingWhichHasNoProductsWhenUnavailable() {
        val activity = app.start()
        var page = openPage(activity, R.id.drawer_row_subscription, "aboinfo")
        tap(page, "buy")
        // Tapping buy hides the bottom sheet before billing answers.
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, activity.bottomSheetBehavior.state)
        assertEquals("Product not available", latestDialogText())
        // Dismissed so that the weather page's dialog is the one checked next.
        ShadowDialog.getLatestDialog().dismiss()

        page = openPage(activity, R.id.drawer_row_weather, "aboinfoweather")
        tap(page, "wbuy")
        assertEquals("Product not available", latestDialogText())
        // With no weather grant, the weather status text is empty and no other word.
        assertEquals("", activity.weatherSubscriptionStatusText(null))
        assertNotEquals("Aktiv", activity.subscriptionStatusText())
    }

    @Test
    fun purchaseFromPlayGrantsAndPendingOneRevokes() {
        val activity = app.start()
        // one purchase of both: the weather grant comes after the Pro one has been acknowledged
        app.deliver(app.playPurchase("com.ralsaria.swisspromap.yearly_a", "com.ralsaria.swisspromap.weather.y_a"))
        assertEquals("Aktiv", activity.subscriptionStatusText())
        val paid = activity.prefs.getLong("lastPurchasedOK", 0L)
        // lastPurchasedOK stores the time of the grant, so it lies within the last minute.
        assertTrue(System.currentTimeMillis() - paid in 0..60_000)
        assertTrue(activity.prefs.getBoolean("hasOrHadWeatherSubscription", false))
        // The weather calibration is stored as its end time, 13 to 14 days ahead.
        assertTrue(activity.prefs.getLong("weatherCalibration", 0L) - System.currentTimeMillis() in 13 * day..14 * day)
        assertEquals("Aktiv", activity.weatherSubscriptionStatusText(null))
        // the drawer shows both at once
        assertEquals("Aktiv", activity.findViewById<TextView>(R.id.textAbo).text.toString())
        assertEquals("Aktiv", activity.findViewById<TextView>(R.id.textAboWeather).text.toString())

        // a purchase that is still pending revokes what it names
        app.deliver(app.playPurchase("com.ralsaria.swisspromap.yearly_a", state = 4), app.playPurchase("com.ralsaria.swisspromap.weather.y_a", state = 4))
        assertNotEquals("Aktiv", activity.subscriptionStatusText())
        // Revoking removes the key altogether, so a default value can't show up as a past
        // purchase.
        assertFalse(activity.prefs.contains("lastPurchasedOK"))
        assertFalse(WeatherReport.isCalibrationActive(activity.prefs))

        // an unknown product grants nothing
        app.deliver(app.playPurchase("com.ralsaria.swisspromap.monthly"))
        // The Pro status stays revoked after the unknown product.
        assertNotEquals("Aktiv", activity.subscriptionStatusText())
        assertFalse(activity.prefs.contains("lastPurchasedOK"))
    }

    @Test
    fun freshUnpaidInstallKeepsEveryGateClosed() {
        val activity = app.start()
        assertFalse(activity.prefs.contains("lastPurchasedOK"))
        assertFalse(activity.getSettingsVisible())
        assertNotEquals("Aktiv", activity.subscriptionStatusText())
        assertFalse(activity.isWeatherCalibrated())
        assertFalse(WeatherReport.isCalibrationActive(activity.prefs))
        assertEquals("", activity.weatherSubscriptionStatusText(null))
        // only the code's own 14-day trial runs
        assertTrue(activity.isTrialActive())
        // On a fresh install, the pref_trial_start key holds the trial's end, 13 to 14 days ahead.
        val trialEnd = activity.prefs.getLong(activity.getString(R.string.pref_trial_start), 0L)
        assertTrue(trialEnd - System.currentTimeMillis() in 13 * day..14 * day)
        var page = openPage(activity, R.id.drawer_row_subscription, "aboinfo")
        // While the trial runs, the subscription page is the free_en template.
        assertTrue(html(page).startsWith(asset(activity, "html/aboinfo/free_en.html").substringBefore("$")))
        // prices stay blank, the placeholders are filled
        assertFalse(html(page).contains("\$price\$"))
        page = openPage(activity, R.id.drawer_row_weather, "aboinfoweather")
        assertTrue(html(page).startsWith(asset(activity, "html/aboinfoweather/no_en.html").substringBefore("$")))
        assertFalse(html(page).contains("\$wprice\$"))
        // The default here is true, so the assertion passes only if the key is stored as false.
        assertFalse(activity.prefs.getBoolean("ECMWFactivated", true))
    }

    /**
     * The same default preferences as activity.prefs, reachable before the activity exists, so
     * tests can set values before app.start.
     */
    private fun prefs() = android.preference.PreferenceManager.getDefaultSharedPreferences(
        org.robolectric.RuntimeEnvironment.getApplication())

    private fun trialKey() = org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.pref_trial_start)

    @Test
    fun redeemedCodeIsRefusedByTheServerAndExtendsNothing() {
        // the 14-day trial is over: the page offers the voucher
        prefs().edit().putLong(trialKey(), System.currentTimeMillis() - day).commit()
        val activity = app.start()
        val page = openPage(activity, R.id.drawer_row_subscription, "aboinfo")
        assertTrue(html(page).startsWith(asset(activity, "html/aboinfo/no_en.html").substringBefore("$")))
        // The redeem link opens a dialog whose message is entercode and whose view is the code
        // input.
        tap(page, "redeem")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()!!
        assertEquals(activity.getString(R.string.entercode), shadowOf(dialog).message.toString())
        // a quote in the typed code still makes a well-formed request
        shadowOf(dialog).view.let { it as EditText }.setText("ab\"cd-1234-5678")
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // The dialog closes at once; the server's answer later appears in the message bar under
        // the id redeemCode.
        assertFalse(dialog.isShowing)
        assertTrue(app.idleUntil(8000) { activity.mapView.messageBar.hasMessage("redeemCode") })
        assertEquals(activity.getString(R.string.download_failed_auth),
            activity.mapView.messageBar.statusMessageQueue.first { it.id == "redeemCode" }.text)
        // The refusal leaves the trial end in the past, so the trial stays inactive.
        assertTrue(activity.prefs.getLong(trialKey(), 0L) < System.currentTimeMillis())
        assertFalse(activity.isTrialActive())
    }

    @Test
    fun redeemAnswerExtendsOnlyForTheCodeItWasAskedFor() {
        prefs().edit().putLong(trialKey(), System.currentTimeMillis() - day).commit()
        val activity = app.start()
        val before = activity.prefs.getLong(trialKey(), 0L)
        // an answer that echoes the code itself as its result, and one without a result
        for (answer in listOf("{\"result\":\"abcd-1234\",\"duration\":30}", "{}")) {
            // A finished Download built in memory, with the code as its request and answer as the
            // server's response, is handed straight to onDownloadFinished without any network.
            val download = com.ralsaria.mapslibrary.DownloadManager.Download(activity.mapView.mapServer, "abcd-1234",
                activity, requestResponse = answer)
            activity.onDownloadFinished(download)
        }
        // Neither answer moves the trial end: the first only echoes the code as its result, and
        // the second has no result at all.
        assertEquals(before, activity.prefs.getLong(trialKey(), 0L))
        assertFalse(activity.isTrialActive())
    }

    @Test
    fun weatherTrialStartsOnceAndCompanionAppIsMissing() {
        val activity = app.start()
        val page = openPage(activity, R.id.drawer_row_weather, "aboinfoweather")
        // no calibration yet: the companion app is looked for, it isn't installed
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertFalse(activity.prefs.getBoolean("ECMWFactivated", true))
        assertFalse(activity.getTipsEnabled())
        // wstart starts the weather trial: weatherCalibration gets an end 13 to 14 days ahead, and
        // no subscription is recorded.
        tap(page, "wstart")
        val trialEnd = activity.prefs.getLong("weatherCalibration", 0L)
        assertTrue(trialEnd - System.currentTimeMillis() in 13 * day..14 * day)
        assertTrue(WeatherReport.isCalibrationActive(activity.prefs))
        assertFalse(activity.prefs.getBoolean("hasOrHadWeatherSubscription", false))

        // the companion app coming back without success activates nothing
        page.onActivityResult(12, Activity.RESULT_CANCELED, null)
        assertFalse(activity.prefs.getBoolean("ECMWFactivated", true))
        assertEquals(trialEnd, activity.prefs.getLong("weatherCalibration", 0L))
    }

    @Test
    fun expiredWeatherTrialIsNotStartedAgain() {
        val ended = System.currentTimeMillis() - day
        // An end stored one day in the past marks a trial that has already been used.
        prefs().edit().putLong("weatherCalibration", ended).commit()
        val activity = app.start()
        val page = openPage(activity, R.id.drawer_row_weather, "aboinfoweather")
        assertTrue(html(page).startsWith(asset(activity, "html/aboinfoweather/no_en.html").substringBefore("$")))
        tap(page, "wstart")
        // Tapping wstart again leaves the stored end as it was, so the trial does not restart.
        assertEquals(ended, activity.prefs.getLong("weatherCalibration", 0L))
        assertFalse(WeatherReport.isCalibrationActive(activity.prefs))
    }

    @Test
    fun nagShowsUnpaidPageAndCountsOnlyAfterTheTrial() {
        val activity = app.start()
        assertTrue(app.idleUntil(15000) { activity.mapView.mapBufferIsReady() })
        // lastActionTime is a private field, so reflection is used. Setting it to 0 makes the last
        // action look long past, which is what triggers the nag check.
        val lastAction = MainActivity::class.java.getDeclaredField("lastActionTime").apply { isAccessible = true }
        // the trial runs: a minute without action shows nothing and keeps the count at 0
        lastAction.set(activity, 0L)
        // Waits until the check has written numStarts, which shows that it ran.
        app.idleUntil(8000) { activity.prefs.contains("numStarts") }
        assertNotEquals("aboinfo", (activity.currentFragment as? InfoWebFragment)?.directory)
        // During the trial, the check shows no aboinfo page and keeps the count at 0.
        assertEquals(0, activity.prefs.getInt("numStarts", -1))

        // Ends the trial a day ago and resets lastActionTime, so the next check opens the no_en
        // page and counts 1.
        activity.prefs.edit().putLong(trialKey(), System.currentTimeMillis() - day).commit()
        lastAction.set(activity, 0L)
        assertTrue(app.idleUntil { (activity.currentFragment as? InfoWebFragment)?.let { it.directory == "aboinfo" && it.view != null } == true })
        val page = activity.currentFragment as InfoWebFragment
        assertEquals("aboinfo", page.directory)
        assertTrue(html(page).startsWith(asset(activity, "html/aboinfo/no_en.html").substringBefore("$")))
        assertEquals(1, activity.prefs.getInt("numStarts", 0))
        tap(page, "buy")
        // Buying from the nag page also reaches billing, which has no products here.
        assertEquals("Product not available", latestDialogText())
    }
}
