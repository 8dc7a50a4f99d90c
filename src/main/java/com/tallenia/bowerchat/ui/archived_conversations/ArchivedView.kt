/*
 * The presenter uses this contract to push a rebuilt list of archived conversations to the screen.
 */
package com.tallenia.bowerchat.ui.archived_conversations

import com.tallenia.bowerchat.base.BaseView
import com.tallenia.bowerchat.model.room.ConversationUi

interface ArchivedView : BaseView {

    fun setConversations(archivedConversations: ArrayList<ConversationUi>)
}
