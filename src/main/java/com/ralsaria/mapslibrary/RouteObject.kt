/*
 * Groups a route object's id, type, position, line type, texts, optional icon, URLs, three parm
 * strings and its map objects, and every field is mutable.
 */
package com.ralsaria.mapslibrary

import android.graphics.Bitmap
import android.graphics.PointF

data class RouteObject(
    var id: Int,
    var type: Int,
    var coor: PointF,
    var lineType: LineType,
    var name: String,
    var description: String,
    var icon: Bitmap?,
    var url: String,
    var fotoUrl: String,
    var parm1: String,
    var parm2: String,
    var parm3: String,
    var mapObjects: MapObjectList)
