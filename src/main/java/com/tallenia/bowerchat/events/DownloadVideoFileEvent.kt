/*
 * Carries one LocalMessage, read-only, compared by value through data-class equals.
 */
package com.tallenia.bowerchat.events

import com.tallenia.bowerchat.model.room.LocalMessage

data class DownloadVideoFileEvent(val localMessage: LocalMessage)
