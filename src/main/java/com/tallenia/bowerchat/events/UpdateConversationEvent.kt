/*
 * Wraps one Conversation in property con, with generated equals, hashCode and copy.
 */
package com.tallenia.bowerchat.events

import com.tallenia.bowerchat.model.room.Conversation

data class UpdateConversationEvent(val con: Conversation)
