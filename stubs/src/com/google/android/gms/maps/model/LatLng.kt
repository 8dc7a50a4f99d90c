// Stand-in for play-services-maps' LatLng (com.google.android.gms.maps.model), not served: a point in degrees.
package com.google.android.gms.maps.model

class LatLng(val latitude: Double, val longitude: Double)
