/*
 * Presenter for the media screen, adding nothing beyond what BasePresenter does with its view.
 */
package com.tallenia.bowerchat.ui.conversation_medias

import com.tallenia.bowerchat.base.BasePresenter

class ConversationMediaDetailPresenter(view: ConversationMediaView) : BasePresenter<ConversationMediaView>(view)
