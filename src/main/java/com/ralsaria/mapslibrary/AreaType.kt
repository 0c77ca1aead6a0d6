/*
 * Style and visibility for one kind of area: colours, line width, scale range, optional icon and a
 * mutable show flag.
 */
package com.ralsaria.mapslibrary

import android.graphics.Bitmap

data class AreaType(
    val type : Int,
    val name : String,
    val lineColor : Int,
    val fillColor : Int,
    val lineWidth : Float,
    val minScale: Int,
    val maxScale: Int,
    val icon : Bitmap?,
    private var show: Boolean
): Showable(show) {
    override fun isShow() : Boolean {
        return show
    }

    override fun setShow(show : Boolean) {
        // Because show is a constructor property, this changes equals and hashCode.
        this.show = show
    }
}
