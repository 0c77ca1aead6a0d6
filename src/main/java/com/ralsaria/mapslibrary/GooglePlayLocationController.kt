/*
 * Keeps one shared controller that binds to LocationUpdatesService and passes its location
 * broadcasts on to registered delegates. getInstanceFor must set the activity first, because the
 * pending intent, the settings client and the broadcast manager all use it. requestLocationUpdates
 * first checks the device location settings once, then adds the caller as an active delegate and
 * starts updates: a local broadcast receiver is registered and the service is asked for fixes.
 * Each received Location goes through dispatchLocation, which drops fixes too close in time to the
 * last one. Removing the last active delegate stops updates, and a request made before the service
 * connects is parked and replayed in onServiceConnected.
 */
package com.ralsaria.mapslibrary

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.ServiceConnection
import android.location.Location
import android.os.Build
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.data.Track
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.SettingsClient
import kotlin.math.abs

/**
 * Location handling through a bound LocationUpdatesService.
 */
class GooglePlayLocationController private constructor() : Cloneable {
    /**
     * Accuracy flag saved together with the parked delegate when a request arrives before the
     * service is connected.
     */
    var pendingHighAccuracy: Boolean = false
        private set
    /**
     * Guards startUpdates and stopUpdates so the receiver is registered at most once.
     */
    private var started: Boolean = false
    /**
     * Last dispatched fix, compared with each new fix to drop near-duplicates.
     */
    private var lastLocation: Location? = null

    // fields of Location Update
    lateinit var activity: Activity
    var trackData: Track? = null
    private var service: LocationUpdatesService? = null
    /**
     * Lets unbindService skip unbinding a connection that is not bound.
     */
    private var bound: Boolean = false
    private var highAccuracy = false
    /**
     * Once true, later requests skip the settings check, and nothing in this class sets it back to
     * false.
     */
    private var settingsChecked = false

    // Delegates
    var delegate: LocationDelegate? = null
    /**
     * The activity receives this code with the result of the settings resolution dialog.
     */
    val requestCode = 38582


    interface LocationDelegate {
        fun onLocationChanged(location: Location?)
    }

    /**
     * A single receiver instance, so that unregistering removes exactly the one that was
     * registered.
     */
    private val receiver = LocationReceiver()

    fun getIsStarted(): Boolean {
        return started
    }

    /**
     * Active delegates keep updates running, and removing the last one stops them.
     */
    private val activeDelegates = ArrayList<LocationDelegate>()
    /**
     * Passive delegates receive every dispatched fix but do not keep updates running.
     */
    private val delegates = ArrayList<LocationDelegate>()

    fun addDelegate(delegate: LocationDelegate) {
        if (!delegates.contains(delegate)) {
            delegates.add(delegate)
        }
    }

    fun removeActiveDelegate(delegate: GooglePlayLocationController.LocationDelegate) {
        activeDelegates.remove(delegate)
        // stopUpdates returns early when not started, so emptying an idle list is harmless.
        if (activeDelegates.size == 0) {
            stopUpdates()
        }
    }

    fun removeDelegate(delegate: GooglePlayLocationController.LocationDelegate) {
        delegates.remove(delegate)
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        // Throwing here keeps the singleton from being copied through clone.
        throw CloneNotSupportedException()
    }

    companion object {
        private lateinit var instance: GooglePlayLocationController

        fun getInstance(): GooglePlayLocationController {
            // Created lazily on the first call, and every later call returns the same object.
            if (!::instance.isInitialized) {
                instance = GooglePlayLocationController()
                this.logDebug(LogNewInstance)
            }
            return instance
        }
        fun getInstanceFor(activity: Activity): GooglePlayLocationController {
            val ctrl = getInstance()
            // Replaces any activity stored by an earlier call.
            ctrl.activity=activity
            return ctrl
        }

        /** Logging */
        private object LogNewInstance : () -> String {
            override fun invoke(): String = "New Instance of GooglePlayLocationController "
        }
    }

