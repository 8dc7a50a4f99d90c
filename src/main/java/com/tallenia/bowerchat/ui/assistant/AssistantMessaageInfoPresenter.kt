/*
 * Drives a screen that shows one scheduled assistant message. It loads the message from the local
 * database into the view, sends edits and deletions to the REST service, the XMPP sender and local
 * storage, and picks the window background from a stored setting. Each data method launches a
 * coroutine on the IO dispatcher in GlobalScope and returns its Job, so the work outlives the
 * presenter unless the caller cancels it.
 */
package com.tallenia.bowerchat.ui.assistant

import android.graphics.drawable.Drawable
import android.view.Window

import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BasePresenter
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.network.RestApi
import com.tallenia.bowerchat.network.xmpp.getMessageContent
import com.tallenia.bowerchat.network.xmpp.isNetworkAvailable
import com.tallenia.bowerchat.network.xmpp.XmppSender

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AssistantMessaageInfoPresenter(view: AssistantMessageInfoView) : BasePresenter<AssistantMessageInfoView>(view) {

    /**
     * All four injected fields must be set by injection before any method runs, because reading a
     * lateinit field before it is set throws.
     */
    @Inject
    lateinit var xmppSender: XmppSender

    @Inject
    lateinit var authManager: AuthManager

    @Inject
    lateinit var restApi: RestApi

    @Inject
    lateinit var database: BowerDatabase

    // A value starting with "#" selects a bundled background, anything else is an image file path
    fun setWindowBackground(window: Window) {
        val chatBackgroundResourceString = authManager.chatBackgroundResourceString
        // If no setting is stored, the window falls back to background_1.
        if (chatBackgroundResourceString != null) {
            if (chatBackgroundResourceString.startsWith("#")) {
                // A "#" value that matches none of these keys leaves the window background
                // unchanged.
                when (chatBackgroundResourceString) {
                    "#DBDBDB" -> window.setBackgroundDrawableResource(R.drawable.background_17)
                    "#C2DED1" -> window.setBackgroundDrawableResource(R.drawable.background_18)
                    "#595959" -> window.setBackgroundDrawableResource(R.drawable.background_19)
                    "#ECC3F6" -> window.setBackgroundDrawableResource(R.drawable.background_20)
                    "#C3CDF3" -> window.setBackgroundDrawableResource(R.drawable.background_21)
                    "#F3C3C3" -> window.setBackgroundDrawableResource(R.drawable.background_22)
                    "#F3ECC3" -> window.setBackgroundDrawableResource(R.drawable.background_23)
                    "#36ACD5" -> window.setBackgroundDrawableResource(R.drawable.background_24)
                }
            } else window.setBackgroundDrawable(Drawable.createFromPath(chatBackgroundResourceString))
        } else window.setBackgroundDrawableResource(R.drawable.background_1)
    }

    /**
     * view.setMessage is called on the IO thread, not the main thread, and gets whatever
     * getMessageSync returns.
     */
    fun fetchMessage(messageId: String) = GlobalScope.launch(Dispatchers.IO) {
        val messageSync = database.messageDao().getMessageSync(messageId)
        view.setMessage(messageSync)
    }

    fun updateMessage(message: LocalMessage) = GlobalScope.launch(Dispatchers.IO) {
        // Without a network connection nothing happens, not even the local save. Each execute()
        // call blocks the coroutine, and an exception from it skips the XMPP update and the local
        // insert that follow.
        if (isNetworkAvailable(view.getContext())) {
            restApi.updateScheduledMessage(message.id, "", message.content, message.messageTimeStamp.toString(), authManager.token, "YOUR_API_KEY").execute()
            xmppSender.updateMessage(message, false)
            database.messageDao().insertMessageSync(message)
        }
    }

    fun delete(fetchedMessage: LocalMessage) = GlobalScope.launch(Dispatchers.IO) {
        database.messageDao().deleteMessage(fetchedMessage)
        // The local row is removed first, whether or not there is a network.
        // deleteAssistantMessage starts its own coroutine and is not awaited, so undoMessage can
        // run before the REST delete finishes.
        deleteAssistantMessage(fetchedMessage)
        xmppSender.undoMessage(fetchedMessage)
    }

    fun deleteAssistantMessage(message: LocalMessage) = GlobalScope.launch(Dispatchers.IO) {
        // When offline, the scheduled message on the server is left as it is, and no retry is
        // queued here.
        if (isNetworkAvailable(BaseApplication.application!!))
            restApi.deleteScheduledMessage(message.id, authManager.token, API_KEY).execute()
    }

    fun updateAssistantMessage(message: LocalMessage) = GlobalScope.launch(Dispatchers.IO) {
        if (isNetworkAvailable(BaseApplication.application!!))
            // Unlike updateMessage, this passes the content through getMessageContent with the
            // message type, and no XMPP update or local save follows.
            restApi.updateScheduledMessage(message.id, "", getMessageContent(BaseApplication.application!!, message.type, message.content), message.messageTimeStamp.toString(),
                    authManager.token, API_KEY).execute()
    }
}
