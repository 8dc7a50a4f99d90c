package com.tallenia.bowerchat.testing

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.BaseColumns
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.telephony.PhoneNumberUtils
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The host's contacts provider, holding the device's contacts (one number each) for the app's
 * readers: phones (contact_id, number), contacts (_id, display_name) and phone lookup by number.
 */
class DeviceContacts : ContentProvider() {
    private val rows = ArrayList<Array<Any>>()

    fun add(name: String, number: String) = apply { rows.add(arrayOf(rows.size + 1L, name, number)) }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val lookup = if (uri.pathSegments[0] == "phone_lookup") uri.lastPathSegment else null
        val cursor = MatrixCursor(projection)
        rows.filter { lookup == null || PhoneNumberUtils.compare(it[2] as String, lookup) }.sortedBy { it[1] as String }.forEach { row ->
            cursor.addRow(projection!!.map { if (it == Phone.CONTACT_ID || it == BaseColumns._ID) row[0] else if (it == Phone.NUMBER) row[2] else row[1] })
        }
        return cursor
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /** Installs the provider, with the contacts permission granted as the user did at the start. */
        fun install(app: Application): DeviceContacts {
            shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
            return Robolectric.setupContentProvider(DeviceContacts::class.java, ContactsContract.AUTHORITY)
        }
    }
}
