package com.tallenia.bowerchat.ui.chat

import android.content.Context

import com.stfalcon.chatkit.messages.MessagesListAdapter
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.network.xmpp.getContactName

/**
 * Keeps only wrappers whose item is a LocalMessageUi and drops every other item, so the result can
 * be shorter than the input.
 */
fun List<MessagesListAdapter<LocalMessageUi>.Wrapper<Any>>.toLocalMessageUiList() = filter { it.item is LocalMessageUi }
        .map { it.item as LocalMessageUi }
        .toMutableList()

/**
 * Takes the part before the first "@" ("123@host" gives "123"). A string without "@" is returned
 * whole, trimmed.
 */
private fun String.toPhoneNumber() = this.split("@")[0].trim()

private fun ArrayList<LocalMessageUi>.toLocalMessageList(): ArrayList<LocalMessage> {
    return ArrayList<LocalMessage>().apply {
        this@toLocalMessageList.forEach {
            add(it.localMessage)
        }
    }
}

private fun ArrayList<LocalMessageUi>.toIdArrayList(): ArrayList<String> {
    return ArrayList<String>().apply {
        this@toIdArrayList.forEach {
            add(it.localMessage.id)
        }
    }
}

fun ArrayList<FriendUser>.toContactNamesString(context: Context): String {
    var stringConversations = ""
    for (friend in this) {
        stringConversations += friend.phoneNumber.getContactName(context) + ","
    }
    // Each name is followed by a comma. Past 30 characters the text is cut at 30, which may leave
    // a trailing comma, and " ..." is added. Otherwise only the last comma is removed.
    return if (stringConversations.length > 30) {
        stringConversations.substring(0, 30) + " ..."
    } else {
        // The list must not be empty: with no names the string is "" and substring(0, -1) throws.
        stringConversations.substring(0, stringConversations.length - 1)
    }
}

fun ArrayList<String>.toContactNamesFromJidString(database: BowerDatabase, context: Context): String {
    var stringConversations = ""
    for (jid in this) {
        // Channel and conference jids use the stored conversation's name. All other jids look up
        // their local part as a contact.
        if (jid.endsWith("channel") || jid.contains("@conference")) {
            stringConversations += database.conversationDao().getConversationSync(jid).name(context) + ","
        } else {
            stringConversations += jid.split("@")[0].getContactName(context) + ","
        }
    }
    return if (stringConversations.length > 30) {
        stringConversations.substring(0, 30) + " ..."
    } else {
        stringConversations.substring(0, stringConversations.length - 1)
    }
}
