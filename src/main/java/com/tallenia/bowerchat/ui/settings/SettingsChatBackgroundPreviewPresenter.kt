/*
 * Presenter for the chat-background preview screen: it saves the chosen background as a string in
 * authManager.chatBackgroundResourceString and builds a fixed set of sample messages for the
 * preview. Both setNewChatBackground overloads and initFakeMessageList launch a GlobalScope
 * coroutine on Dispatchers.IO and return its Job. They report back through the view (showSuccess,
 * setMessaages) from that background thread, so the view side must handle calls made off the main
 * thread. authManager must be injected before any of these methods run.
 */
package com.tallenia.bowerchat.ui.settings

import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BasePresenter
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.StanzaType
import java.util.Calendar
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SettingsChatBackgroundPreviewPresenter(view: SettingsChatBackgroundPreviewView) :
    BasePresenter<SettingsChatBackgroundPreviewView>(view) {

    /**
     * lateinit field filled by injection; reading it before injection throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var authManager: AuthManager

    @Inject
    lateinit var database: BowerDatabase

    /**
     * Maps a drawable id to the stored value, for example background_19 stores "#595959"; any
     * other id, including 0, stores null.
     */
    fun setNewChatBackground(resId: Int) = GlobalScope.launch(Dispatchers.IO) {
        // Plain-colour backgrounds are stored as their hex colour; any other resource clears the value
        val v = when (resId) {
            R.drawable.background_24 -> "#36ACD5"
            R.drawable.background_23 -> "#F3ECC3"
            R.drawable.background_22 -> "#F3C3C3"
            R.drawable.background_21 -> "#C3CDF3"
            R.drawable.background_20 -> "#ECC3F6"
            R.drawable.background_19 -> "#595959"
            R.drawable.background_18 -> "#C2DED1"
            R.drawable.background_17 -> "#DBDBDB"
            else -> null
        }
        // The value is saved before the success message, and both happen inside the same
        // coroutine.
        authManager.chatBackgroundResourceString = v

        // The success text is resolved from the view's context and handed back through
        // showSuccess.
        view.getContext().let {
            view.showSuccess(it.getString(R.string.chat_background_changed))
        }
    }

    /**
     * Stores the path exactly as given, with no check that it is non-empty or points to an
     * existing file.
     */
    fun setNewChatBackground(path: String) = GlobalScope.launch(Dispatchers.IO) {
        authManager.chatBackgroundResourceString = path

        view.getContext().let {
            view.showSuccess(it.getString(R.string.chat_background_changed))
        }
    }

    /**
     * Builds four TEXT messages. The first two have authManager.jid as the second argument and the
     * demo address as the third, stamped now. The last two swap those arguments and are stamped
     * one day earlier, giving the preview messages in both directions on two dates.
     */
    fun initFakeMessageList() = GlobalScope.launch(Dispatchers.IO) {
        val list = arrayListOf<LocalMessage>()

        // calendar.time returns a new Date, so today keeps the current instant after calendar.add
        // moves the calendar back. For example, if now is 10:00 on the 5th, yesterday is 10:00 on
        // the 4th.
        val calendar = Calendar.getInstance()
        val today = calendar.time
        calendar.add(Calendar.DAY_OF_YEAR, -1)
        val yesterday = calendar.time

        // Every message shares "1" as its first argument but has a distinct fourth argument, "1"
        // to "4". Its three timestamp arguments all carry the same epoch milliseconds.
        list.add(LocalMessage(
            "1",
            authManager.jid,
            "Bower@bower-chat-demo",
            "1",
            today.time,
            today.time,
            today.time,
            MessageStatus.SENT,
            MessageType.TEXT,
            "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat",
            StanzaType.NEW_MESSAGE,
            false, false, false, null, false, null, false, null, null, -1L
        ))

        list.add(LocalMessage(
            "1",
            authManager.jid,
            "Bower@bower-chat-demo",
            "2",
            today.time,
            today.time,
            today.time,
            MessageStatus.SENT,
            MessageType.TEXT,
            view.getContext().getString(R.string.preview_sent_message_template),
            StanzaType.NEW_MESSAGE,
            false, false, false, null, false, null, false, null, null, -1L
        ))

        list.add(LocalMessage(
            "1",
            "Bower@bower-chat-demo",
            authManager.jid,
            "3",
            yesterday.time,
            yesterday.time,
            yesterday.time,
            MessageStatus.SENT,
            MessageType.TEXT,
            "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat. Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur. Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum.\n\nCurabitur pretium tincidunt lacus. Nulla gravida orci a odio. Nullam varius, turpis et commodo pharetra, est eros bibendum elit, nec luctus magna felis sollicitudin mauris. Integer in mauris eu nibh euismod gravida. Duis ac tellus et risus vulputate vehicula. Donec lobortis risus a elit. Etiam tempor. Ut ullamcorper, ligula eu tempor congue, eros est euismod turpis, id tincidunt sapien risus a quam.",
            StanzaType.NEW_MESSAGE,
            false, false, false, null, false, null, false, null, null, -1L
        ))

        list.add(LocalMessage(
            "1",
            "Bower@bower-chat-demo",
            authManager.jid,
            "4",
            yesterday.time,
            yesterday.time,
            yesterday.time,
            MessageStatus.SENT,
            MessageType.TEXT,
            view.getContext().getString(R.string.preview_received_message_template),
            StanzaType.NEW_MESSAGE,
            false, false, false, null, false, null, false, null, null, -1L
        ))

        // toMutableList hands the view a new list rather than the local one, and the call runs on
        // the IO thread.
        view.setMessaages(list.toMutableList())
    }
}
