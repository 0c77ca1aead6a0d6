package com.ralsaria.mapslibrary

/**
 * The zoom factor of a running two-finger gesture, as MapView records it.
 */
class MapObjectFilter {
    var scale = 1.0
}

/**
 * The area filter MapView keeps per layer name.
 */
class AreaObjectsFilter
