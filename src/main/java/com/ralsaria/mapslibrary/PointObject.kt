package com.ralsaria.mapslibrary

import android.graphics.PointF

// point Object  -----------------------------------------------
data class PointObject (
    val id : Int,
    val coor : PointF,
    val pointType : PointType,
    val tint : Int?,
    val mapObjects: MapObjectList,
    val name: String = "") : GeoObject {

}
