/*
 * Holds one entry's data as a Kotlin data class, so equality, hashing and copy cover every
 * constructor field, and only type and icon stay fixed after construction.
 */
package com.ralsaria.mapslibrary

import android.graphics.Bitmap
import android.graphics.PointF

data class CompanionEntry(
    var trackIndex: Int = 0,
    val type: Int,
    var coor: PointF,
    var time: Double = 0.0,
    var text: String = "",
    var textdetail: String = "",
    val icon: Bitmap?,
    var starty: Float = 0f,
    var endy: Float = 0f,
    var dist: Float = 0f,
    var pointObjectID: Int = 0,
    var pointObjectDB: String? = null,
    var pointObjectType: Int = 0,
    var weather: String? = null
    )
