/*
 * Pairs a point with an integer type; as a data class it compares both fields.
 */
package com.ralsaria.mapslibrary

import android.graphics.PointF

data class TypedPointF(
    val type: Int,
    val coor: PointF
)
