/*
 * Holds one map line: its id, one or more lists of points, its LineType, route and etappe ids, an
 * optional tint and a MapObjectList. It prints, compares and hashes these by value across all
 * seven properties.
 */
package com.ralsaria.mapslibrary

import android.graphics.PointF

class LineObject (val lineId: Int, val coors: List<List<PointF>>, val lineType: LineType, val routeId: Int, val etappeId: Int, val tint: Int?, val mapObjects: MapObjectList) : GeoObject
{

    override fun toString(): String {
        return "LineObject(id=$lineId, coors=$coors, lineType=$lineType, routeID=$routeId, etappeID=$etappeId, tint=$tint, mapObjects=$mapObjects)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LineObject) return false

        if (lineId != other.lineId) return false
        // The point lists compare element by element, so two lines match only if every sub-list
        // holds equal points in the same order.
        if (coors != other.coors) return false
        if (lineType != other.lineType) return false
        if (routeId != other.routeId) return false
        if (etappeId != other.etappeId) return false
        if (tint != other.tint) return false
        if (mapObjects != other.mapObjects) return false

        return true
    }

    // Mixes the seven hashes with the multiply-by-31 scheme in the same order equals compares
    // them, so equal objects hash alike; a null tint counts as 0.
    override fun hashCode(): Int {
        var result = lineId.hashCode()
        result = 31 * result + coors.hashCode()
        result = 31 * result + lineType.hashCode()
        result = 31 * result + routeId.hashCode()
        result = 31 * result + etappeId.hashCode()
        result = 31 * result + (tint?.hashCode() ?: 0)
        result = 31 * result + mapObjects.hashCode()
        return result
    }

}
