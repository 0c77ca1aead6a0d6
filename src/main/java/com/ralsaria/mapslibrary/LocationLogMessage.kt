/*
 * Builds a log line with a location's latitude, longitude and bearing when invoked.
 */
package com.ralsaria.mapslibrary

import android.location.Location

class LocationLogMessage(private val location: Location) : () -> String {
    override fun invoke() = "GOT LOCATION: LAT: ${location.latitude} LON: ${location.longitude} BEARING: ${location.bearing}"
}
