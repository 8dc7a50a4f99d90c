// Stand-in for multicontactpicker's ContactResult (com.wafflecopter.multicontactpicker): one picked contact.
package com.wafflecopter.multicontactpicker

import java.io.Serializable

class ContactResult(val displayName: String?, val phoneNumbers: List<RxContacts.PhoneNumber>) : Serializable
