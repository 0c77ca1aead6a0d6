/*
 * Describes one kind of map point: two optional icons, four edge offsets, a scale range and a
 * mutable show flag, all defaulted so PointType() is valid.
 */
package com.ralsaria.mapslibrary

import android.graphics.Bitmap

data class PointType(
    val type : Int = 0,
    val name : String = "",
    var icon : Bitmap? = null,
    var mapIcon: Bitmap? = null,
    val left: Float = 0f,
    val right: Float = 0f,
    val top: Float = 0f,
    val bottom: Float = 0f,
    val minScale: Int = 0,
    val maxScale: Int = 0,
    private var show: Boolean = false,
): Showable(show) {

    override fun isShow() : Boolean {
        return show
    }

    override fun setShow(show : Boolean) {
        // Since show is a constructor property, toggling it changes equals and hashCode, so avoid
        // it while the instance is a hash key.
        this.show = show
    }

    override fun toString(): String {
        // Prints each Bitmap through its own toString, not pixel data, and labels mapIcon as
        // mapicon.
        return "PointType(type=$type, name=$name, icon=$icon, mapicon=$mapIcon, left=$left, right=$right, top=$top, bottom=$bottom, minScale=$minScale, maxScale=$maxScale, show=$show)"
    }
}
