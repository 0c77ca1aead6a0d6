/*
 * Node carrying a position, a type code, a map-object list, a link to the previous node, two
 * distances, a visited flag and an altitude. equals and hashCode use every field, including the
 * mutable ones. Changing distance or visited after inserting a node into a hash set or map can
 * therefore lose it there.
 */
package com.ralsaria.mapslibrary

import android.graphics.PointF

class PathNode(
    var coor: PointF,

    var ltype: Int,

    var mo: MapObjectList,

    var previous: PathNode? = null,

    var distance: Float = 9999999f,

    var goalDistance: Float = 0f,

    var visited: Boolean = false,

    var altitude: Float = -1000f
) {

    /**
     * Floats are compared with compareTo, so NaN equals NaN but 0.0 differs from -0.0; comparing
     * previous recurses down the whole chain.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PathNode) return false

        if (coor != other.coor) return false
        if (ltype != other.ltype) return false
        if (mo != other.mo) return false
        if (previous != other.previous) return false
        if (distance.compareTo(other.distance) != 0) return false
        if (goalDistance.compareTo(other.goalDistance) != 0) return false
        if (visited != other.visited) return false
        if (altitude.compareTo(other.altitude) != 0) return false

        return true
    }

    override fun hashCode(): Int {
        var result = coor.hashCode()
        result = 31 * result + ltype.hashCode()
        result = 31 * result + mo.hashCode()
        // The hash also recurses through the previous chain, so its cost grows with the path
        // length.
        result = 31 * result + (previous?.hashCode() ?: 0)
        result = 31 * result + distance.hashCode()
        result = 31 * result + goalDistance.hashCode()
        result = 31 * result + (if (visited) 1 else 0)
        result = 31 * result + altitude.hashCode()
        return result
    }

    /**
     * Printing also recurses through every previous node.
     */
    override fun toString(): String {
        return "WNode(coor=$coor, ltype=$ltype, mo=$mo, pre=$previous, dist=$distance, goaldist=$goalDistance, visited=$visited, alt=$altitude)"
    }

}
