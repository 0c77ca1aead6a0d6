// Stand-in for Google Play services' fused location API (com.google.android.gms.location, play-services-location),
// with the members GooglePlayLocationController and LocationUpdatesService call. Play services does not exist here:
// it hands on to android.location.LocationManager, whose providers a device (or Robolectric's shadow) feeds.
package com.google.android.gms.location

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)

    fun getSettingsClient(activity: Activity) = SettingsClient(activity)
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest private constructor(private var priority: Int, private var intervalMillis: Long) {
    private var minDistanceMeters = 0f

    // high accuracy needs GPS; anything less takes the network's positions
    internal val provider get() = if (priority == Priority.PRIORITY_HIGH_ACCURACY) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER

    fun setPriority(priority: Int) = apply { this.priority = priority }
    fun setInterval(millis: Long) = apply { intervalMillis = millis }
    // LocationManager has no fastest rate: updates come at the interval
    fun setFastestInterval(millis: Long) = this
    fun setSmallestDisplacement(meters: Float) = apply { minDistanceMeters = meters }

    internal fun requestUpdates(manager: LocationManager, listener: LocationListener, looper: Looper) =
        manager.requestLocationUpdates(provider, intervalMillis, minDistanceMeters, listener, looper)

    class Builder(priority: Int, intervalMillis: Long) {
        private val request = LocationRequest(priority, intervalMillis)

        // Both setters ignore their argument in this stub, while the library's builder stores them
        // as options of the request.
        fun setWaitForAccurateLocation(wait: Boolean) = this
        fun setMinUpdateIntervalMillis(millis: Long) = this
        fun setMinUpdateDistanceMeters(meters: Float) = apply { request.setSmallestDisplacement(meters) }
        fun build() = request
    }

    companion object {
        // balanced power accuracy, once an hour
        fun create() = LocationRequest(102, 3600000L)
    }
}

/**
 * This stub holds a single location, while the library's LocationResult carries a list of
 * locations and lastLocation is the newest of them.
 */
class LocationResult internal constructor(val lastLocation: Location?)

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}

class FusedLocationProviderClient internal constructor(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    /**
     * This stub gives only the GPS provider's last known fix, already resolved, while the
     * library's fused client draws on all of its sources.
     */
    val lastLocation: Task<Location>
        get() = Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER))

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void?> {
        removeLocationUpdates(callback)
        val listener = LocationListener { callback.onLocationResult(LocationResult(it)) }
        request.requestUpdates(manager, listener, looper)
        listeners[callback] = listener
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}

class LocationSettingsRequest private constructor(internal val requests: List<LocationRequest>) {
    class Builder {
        private val requests = mutableListOf<LocationRequest>()

        fun addLocationRequest(request: LocationRequest) = apply { requests.add(request) }
        fun build() = LocationSettingsRequest(requests.toList())
    }
}

class SettingsClient internal constructor(private val activity: Activity) {
    /** Succeeds when the providers of all requests are on; else its resolution opens the location settings. */
    fun checkLocationSettings(request: LocationSettingsRequest): Task<Void?> {
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (request.requests.all { manager.isProviderEnabled(it.provider) }) return Tasks.forResult(null)
        val settings = PendingIntent.getActivity(activity, 0, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE)
        return Tasks.forException(ResolvableApiException(Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location settings are off", settings)))
    }
}
