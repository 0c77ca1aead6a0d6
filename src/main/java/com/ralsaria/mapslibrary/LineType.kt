/*
 * Holds a line kind's type, name, color, optional icon, width, minimum and maximum scale,
 * decoration and a mutable visibility flag, and prints, compares and hashes all of them by value.
 */
package com.ralsaria.mapslibrary

import android.graphics.Bitmap

class LineType(var type: Int = 0, var name: String = "", var color: Int = 0, var icon: Bitmap? = null, var width: Float = 0f, var minScale: Int = 0, var maxScale: Int = 0, var decoration: Int = 0, show: Boolean = false) : VisibleObject(show)
{
    /**
     * Backs isShow and setShow. It starts from the constructor's show, which is also passed to
     * VisibleObject.
     */
    private var visible = show

    override fun isShow(): Boolean {
         return  visible
    }

    override fun setShow(bool: Boolean) {
        visible = bool
    }


    override fun toString(): String {
        return "LineType(type=$type, name=$name, color=$color, icon=$icon, width=$width, minScale=$minScale, maxScale=$maxScale, decoration=$decoration, show=$visible)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LineType) return false

        if (type != other.type) return false
        if (name != other.name) return false
        if (color != other.color) return false
        if (icon != other.icon) return false
        // compareTo treats two NaN widths as equal and 0f as different from -0f, which matches the
        // Float.hashCode used below.
        if (width.compareTo(other.width) != 0) return false
        if (minScale != other.minScale) return false
        if (maxScale != other.maxScale) return false
        if (decoration != other.decoration) return false
        if (visible != other.visible) return false

        return true
    }

    /**
     * Hashes the same nine values that equals compares, so calling setShow changes both the hash
     * and equality.
     */
    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + color.hashCode()
        result = 31 * result + (icon?.hashCode() ?: 0)
        result = 31 * result + width.hashCode()
        result = 31 * result + minScale.hashCode()
        result = 31 * result + maxScale.hashCode()
        result = 31 * result + decoration.hashCode()
        result = 31 * result + (if (visible) 1 else 0)
        return result
    }
}
