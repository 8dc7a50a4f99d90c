// Stand-in for the places picker host screen (com.google.android.gms.location.places.ui): takes the device's last known location, or a latitude and longitude typed in, and an optional address.
package com.google.android.gms.location.places.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

/**
 * Unlike the Play services picker, which shows a map, this screen takes the coordinates as typed
 * text, prefilled from the last known location; a value that does not parse or is out of range
 * marks its field and keeps the screen open.
 */
class PlacePickerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val latitude = numberField("Latitude")
        val longitude = numberField("Longitude")
        val address = EditText(this)
        address.hint = "Address"
        lastKnownLocation()?.let {
            latitude.setText(it.latitude.toString())
            longitude.setText(it.longitude.toString())
        }
        val done = Button(this)
        done.setText(android.R.string.ok)
        done.setOnClickListener {
            val lat = latitude.text.toString().toDoubleOrNull()?.takeIf { it in -90.0..90.0 }
            val lng = longitude.text.toString().toDoubleOrNull()?.takeIf { it in -180.0..180.0 }
            if (lat == null) latitude.error = "-90 to 90"
            if (lng == null) longitude.error = "-180 to 180"
            if (lat != null && lng != null) {
                // With no address typed, the coordinates stand in for it.
                val text = address.text.toString().ifBlank { "$lat, $lng" }
                setResult(RESULT_OK, Intent().putExtra(EXTRA_LATITUDE, lat).putExtra(EXTRA_LONGITUDE, lng).putExtra(EXTRA_ADDRESS, text))
                finish()
            }
        }
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        listOf(latitude, longitude, address, done).forEach { layout.addView(it) }
        setContentView(layout)
    }

    private fun numberField(hint: String) = EditText(this).apply {
        this.hint = hint
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
    }

    /** The newest fix any provider kept, or null without a fix or the location permission. */
    private fun lastKnownLocation(): Location? {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return try {
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        }
    }

    companion object {
        internal const val EXTRA_LATITUDE = "latitude"
        internal const val EXTRA_LONGITUDE = "longitude"
        internal const val EXTRA_ADDRESS = "address"
    }
}
