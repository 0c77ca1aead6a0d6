package com.ralsaria.smma

import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import app.billing.BillingSuspend
import billing.QueryParams
import app.search.MapUpdater
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.ralsaria.mapslibrary.DownloadManager
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.logDebug
import com.ralsaria.mapslibrary.logError
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.net.URL
import java.net.URLConnection
import java.nio.charset.Charset

class MainActivity {

	/**
	 * Each log message is a () -> String, so its text is built only when invoked.
	 */
	class QrCodeLog(private val code: String) : () -> String {
		override fun invoke(): String = "GOT QR CODE: $code"
	}
	class IconTouchLog(private val name: String) : () -> String {
		override fun invoke(): String = "Touched icon for $name"
	}
	class ErrorMessageLog(private val json: JSONObject) : () -> String {
		/**
		 * getString throws JSONException at invoke time if "error" is absent.
		 */
		override fun invoke(): String = "The Error is: " + json.getString("error")
	}
	class RedirectLog(private val url: String) : () -> String {
		override fun invoke(): String = "Redirecting: $url"
	}
	class RedirectedUrlLog(private val connection: URLConnection) : () -> String {
		/**
		 * The URL is read when invoked, not when this object is created.
		 */
		override fun invoke(): String = "Redirected URL: ${connection.url}"
	}
	class BillingConnectionFailedLog(private val result: BillingResult) : () -> String {
		override fun invoke(): String = "Cannot connect to billing service. Code ${result.responseCode}: ${result.debugMessage}"
	}
	object NoBillingConnectionLog : () -> String {
		override fun invoke(): String = "No connection to Google Play possible"
	}
	class PurchasedWithin7DaysLog(private val since: Long) : () -> String {
		override fun invoke(): String = "Mark as purchased since we got positive Google Play response during last 7 days ($since days)"
	}
	class Purchased30DayCheckLog(private val since: Long) : () -> String {
		override fun invoke(): String = "Purchased since we got positive Google Play response during last 30 days ($since days)"
	}
	class Purchased30DayLog(private val since: Long) : () -> String {
		override fun invoke(): String = "Purchased since we got positive Google Play response during last 30 days ($since days)"
	}
	object ProductDetailsMissingLog : () -> String {
		override fun invoke(): String = "**** Can not purchase, we don't have the product-details"
	}
	class AcknowledgeResponseLog(private val responseCode: BillingResult) : () -> String {
		override fun invoke(): String = "Acknowledge Response ResponseCode: ${responseCode.responseCode} DebugMessage: ${responseCode.debugMessage} "
	}
	class DownloadFailedLog(private val download: DownloadManager.Download) : () -> String {
		override fun invoke(): String = "Download failed: ${download.requestResponse}"
	}
	class DownloadFinishedLog(private val download: DownloadManager.Download) : () -> String {
		override fun invoke(): String = "Download finished with response: ${download.requestResponse}"
	}

	private lateinit var billingClient: BillingClient

	private suspend fun CoroutineScope.handlePurchase(purchase: Purchase) {
		logDebug(this) { "Handle purchase ${purchase.b()}" }

		resumePurchase(purchase)
	}

	private suspend fun queryPurchases(queryParams: QueryParams.Builder) =
		BillingSuspend.await(billingClient, queryParams.build())

	private suspend fun queryProductDetails(params: QueryParams.Builder) =
		BillingSuspend.await(billingClient, params.build())

	private suspend fun CoroutineScope.verifyPurchasesInBackground() {
		verifyPurchases()
	}

	/**
	 * Tracks are reloaded first, so the emptiness check sees the freshly imported ones. A null
	 * center with no tracks leaves the view unchanged.
	 */
	private fun centerOrFitTracks(center: PointF?) {
		reloadTracks()
		if (center != null) {
			// The map gets a new PointF, not the caller's instance.
			mapView.setCenter(PointF(center.x, center.y))
		} else if (mapView.tracks.isNotEmpty()) {
			GeoUtils.zoomToTrack(mapView.tracks, this)
		}
	}

	private suspend fun CoroutineScope.loadUrlAndCenter(url: String) {
		try {
			// The read blocks until the whole body arrives, so this must not run on the main
			// thread. Decoding is fixed to UTF-8 whatever charset the server reports.
			val content = URL(url).readText(Charset.forName("UTF-8"))
		
			val center = importFileData(url, content)
		
			// Map changes are posted to the main looper, and are made one second after import.
			Handler(Looper.getMainLooper()).postDelayed({
				centerOrFitTracks(center)
			}, 1000)
		} catch (ex: java.net.UnknownHostException) {
			logError(this) { "Could not resolve $url: $ex" }
			showMessage(url)
		} catch (ex: Exception) {
			logError(this) { "Could not load $url: $ex" }
			showMessage(url)
		}
	}

	/**
	 * Only url is fetched and imported. urlFallback is used only as the message shown when the
	 * fetch or import fails.
	 */
	private suspend fun CoroutineScope.loadUrlFallback(url: String, urlFallback: String) {
		try {
			val content = URL(url).readText(Charset.forName("UTF-8"))
			val center = importFileData(url, content)
			
			Handler(Looper.getMainLooper()).postDelayed({
				centerOrFitTracks(center)
			}, 1000)
		} catch (ex: java.net.UnknownHostException) {
			
			logError(this) { "Could not resolve $url: $ex" }
			showMessage(urlFallback)
		} catch (ex: Exception) {
			logError(this) { "Could not load $url: $ex" }
			showMessage(urlFallback)
		}
	}

	private fun releaseResources(mapUpdater: MapUpdater) {
		mapUpdater.startUpdate()
	}
}
