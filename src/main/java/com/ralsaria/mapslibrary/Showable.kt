package com.ralsaria.mapslibrary

/**
 * A point, line or area type of a map-object layer that the user can show or hide.
 */
abstract class Showable(show: Boolean) {
    abstract fun isShow(): Boolean

    abstract fun setShow(show: Boolean)
}

/**
 * The name LineType uses for Showable.
 */
typealias VisibleObject = Showable
