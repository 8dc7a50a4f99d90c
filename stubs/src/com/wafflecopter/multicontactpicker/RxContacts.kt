// Stand-in for multicontactpicker's RxContacts (com.wafflecopter.multicontactpicker): reads device contacts and their phone numbers through ContactsContract.
package com.wafflecopter.multicontactpicker

import android.content.Context
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import java.io.Serializable

object RxContacts {

    class PhoneNumber(val number: String) : Serializable

    /** All contacts by name, each with its numbers; with onlyWithPhone, those without any are left out. */
    fun fetch(context: Context, onlyWithPhone: Boolean): List<ContactResult> {
        val numbers = HashMap<Long, ArrayList<PhoneNumber>>()
        context.contentResolver.query(Phone.CONTENT_URI, arrayOf(Phone.CONTACT_ID, Phone.NUMBER), null, null, null)?.use {
            while (it.moveToNext()) {
                val number = it.getString(1) ?: continue
                numbers.getOrPut(it.getLong(0)) { ArrayList() }.add(PhoneNumber(number))
            }
        }
        val contacts = ArrayList<ContactResult>()
        context.contentResolver.query(
            Contacts.CONTENT_URI, arrayOf(Contacts._ID, Contacts.DISPLAY_NAME), null, null, Contacts.DISPLAY_NAME
        )?.use {
            while (it.moveToNext()) {
                val phones = numbers[it.getLong(0)] ?: ArrayList()
                if (!onlyWithPhone || phones.isNotEmpty()) contacts.add(ContactResult(it.getString(1), phones))
            }
        }
        return contacts
    }
}
