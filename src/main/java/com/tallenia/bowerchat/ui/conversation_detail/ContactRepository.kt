package com.tallenia.bowerchat.ui.conversation_detail

import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.service.BlockingHelper

/**
 * Stored contacts and whether the signed-in user blocked them.
 */
class ContactRepository private constructor(private val database: BowerDatabase) {

    fun getUser(jid: String): FriendUser? = database.userDao().getUserByJidSyncNullable(jid)

    fun isBlocked(jid: String) = BlockingHelper.checkIDidAlreadyBlock(jid)

    /** Whether the detail screen's tap unblocks [jid]: true while the signed-in user blocks them. */
    fun isUnblocked(jid: String) = isBlocked(jid)

    companion object {
        fun getInstance() = ContactRepository(BowerDatabase.getInstance(BaseApplication.application!!)!!)
    }
}
