package com.tallenia.bowerchat.testing

import android.os.Looper
import android.view.View
import com.stfalcon.chatkit.messages.MessagesList
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.ui.chat.ChatActivity
import com.tallenia.bowerchat.widget.AudioRecordView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A second user signed up on the servers and online through a Peer. */
fun newPeer(name: String = "Bob"): Peer {
    val phone = Servers.newPhone()
    return Peer(Account(phone, Servers.register(phone, name))).online()
}

/** Opens the app's chat with [jid], as a conversation row or a contact does. */
fun openChat(jid: String): ChatActivity =
    Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.getIntent(RuntimeEnvironment.getApplication(), jid)).setup().get()

/** Types [text] into the chat's own input and presses its send view. */
fun ChatActivity.send(text: String) {
    type(text)
    findViewById<AudioRecordView>(R.id.recordingView).sendView.performClick()
}

/** Types [text] into the chat's input, taking a moment as a person does (the send view ignores taps within a second). */
fun ChatActivity.type(text: String) {
    findViewById<AudioRecordView>(R.id.recordingView).messageView.setText(text)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}

/** The messages the chat's list shows, newest first. */
fun ChatActivity.shown(): List<LocalMessage> = getItems().mapNotNull { (it.item as? LocalMessageUi)?.localMessage }

/** The laid-out row of message [id] in the chat's list. */
fun ChatActivity.row(id: String): View {
    val list = findViewById<MessagesList>(R.id.messagesList)
    val position = getItems().indexOfFirst { (it.item as? LocalMessageUi)?.id == id }
    list.scrollToPosition(position)
    shadowOf(Looper.getMainLooper()).idle()
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}

/** Long-presses message [id], as a user starts or extends a selection. */
fun ChatActivity.select(id: String) {
    row(id).performLongClick()
}
