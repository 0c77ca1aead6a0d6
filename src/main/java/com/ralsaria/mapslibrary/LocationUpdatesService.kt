/*
 * Keeps fused location updates running for the app, and keeps it running in the background by
 * showing an ongoing notification. onCreate builds the provider client, one shared callback, a
 * default request and the notification channel, and asks for the last known location. Clients bind
 * through LocalBinder and call requestLocationUpdates or removeLocationUpdates. Both record the
 * choice in LocationPrefs, and the foreground logic reads that preference. Each update goes from
 * the callback to handleNewLocation, which broadcasts it locally while
 * GooglePlayLocationController reports started, and removes updates otherwise. On R and below,
 * foreground promotion happens in onUnbind and ends in onBind/onRebind. On S and above, it goes
 * through updateForegroundState from onStartCommand and onRebind, gated by configurationChanging.
 */
package com.ralsaria.mapslibrary

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
import android.content.res.Configuration
import android.location.Location
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import com.google.android.gms.tasks.Task

/**
 * A bound and started service that is promoted to a foreground service when location updates have
 * been requested and all clients unbind.
 */
class LocationUpdatesService : Service()
{

    /**
     * Used as the notification's content intent, so it must be assigned before createNotification
     * runs, or reading this lateinit property throws.
     */
    lateinit var pendingIntent: PendingIntent

    // Checks whether the bound activity has really gone away (foreground service with notification
    // created) or simply orientation change (no-op).
    private var configurationChanging = false
    private var notificationManager: NotificationManager? = null
    /**
     * Replaced on each createLocationRequest call; requestLocationUpdates passes the current value
     * to the provider.
     */
    private var locationRequest: LocationRequest? = null

    private var fusedLocationClient: FusedLocationProviderClient? = null
    /**
     * One instance serves both registration and removal, so removeLocationUpdates unregisters
     * exactly what requestLocationUpdates registered.
     */
    private var locationCallback: LocationCallback? = null
    private var handler: Handler? = null

    /**
     * Holds the last known location at startup and then each update accepted by handleNewLocation.
     */
    private var currentLocation: Location? = null

    /**
     * The same LocalBinder is returned to every client, so all of them reach this one service
     * instance.
     */
    private val binder: IBinder = LocalBinder()

    override fun onConfigurationChanged(newConfig: Configuration)
    {
        super.onConfigurationChanged(newConfig)
        // Called when the configuration changes.

        configurationChanging = true
    }

    override fun onCreate()
    {
        Log.i(TAG, "On Create")

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Forwards only non-null results, so handleNewLocation always receives a real Location.
        locationCallback = object : LocationCallback()
        {
            override fun onLocationResult(locationResult: LocationResult)
            {
                super.onLocationResult(locationResult)
                if (locationResult.lastLocation != null)
                {
                    val value = locationResult.lastLocation!!
                    handleNewLocation(value)
                }
            }
        }

        // Builds the low-accuracy request (10 s interval, 5 s minimum, 6 m) so locationRequest is
        // non-null before any client asks for updates; the return value is ignored.
        createLocationRequest(false)
        // Asynchronous; the result arrives later in onLastLocation.
        fetchLastLocation()

        // The handler runs on its own thread, and onDestroy clears its pending messages and quits it.
        val handlerThread = HandlerThread(TAG)
        handlerThread.start()

        handler = Handler(handlerThread.looper)
        notificationManager = (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

        // Android O requires a Notification Channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            val name = getString(AppStrings.channel_name)
            // Create the channel for the notification
            val channel = NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT)
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)

