/*
 * Carries a LocalMessage in a var, so a holder can replace it after construction.
 */
package com.tallenia.bowerchat.events

import com.tallenia.bowerchat.model.room.LocalMessage

data class ImageUploadedEvent(var message: LocalMessage)
