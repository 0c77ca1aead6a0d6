package com.ralsaria.mapslibrary

import android.graphics.Color

/**
 * Lists the map objects a tap hit, with their names and type icons, in the activity's object
 * list; the one picked goes to the activity's onObjectTouched.
 */
class SelectionDialog(private val activity: MapActivity, private val objects: List<GeoObject?>) {

    interface Listener {
        fun onObjectTouched(touchedObject: Any)
    }

    fun show() {
        // points are listed with their details, as the list's swipe filter reads them
        val shown = objects.filterNotNull().map { if (it is PointObject) it.mapObjects.getPoi(it.id) ?: it else it }
        activity.showObjectList(shown.map { name(it) }, shown, shown.map { icon(it) }, Color.WHITE, shown.map { "" })
    }

    private fun name(geoObject: GeoObject): String {
        return when (geoObject) {
            is PointObjectFull -> geoObject.name.ifEmpty { geoObject.pointType.name }
            is PointObject -> geoObject.pointType.name
            is LineObject -> geoObject.lineType.name
            is AreaObject -> geoObject.areaType.name
            else -> ""
        }
    }

    // the type's icon, or a plain marker where the type has none
    private fun icon(geoObject: GeoObject): Any {
        val icon = when (geoObject) {
            is PointObjectFull -> geoObject.pointType.icon
            is PointObject -> geoObject.pointType.icon
            is LineObject -> geoObject.lineType.icon
            is AreaObject -> geoObject.areaType.icon
            else -> null
        }
        return icon ?: R.drawable.question
    }
}
