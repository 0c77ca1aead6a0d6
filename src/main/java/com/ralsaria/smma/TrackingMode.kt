package com.ralsaria.smma

/**
 * How the map follows the device: not at all, or centred on the current location.
 */
enum class TrackingMode {
    OFF,
    LOCATION,
}
