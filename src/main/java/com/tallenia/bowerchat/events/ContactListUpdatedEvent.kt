/*
 * Has no state, and since it is not a data class, instances compare by reference.
 */
package com.tallenia.bowerchat.events

class ContactListUpdatedEvent
