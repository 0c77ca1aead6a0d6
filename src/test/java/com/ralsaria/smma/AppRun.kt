package com.ralsaria.smma

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.data.MapsDatabaseHelper
import app.data.TrackDatabase
import app.search.SearchFragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.ralsaria.mapslibrary.AppStorage
import com.ralsaria.mapslibrary.DhmTileCache
import com.ralsaria.mapslibrary.DownloadManager
import com.ralsaria.mapslibrary.SrtmElevation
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
        freshProcessState()
        server = StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        server.applyTo(PreferenceManager.getDefaultSharedPreferences(app))
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
    }

    override fun after() {
        if (controller != null) finish()
        server.stop()
    }

    /** Starts MainActivity from [intent], by default the launcher intent, and lets its start-up run. */
    fun start(intent: Intent = launcherIntent()): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle(500)
        return activity
    }

    /** Ends the activity, as when the user leaves the app for good. */
    fun finish() {
        controller!!.pause().stop().destroy()
        controller = null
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

    /** The user has the start-up news off, so they can't replace a panel under test when they arrive. */
    fun newsOff() {
        val app = RuntimeEnvironment.getApplication()
        val key = app.getString(R.string.pref_news)
        app.getSharedPreferences(key, 0).edit().putBoolean(key, false).putBoolean(app.getString(R.string.pref_news_undetermined), false).commit()
    }

    /** A user who has used the app before, with news off: a fresh track database of this test's application, no first start's demo track. */
    fun returningUser() {
        val context = RuntimeEnvironment.getApplication()
        // TrackDatabase is an object: a database of an earlier test's application must not be reused
        TrackDatabase.db = MapsDatabaseHelper(context).writableDatabase
        newsOff()
        context.getSharedPreferences(context.packageName + "_preferences", 0).edit().putInt("appStarts", 1).commit()
    }

    /** The user taps the action bar's search button, which opens the app's search. */
    fun openSearch(activity: MainActivity): SearchFragment {
        val entry = activity.actionButtons.first { it.name == "search" }
        activity.findViewById<View>(entry.id).findViewById<View>(R.id.menu_button).performClick()
        idleUntil { (activity.currentFragment as? SearchFragment)?.view != null }
        return activity.currentFragment as SearchFragment
    }

    /** Lays [list] out on a 1080 x 3000 screen, so that it binds the rows it shows. */
    fun layOut(list: RecyclerView) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 3000)
    }

    /** The user swipes [row] of [list] in [direction], as the list's ItemTouchHelper reports it. */
    fun swipe(list: RecyclerView, row: RecyclerView.ViewHolder, direction: Int) {
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.first { it is ItemTouchHelper }
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        callback.onSwiped(row, direction)
    }

    /** The user taps [link] in the page that [page] shows. */
    fun tapLink(page: WebView, link: String) {
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(link)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, request)
        idle()
    }

    /** A purchase as Google Play would hand it over, built through the billing library's own class. */
    fun playPurchase(vararg products: String, state: Int = 0) = Purchase(
        """{"orderId":"GPA.test-1","packageName":"com.ralsaria.smma",
           "productIds":[${products.joinToString(",") { "\"$it\"" }}],
           "purchaseTime":${System.currentTimeMillis()},"purchaseState":$state,"purchaseToken":"token-${products[0]}",
           "acknowledged":false}""", "signature")

    /** Hands [purchases] to the listener that the app registered on its billing client. */
    fun deliver(vararg purchases: Purchase) {
        val field = MainActivity::class.java.getDeclaredField("purchaseListener").apply { isAccessible = true }
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        (field.get(activity) as PurchasesUpdatedListener).onPurchasesUpdated(ok, purchases.toMutableList())
        idle(500)
    }

    companion object {
        fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.ralsaria.smma", MainActivity::class.java.name)
    }
}

/** Clears the singletons that would carry an earlier test's downloads, caches, storage root and database over. */
fun freshProcessState() {
    fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }
    for (name in listOf("pending", "running", "mapUrls")) (field(DownloadManager, name).get(DownloadManager) as MutableCollection<*>).clear()
    field(DownloadManager, "activeCount").setInt(DownloadManager, 0)
    field(DownloadManager, "preferences").set(DownloadManager, null)
    field(DownloadManager, "lastMessageTime").setLong(DownloadManager, 0L)
    (field(DhmTileCache, "pendingDownloads").get(DhmTileCache) as MutableList<*>).clear()
    DhmTileCache.clearCache()
    DhmTileCache.loadedListeners.clear()
    (field(SrtmElevation, "pendingDownloads").get(SrtmElevation) as MutableList<*>).clear()
    (field(SrtmElevation, "tileCache").get(SrtmElevation) as android.util.LruCache<*, *>).evictAll()
    (field(SrtmElevation, "tileFiles").get(SrtmElevation) as MutableMap<*, *>).clear()
    (field(SrtmElevation, "altitudeCache").get(SrtmElevation) as MutableMap<*, *>).clear()
    field(AppStorage, "storageRoot").set(AppStorage, null)
    // the track database of an earlier test's application is closed
    field(TrackDatabase, "db").set(TrackDatabase, null)
    // the FileProvider keeps the folders of an earlier test's application
    androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        .set(null, HashMap<String, Any>())
}