    private val connection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(
            name: ComponentName,
            binder: IBinder
        ) {
            // Any binder other than LocationUpdatesService.LocalBinder throws a ClassCastException
            // here.
            service = (binder as LocationUpdatesService.LocalBinder).getService()
            service?.let { service ->
                val activityClass = activity.javaClass
                val intent = Intent(service, activityClass)
                // Reuses an existing instance of the activity instead of stacking a new one when
                // the intent is opened.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

                // From Android 12 (S) a PendingIntent must declare its mutability, so
                // FLAG_IMMUTABLE is added there.
                val pendingIntent =
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                        PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                    } else {
                        PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                    }
                service.pendingIntent = pendingIntent
            }
            bound = true
            // Replays a request parked while the service was null, then clears it so a later
            // reconnect does not repeat it.
            delegate?.let { delegate ->
                requestLocationUpdates(delegate, pendingHighAccuracy)
                this@GooglePlayLocationController.delegate = null
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            service = null
            bound = false
        }
    }

    fun bindService(ctx: Context) {
        // Binding is asynchronous, so the service stays null until onServiceConnected runs, and
        // BIND_AUTO_CREATE creates the service if needed.
        ctx.bindService(
            Intent(ctx, LocationUpdatesService::class.java),
            connection,
            Context.BIND_AUTO_CREATE
        )
    }

    fun unbindService(ctx: Context) {
        if (bound) {
            ctx.unbindService(connection)
            bound = false
        }
    }

    /** Location Changes **/
    fun dispatchLocation(location: Location) {
        this.logDebug(LogLocationChanged)

        if (lastLocation != null) {
            // Location.time is in milliseconds. With a previous fix at 10000, a new fix at 10300
            // (difference 300) is ignored and one at 10600 is dispatched, and abs also drops
            // slightly older fixes.
            if(abs(lastLocation!!.time - location.time) < 500)
            {
                this.logDebug(LogSameTimeIgnored)
                return
            }
        }
        lastLocation = location
        // Passive delegates are notified before active ones.
        for (i in 0 until delegates.size) {
            delegates[i].onLocationChanged(location)
        }
        for (i in 0 until activeDelegates.size) {
            activeDelegates[i].onLocationChanged(location)
        }
    }
    /**
     * Only seeds the reference when nothing is stored yet, and it does not notify any delegate.
     */
    fun setLastLocation(location: Location?) {
        if(lastLocation == null)
            lastLocation = location
    }

    /** Listener */
    private inner class LocationReceiver : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            // Android 13 (TIRAMISU) added the typed getParcelableExtra. A broadcast without this
            // extra yields null and is skipped.
            val location = if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(
                    "com.ralsaria.mapslibrary.locationupdatesforegroundservice.location",
                    android.location.Location::class.java
                )
            } else
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Location>("com.ralsaria.mapslibrary.locationupdatesforegroundservice.location")
            location?.let {
                dispatchLocation(location)
            }
        }
    }

    /** Location Updates */
    private fun startUpdates() {
        // Repeated calls do nothing while updates are running.
        if (started) {
            return
        }
        registerReceiver()
        started = true
    }

    private fun stopUpdates() {
        if (!started) {
            return
        }
        unregisterReceiver()
        started = false
    }
    protected fun registerReceiver() {
        this.logDebug(LogUpdatesStarted)
        // LocalBroadcastManager delivers only in-process broadcasts that carry this action.
        LocalBroadcastManager.getInstance(activity)
            .registerReceiver(
                receiver,
                IntentFilter("com.ralsaria.mapslibrary.locationupdatesforegroundservice.broadcast")
            )
        // If the service is not connected yet, only the receiver is registered and no updates are
        // requested.
        service?.requestLocationUpdates(highAccuracy)
    }
    protected fun unregisterReceiver() {
        // Updates are stopped at the service before the receiver is removed.
        service?.removeLocationUpdates()
        LocalBroadcastManager.getInstance(activity)
            .unregisterReceiver(receiver)
        this.logDebug(LogUpdatesStopped)

    }

    /** Setup */
    fun requestLocationUpdates(delegate: LocationDelegate, highAccuracy: Boolean) {
        if (!settingsChecked) {
            // Parks the request so onServiceConnected can replay it.
            if (service == null) {
                this.delegate = delegate
                this.pendingHighAccuracy = highAccuracy
            }
            // With no service there is no request to check, so the method returns and waits for
            // the replay.
            val locationRequest = service?.createLocationRequest(highAccuracy)
            if (locationRequest != null) {
                val builder = LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest)
                val client: SettingsClient = LocationServices.getSettingsClient(activity)
                val task = client.checkLocationSettings(builder.build())
                // On success the recursive call finds settingsChecked true and goes on to register
                // the delegate.
                task.addOnSuccessListener {
                    settingsChecked = true
                    requestLocationUpdates(delegate, highAccuracy)
                }
                // A resolvable failure opens the system dialog, and any other failure leaves
                // updates unstarted.
                task.addOnFailureListener { exception ->
                    if (exception is ResolvableApiException) {
                        try {
                            (exception as ResolvableApiException).startResolutionForResult(
                                activity,
                                requestCode
                            )
                        } catch (sendEx: IntentSender.SendIntentException) {
                            this.logDebug { "Location settings resolution could not be started: " + sendEx.message }
                        }
                    }
                }
            }
            return
        }
        if (!activeDelegates.contains(delegate)) {
            activeDelegates.add(delegate)
        }
        // If updates are already running, startUpdates returns early, so the new accuracy does not
        // reach the running request.
        this.highAccuracy = highAccuracy
        startUpdates()
    }

    /** Logging */
    private object LogLocationChanged : () -> String {
        override fun invoke(): String = "Location changed!"
    }
    private object LogSameTimeIgnored : () -> String {
        override fun invoke(): String = "Getting Location with same time ... ignoring"
    }
    private object LogUpdatesStarted : () -> String {
        override fun invoke(): String = "Location updates started"
    }
    private object LogUpdatesStopped : () -> String {
        override fun invoke(): String = "Location updates stopped"
    }

}
