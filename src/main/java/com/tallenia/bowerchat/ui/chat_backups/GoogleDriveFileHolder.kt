package com.tallenia.bowerchat.ui.chat_backups

import com.google.api.client.util.DateTime
import com.tallenia.bowerchat.ui.chat.adapter.getDocumentSize

// A backup file found on Drive; the presenters add the media zip's size to the database's
class GoogleDriveFileHolder(val id: String, var size: Long, val modifiedTime: DateTime) {
    val fileSizeString: String get() = getDocumentSize(size)
}
