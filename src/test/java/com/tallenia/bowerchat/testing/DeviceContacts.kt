package com.tallenia.bowerchat.testing

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import org.robolectric.Robolectric

/**
 * The device's address book as its contacts provider answers a PhoneLookup: the name saved for a
 * number. Install it with [deviceContacts].
 */
class DeviceContacts : ContentProvider() {
    val names = HashMap<String, String>()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME)
        val cursor = MatrixCursor(columns)
        names[uri.lastPathSegment]?.let { name -> cursor.addRow(columns.map { if (it == ContactsContract.PhoneLookup.DISPLAY_NAME) name else null }) }
        return cursor
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/** Puts the given number-to-name entries in the device's contacts. */
fun deviceContacts(vararg entries: Pair<String, String>) =
    Robolectric.setupContentProvider(DeviceContacts::class.java, ContactsContract.AUTHORITY).also { it.names.putAll(entries) }