            // Set the Notification Channel for the Notification Manager.
            notificationManager!!.createNotificationChannel(channel)
        }
    }

    /**
     * Reached either through startService in requestLocationUpdates or through the notification's
     * stop action.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int
    {
        Log.i(TAG, "Service started")

        // Stop path: removeLocationUpdates clears the preference, calls stopSelf and, on S and
        // above, leaves the foreground state.
        if (intent?.getBooleanExtra(EXTRA_STARTED_FROM_NOTIFICATION, false) == true)
        {
            removeLocationUpdates()
            stopSelf()
        }

        // After the stop path the preference is false, so this call does not promote; after
        // requestLocationUpdates on S and above with a bound client, configurationChanging is
        // false and the preference is true, so it promotes.
        updateForegroundState(true)

        // Tells the system to not try to recreate the service after it has been killed.
        return START_NOT_STICKY
    }

    /**
     * On R and below a bound client means the app is visible, so the foreground notification is
     * removed; on S and above the foreground state is left as it is.
     */
    override fun onBind(intent: Intent): IBinder
    {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R)
        {
            Log.i(TAG, "in onBind()")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
            {
                stopForeground(STOP_FOREGROUND_REMOVE)
            }
            else
            {
                @Suppress("DEPRECATION")
                stopForeground(true)
            }
        }

        // Clears the flag set by onConfigurationChanged or onUnbind, so that a later unbind is
        // treated as a real departure.
        configurationChanging = false

        return binder
    }

    /**
     * Follows an onUnbind that returned true.
     */
    override fun onRebind(intent: Intent)
    {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R)
        {
            Log.i(TAG, "in onRebind()")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
            {
                stopForeground(STOP_FOREGROUND_REMOVE)
            }
            else
            {
                @Suppress("DEPRECATION")
                stopForeground(true)
            }

            super.onRebind(intent)
        }

        configurationChanging = false
        // On S and above this promotes to the foreground while a client is bound, if updates are
        // requested; on R and below it does nothing.
        updateForegroundState(true)
    }

    override fun onUnbind(intent: Intent): Boolean
    {
        Log.i(TAG, "Last client unbound from service")

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R)
        {
            // Called when the last client unbinds from this service. If this method is called due
            // to a configuration change, we do nothing. Otherwise, we make this service a
            // foreground service.

            if (!configurationChanging && LocationPrefs.isRequestingLocationUpdates((this)))
            {
                Log.i(TAG, "Starting foreground service")

                // The foreground-service type argument exists only from Q on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    startForeground(SERVICE_ID, createNotification(), FOREGROUND_SERVICE_TYPE_LOCATION)
                }
                else
                {
                    startForeground(SERVICE_ID, createNotification())
                }
            }
        }

        // Stays true until the next bind or rebind, so an onStartCommand arriving while no client
        // is bound skips promotion in updateForegroundState.
        configurationChanging = true

        // Allows clients to call onRebind().
        return true
    }

    /**
     * Stops the handler thread's looper after dropping queued work.
     */
    override fun onDestroy()
    {
        if (handler != null)
        {
            handler!!.removeCallbacksAndMessages(null)
            handler!!.looper.quit()
        }
    }

    /**
     * Starts or stops the foreground state of the service on Android 12+.
     */
    private fun updateForegroundState(running: Boolean)
    {
        // Below S nothing happens here; onUnbind and onBind handle the foreground state on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            // We're on Android 12+

            if (running)
            {
                // Start.

                if (!configurationChanging && LocationPrefs.isRequestingLocationUpdates((this)))
                {
                    Log.i(TAG, "Starting foreground service for Android 12+")

                    // startForeground can throw on S and above, for example when it is called
                    // while the app is in the background. The failure is only logged, and the
                    // service keeps running unpromoted.
                    try
                    {
                        startForeground(SERVICE_ID, createNotification(), FOREGROUND_SERVICE_TYPE_LOCATION)
                    }
                    catch (e: Exception)
                    {
                        Log.d("Foreground", "failed to start $e")
                    }
                }
            }
            else
            {
                stopForeground(STOP_FOREGROUND_REMOVE)
                Log.i(TAG, "Killing foreground service Android 12+")
            }
        }
    }

    /**
     * Throws SecurityException synchronously when location permission is missing, which is caught
     * and logged.
     */
    private fun fetchLastLocation()
    {
        try
        {
            fusedLocationClient!!.lastLocation.addOnCompleteListener(this::onLastLocation)
        }
        catch (unlikely: SecurityException)
        {
            Log.e(TAG, "Lost location permission.$unlikely")
        }
    }

    private fun onLastLocation(task: Task<Location>)
    {
        // The result is null when the provider has no location yet; that case is logged like a
        // failure.
        if (task.isSuccessful && task.result != null)
        {
            currentLocation = task.result as Location

            // Hands the startup location to the controller singleton, which may have subscribers
            // before any live update arrives.
            GooglePlayLocationController.getInstance().setLastLocation(this.currentLocation)
        }
        else
        {
            Log.w(TAG, "Failed to get location.")
        }
    }

    /**
     * Returns true only if the running-services list contains this class marked as foreground.
     * Integer.MAX_VALUE puts no cap on the list length.
     */
    private fun isServiceRunning(context: Context): Boolean
    {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        for (service in activityManager.getRunningServices(Integer.MAX_VALUE))
        {
            if (LocationUpdatesService::class.java.name == service.service.className)
            {
                if (service.foreground)
                {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Sets the location request parameters.
     */
    fun createLocationRequest(highAccuracy: Boolean): LocationRequest
    {
        // Both branches use high-accuracy priority. With highAccuracy the values are 1000 ms
        // interval, 1000 ms minimum and 1 m, and the provider waits for an accurate fix. Without
        // it they are 10000 ms, 5000 ms and 6 m.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            val updateIntervalMillis = if (highAccuracy)
            {
                1 * 1000
            }
            else
            {
                10 * 1000
            }

            val updateIntervalMinMillis = if (highAccuracy)
            {
                // The toLong makes the expression a Long, which setMinUpdateIntervalMillis
                // expects.
                1 * 1000.toLong()
            }
            else
            {
                5 * 1000.toLong()
            }

            val minUpdateDisplacementMeters = if (highAccuracy)
            {
                1f
            }
            else
            {
                6f
            }

            this.locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, updateIntervalMillis.toLong())
                .setWaitForAccurateLocation(highAccuracy)
                .setMinUpdateIntervalMillis(updateIntervalMinMillis)
                .setMinUpdateDistanceMeters(minUpdateDisplacementMeters)
                .build()
        }
        else
        {
            // Older builder-less API; the same numbers are set through setters.
            this.locationRequest = LocationRequest.create()

            val interval = if (highAccuracy)
            {
                1000L
            }
            else
            {
                10000L
            }

            this.locationRequest!!.setInterval(interval)

            val intervalFastest = if (highAccuracy)
            {
                1000L
            }
            else
            {
                5000L
            }

            this.locationRequest!!.setFastestInterval(intervalFastest)
            this.locationRequest!!.setPriority(Priority.PRIORITY_HIGH_ACCURACY)

            // With highAccuracy no smallest displacement is set, so the request keeps its default.
            if (!highAccuracy)
            {
                this.locationRequest!!.setSmallestDisplacement(6f)
            }
        }

        return this.locationRequest!!
    }

    /**
     * Order: unregister the callback, clear the preference, request a stop, then leave the
     * foreground. stopSelf only ends the service once no client is bound.
     */
    fun removeLocationUpdates()
    {
        Log.i(TAG, "Removing location updates")
        try
        {
            fusedLocationClient!!.removeLocationUpdates(locationCallback!!)

            LocationPrefs.setRequestingLocationUpdates(this, false)

            stopSelf()

            updateForegroundState(false)
        }
        catch (unlikely: SecurityException)
        {
            // Removal failed, so updates may still be active; the preference is restored to true
            // to match.
            LocationPrefs.setRequestingLocationUpdates(this, true)

            Log.e(TAG, "Lost location permission. Could not remove updates. $unlikely")
        }
    }

    /**
     * Must run on a thread with a Looper, since Looper.myLooper()!! throws otherwise. Callbacks
     * are delivered on that looper.
     */
    fun requestLocationUpdates(highAccuracy: Boolean)
    {
        Log.i(TAG, "Requesting location updates with accuracy: " + if (highAccuracy)
        {
            "high"
        }
        else
        {
            "low"
        })

        createLocationRequest(highAccuracy)

        // Set before startService so that onStartCommand's updateForegroundState already sees
        // updates as requested.
        LocationPrefs.setRequestingLocationUpdates(this, true)

        // Starting as well as binding keeps the service alive after the last client unbinds.
        startService(Intent(applicationContext, LocationUpdatesService::class.java))

        try
        {
            fusedLocationClient!!.requestLocationUpdates(locationRequest!!, locationCallback!!, Looper.myLooper()!!)
        }
        catch (unlikely: SecurityException)
        {
            // Registration failed, so the preference is reset to match the absence of updates.
            LocationPrefs.setRequestingLocationUpdates(this, false)

            Log.e(TAG, "Lost location permission. Could not request updates. $unlikely")
        }
    }

    /**
     * class used for the client binder.  Since this service runs in the same process as its
     * clients, we don't need to deal with IPC.
     */
    inner class LocalBinder : Binder()
    {
        /**
         * Hands bound clients the service itself so they can call its public methods directly.
         */
        fun getService(): LocationUpdatesService = this@LocationUpdatesService
    }

    /**
     * Returns the [Notification] used as part of the foreground service.
     */
    private fun createNotification(): Notification
    {
        // The extra on this intent sends onStartCommand down its stop path when the notification
        // action fires.
        val intent = Intent(this, LocationUpdatesService::class.java)

        val text = "Position wird im Hintergrund bestimmt."

        // Extra to help us figure out if we arrived in onStartCommand via the notification or not.
        intent.putExtra(EXTRA_STARTED_FROM_NOTIFICATION, true)

        // Service intent for stopping from the notification, attached as its action.
        val servicePendingIntent = PendingIntent.getService(this, 0, intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                // From S on, a PendingIntent must declare its mutability; UPDATE_CURRENT refreshes
                // the extras of an existing matching intent.
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            }
            else
            {
                PendingIntent.FLAG_UPDATE_CURRENT
            })

        // Ongoing, so the user cannot swipe it away while in the foreground. Tapping the body
        // fires pendingIntent, and the action button fires servicePendingIntent to stop updates.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID).setContentIntent(pendingIntent).addAction(0, getString(R.string.tap_to_stop), servicePendingIntent).setContentText(text).setOngoing(true).setPriority(NotificationCompat.PRIORITY_HIGH).setSmallIcon(DrawableIds.notification_icon).setTicker(text).setWhen(System.currentTimeMillis())

        // Set the Channel ID for Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            builder.setChannelId(CHANNEL_ID) // Channel ID
        }

        return builder.build()
    }

    private fun handleNewLocation(location: Location)
    {
        Log.i(TAG, "New location within LocationUpdateService: $location")

        // Updates are accepted only while the controller reports started; otherwise they are
        // treated as stray and unregistered.
        if (GooglePlayLocationController.getInstance().getIsStarted())
        {
            currentLocation = location

            // Notify anyone listening for broadcasts about the new location
            val intent = Intent(ACTION_BROADCAST)
            intent.putExtra(EXTRA_LOCATION, location)
            // Delivered only inside this process to receivers filtering on ACTION_BROADCAST, with
            // the location under EXTRA_LOCATION.
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
        }
        else
        {
            Log.i(TAG, "Something is wrong ... not running, still getting updates ... try to remove again")

            // Also clears the preference and ends the foreground state, so stray updates stop at
            // their source.
            removeLocationUpdates()
            return
        }

        isServiceRunning(this)
    }

    companion object
    {
        private val TAG = LocationUpdatesService::class.java.simpleName

        /**
         * The name of the channel for notifications.
         */
        private const val CHANNEL_ID: String = "ralsaria_channel"

        // Internal so that receivers in this module can register for the location broadcast.
        internal const val ACTION_BROADCAST = (
                "com.ralsaria.mapslibrary" + ".locationupdatesforegroundservice.broadcast"
                )

        internal const val EXTRA_LOCATION = (
                "com.ralsaria.mapslibrary" + ".locationupdatesforegroundservice.location"
                )
        private const val EXTRA_STARTED_FROM_NOTIFICATION = (
                "com.ralsaria.mapslibrary" + ".locationupdatesforegroundservice.started_from_notification"
                )

        /**
         * The identifier for the notification displayed for the foreground service.
         */
        private const val SERVICE_ID = 0x16794F
    }
}
