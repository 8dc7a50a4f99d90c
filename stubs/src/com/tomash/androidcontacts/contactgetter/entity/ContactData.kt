// Stand-in for androidcontacts' ContactData and PhoneNumber entities (com.tomash.androidcontacts.contactgetter.entity): one device contact and its numbers.
package com.tomash.androidcontacts.contactgetter.entity

class ContactData(val phoneList: MutableList<PhoneNumber>)

/** mainData is the number as stored on the device. */
class PhoneNumber(val mainData: String)
