/*
 * Immutable record of one map area, holding its outline points, the AreaType that styles it,
 * linked map objects and a GeoUtils.Bounds.
 */
package com.ralsaria.mapslibrary

import android.graphics.PointF

data class AreaObject (val id : Int,
                       val areaId : Int,
                       val coors : List<PointF>,
                       val areaType : AreaType,
                       val mapObjects: MapObjectList,
                       val bounds : GeoUtils.Bounds) : GeoObject {

    override fun toString() : String {
        // Labels areaId as lowercase areaid, so log text differs from the generated data-class
        // format.
        return "AreaObject(id=$id, areaid=$areaId, coors=$coors, areaType=$areaType, mapObjects=$mapObjects, bounds=$bounds)"
    }

}
