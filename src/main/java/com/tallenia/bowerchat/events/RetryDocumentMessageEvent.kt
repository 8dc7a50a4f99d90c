/*
 * Same shape as the audio retry class: one LocalMessage, value-based equality.
 */
package com.tallenia.bowerchat.events

import com.tallenia.bowerchat.model.room.LocalMessage

data class RetryDocumentMessageEvent(val message: LocalMessage)
