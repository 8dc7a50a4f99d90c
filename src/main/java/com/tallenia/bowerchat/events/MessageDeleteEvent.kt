/*
 * Carries one LocalMessage, read-only, with data-class equals, hashCode and copy.
 */
package com.tallenia.bowerchat.events

import com.tallenia.bowerchat.model.room.LocalMessage

data class MessageDeleteEvent(val localMessage: LocalMessage)
