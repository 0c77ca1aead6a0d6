/*
 * Adds each ground overlay from a KML reader to the map's drawing buffer, attaching the fetched
 * image path when that file exists. It stores each added overlay's center in the shared reference,
 * so the last one wins.
 */
package com.ralsaria.mapslibrary

import android.util.Log
import app.data.TrackFileParser.KmlReader
import app.data.fetchOverlayImage
import kotlin.jvm.internal.Ref

fun loadGroundOverlays
(
  reader: KmlReader,
  instance: MapActivity,
  mapCenter: Ref.ObjectRef<Any?>) {
  try {
    for (groundOverlay in reader.groundOverlays) {
      // A north edge of exactly zero marks an unset overlay, which is skipped.
      if (groundOverlay.north == 0.0f) {
        continue;
      }

      // read ground-overlay image if possible
      val imageFile =
        fetchOverlayImage(
          instance.applicationContext,
          groundOverlay.imageUrl,
          groundOverlay.name);
      if (imageFile.exists()) {
        groundOverlay.imagePath = imageFile.path;
      }
      instance.mapView.mapBuffer!!.drawings.add(groundOverlay)
      mapCenter.element = groundOverlay.center
    }

  } catch (ex: java.lang.Exception) {
    // Any exception ends the loop, and overlays added before it stay in the buffer.
    Log.d("KML", "failed to get Ground-overlay Data");
  }
}
