/*
 * Immutable value holder wrapping one Conversation; equality and hashCode follow that
 * conversation.
 */
package com.tallenia.bowerchat.events

import com.tallenia.bowerchat.model.room.Conversation

data class RemovedGroupEvent(val conversation: Conversation)
