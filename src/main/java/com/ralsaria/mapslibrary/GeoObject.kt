package com.ralsaria.mapslibrary

/**
 * An object on the map that a tap can hit: PointObject, PointObjectFull, LineObject or AreaObject.
 */
interface GeoObject
