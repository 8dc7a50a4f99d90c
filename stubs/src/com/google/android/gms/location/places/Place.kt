// Stand-in for play-services-places' Place (com.google.android.gms.location.places): the place a picker returned.
package com.google.android.gms.location.places

import com.google.android.gms.maps.model.LatLng

class Place(val address: CharSequence?, val latLng: LatLng)
