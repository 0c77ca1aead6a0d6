package com.ralsaria.mapslibrary

import android.graphics.PointF
import java.io.Serializable

// PointObjectFull

data class PointObjectFull(
    val id : Int = 0,
    val coor : PointF,
    val pointType : PointType,
    val name : String = "",
    val description : String = "",
    val url : String = "",
    val fotoUrl : String = "",
    val parm1 : String = "",
    val parm2 : String = "",
    val parm3 : String = "",
    val parm4 : String = "",
    val parm5 : String = "",
    val parm6 : String = "",
    val parm7 : String = "",
    val parm8 : String = "",
    val parm9 : String = "",
    val parm10 : String = "",
    val mapObjects: MapObjectList) : Serializable, GeoObject
