/*
 * Immutable value holder wrapping one LocalMessage, compared by value as a data class.
 */
package com.tallenia.bowerchat.events

import com.tallenia.bowerchat.model.room.LocalMessage

data class RetryAudioMessageEvent(val message: LocalMessage)
