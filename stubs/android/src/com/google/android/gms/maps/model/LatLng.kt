// Stand-in for Google Maps' LatLng (com.google.android.gms.maps.model), which the Places stand-in returns.
package com.google.android.gms.maps.model

class LatLng(val latitude: Double, val longitude: Double)
