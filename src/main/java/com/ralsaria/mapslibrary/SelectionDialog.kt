package com.ralsaria.mapslibrary

import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * Lists the map objects a tap hit and hands the one picked to the listener.
 */
class SelectionDialog(private val context: Context, private val objects: List<GeoObject?>, private val listener: Listener) {

    interface Listener {
        fun onObjectTouched(touchedObject: Any)
    }

    fun show() {
        val names = objects.map { name(it) }.toTypedArray()
        AlertDialog.Builder(context)
            .setItems(names) { _, which -> objects[which]?.let { listener.onObjectTouched(it) } }
            .show()
    }

    private fun name(geoObject: GeoObject?): String {
        return when (geoObject) {
            is PointObjectFull -> geoObject.name
            is PointObject -> geoObject.pointType.name
            is LineObject -> geoObject.lineType.name
            is AreaObject -> geoObject.areaType.name
            else -> ""
        }
    }
}
