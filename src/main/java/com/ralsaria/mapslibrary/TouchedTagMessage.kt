/*
 * Builds a touched-marker message from its tag and point x, y; invoking it throws
 * ClassCastException when the marker isn't a MarkerTag.
 */
package com.ralsaria.mapslibrary

internal class TouchedTagMessage(private val marker: Any) : Function0<String> {
  override fun invoke(): String {
    return "Touched tag: "+(marker as MapView.MarkerTag).tag+", "+(marker as MapView.MarkerTag).point.x+", "+(marker as MapView.MarkerTag).point.y
  }
}
