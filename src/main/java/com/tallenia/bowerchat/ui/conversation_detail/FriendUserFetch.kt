package com.tallenia.bowerchat.ui.conversation_detail

import com.tallenia.bowerchat.model.room.FriendUser

import kotlinx.coroutines.CoroutineScope

/**
 * Background part of the contact screen: looks the contact up and shows its block button.
 */
internal class FriendUserFetch(private val outer: FriendUserRunnable, private val user: FriendUser) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        outer.activity.refreshBlock(user.jid)
    }
}
