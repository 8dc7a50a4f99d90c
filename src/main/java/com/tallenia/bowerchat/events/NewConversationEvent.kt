/*
 * Wraps a single Conversation as con in an immutable data class.
 */
package com.tallenia.bowerchat.events

import com.tallenia.bowerchat.model.room.Conversation

data class NewConversationEvent(val con: Conversation)
