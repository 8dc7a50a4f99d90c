// Stand-in for play-services-places' PlacePicker (com.google.android.gms.location.places.ui), a host service: starts this app's own place screen and reads its result.
package com.google.android.gms.location.places.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.places.Place
import com.google.android.gms.maps.model.LatLng

object PlacePicker {

    class IntentBuilder {
        fun build(activity: Activity) = Intent(activity, PlacePickerActivity::class.java)
    }

    /** The place in a RESULT_OK from the screen built by IntentBuilder. */
    fun getPlace(context: Context, data: Intent?): Place {
        val result = data ?: Intent()
        return Place(
            result.getStringExtra(PlacePickerActivity.EXTRA_ADDRESS),
            LatLng(result.getDoubleExtra(PlacePickerActivity.EXTRA_LATITUDE, 0.0), result.getDoubleExtra(PlacePickerActivity.EXTRA_LONGITUDE, 0.0))
        )
    }
}
