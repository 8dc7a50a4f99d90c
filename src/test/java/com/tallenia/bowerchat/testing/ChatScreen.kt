package com.tallenia.bowerchat.testing

import androidx.recyclerview.widget.RecyclerView
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.ui.chat.ChatActivity
import com.tallenia.bowerchat.widget.AudioRecordView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock

/** The chat with [jid], opened as the conversation list opens it. */
fun openChat(jid: String): ChatActivity =
    Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.getIntent(RuntimeEnvironment.getApplication(), jid)).setup().get()

/** The messages the chat lists. */
fun ChatActivity.shown(): List<LocalMessage> = getItems().mapNotNull { it.item as? LocalMessageUi }.map { it.localMessage }

/** Long-presses message [id] in the list, which selects it. */
fun ChatActivity.select(id: String) {
    val list = findViewById<RecyclerView>(R.id.messagesList)
    list.measure(0, 0)
    list.layout(0, 0, 480, 4000)
    val position = getItems().indexOfFirst { (it.item as? LocalMessageUi)?.localMessage?.id == id }
    list.findViewHolderForAdapterPosition(position)!!.itemView.performLongClick()
}

/** Lets time pass as a user does between taps, so the app's double-tap guards take the next tap. */
fun pause() = ShadowSystemClock.advanceBy(Duration.ofSeconds(2))

/** Types [text] into the chat's own input, then lets a moment pass as a person does. */
fun ChatActivity.type(text: String) {
    findViewById<AudioRecordView>(R.id.recordingView).messageView.setText(text)
    pause()
}

/** Types [text] and presses the chat's own send view. */
fun ChatActivity.send(text: String) {
    type(text)
    findViewById<AudioRecordView>(R.id.recordingView).sendView.performClick()
}
