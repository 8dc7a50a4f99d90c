// Stand-in for androidcontacts' ContactsGetterBuilder (com.tomash.androidcontacts.contactgetter.main.contactsGetter): reads device contacts and their phone numbers through ContactsContract.
package com.tomash.androidcontacts.contactgetter.main.contactsGetter

import android.content.Context
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.telephony.PhoneNumberUtils
import com.tomash.androidcontacts.contactgetter.entity.ContactData
import com.tomash.androidcontacts.contactgetter.entity.PhoneNumber

class ContactsGetterBuilder(private val context: Context) {

    private var phoneLike: String? = null

    /** No effect: this stand-in always reads what it keeps, the name and the phone numbers. */
    fun allFields() = this

    /** Keeps only contacts with a number that matches this one (PhoneNumberUtils.compare). */
    fun withPhoneLike(phone: String?): ContactsGetterBuilder {
        phoneLike = phone
        return this
    }

    /** Contacts that have at least one phone number, each with all its numbers, by name. */
    fun buildList(): List<ContactData> {
        val contacts = LinkedHashMap<Long, ContactData>()
        context.contentResolver.query(
            Phone.CONTENT_URI, arrayOf(Phone.CONTACT_ID, Phone.NUMBER), null, null, Phone.DISPLAY_NAME
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val number = cursor.getString(1) ?: continue
                contacts.getOrPut(cursor.getLong(0)) { ContactData(mutableListOf()) }.phoneList.add(PhoneNumber(number))
            }
        }
        val like = phoneLike ?: return contacts.values.toList()
        return contacts.values.filter { contact -> contact.phoneList.any { PhoneNumberUtils.compare(it.mainData, like) } }
    }
}
