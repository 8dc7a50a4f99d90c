package com.tallenia.bowerchat.ui.conversation

import com.stfalcon.chatkit.dialogs.DialogsListAdapter
import com.tallenia.bowerchat.model.room.ConversationUi

/**
 * Orders dialogs by their last message date.
 */
private fun DialogsListAdapter<ConversationUi>.sortByLastUpdate() {
    sortByLastMessageDate()
}
