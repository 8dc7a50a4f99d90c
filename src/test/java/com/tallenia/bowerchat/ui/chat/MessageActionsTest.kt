/*
 * Exercises the actions on selected chat messages under Robolectric: reply with its quote, copy,
 * star, edit, delete for me or for both, and forwarding. It also covers text shared in from
 * another app. Each test signs Ann in, brings the peers online, starts XMPP and waits on what the
 * chat, the peers, the database or other screens show. The helpers at the top read the database,
 * tap views and dialog buttons, and drive the forward screen by jid.
 */
package com.tallenia.bowerchat.ui.chat

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.stfalcon.chatkit.messages.MessagesList
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.model.room.Conversation
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.StanzaType
import com.tallenia.bowerchat.testing.AppTestRunner
import com.tallenia.bowerchat.testing.Peer
import com.tallenia.bowerchat.testing.account
import com.tallenia.bowerchat.testing.openChat
import com.tallenia.bowerchat.testing.bubble
import com.tallenia.bowerchat.testing.select
import com.tallenia.bowerchat.testing.send
import com.tallenia.bowerchat.testing.shown
import com.tallenia.bowerchat.testing.signIn
import com.tallenia.bowerchat.testing.isShownAbove
import com.tallenia.bowerchat.testing.startXmpp
import com.tallenia.bowerchat.testing.waitUntil
import com.tallenia.bowerchat.ui.favorite_messages.FavoriteMessagesActivity
import com.tallenia.bowerchat.ui.forward.ForwardActivity
import com.tallenia.bowerchat.ui.forward.ReplyAdapter
import com.tallenia.bowerchat.ui.share.ShareActivity
import com.tallenia.bowerchat.BaseApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(AppTestRunner::class)
class MessageActionsTest {

    /**
     * Reads the message row from the database on the IO dispatcher, blocking until it returns; the
     * result is null once the row is deleted.
     */
    private fun stored(id: String) = runBlocking(Dispatchers.IO) { BaseApplication.application!!.database.messageDao().getMessageSyncNullable(id) }

    private fun ChatActivity.tap(id: Int) = findViewById<View>(id).performClick()

    /**
     * Acts on the most recently shown alert dialog, so it must follow the tap that opened it.
     */
    private fun dialogButton(which: Int) =
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(which).performClick()

    /** Picks [jids] in the forward screen's list and presses its send button. */
    private fun ForwardActivity.sendTo(vararg jids: String) {
        // Waits until every jid is in the filtered list before any position is read.
        waitUntil(what = "chats listed") { jids.all { jid -> adapter.contactListFiltered.any { it.jidOf() == jid } } }
        val list = findViewById<RecyclerView>(R.id.recycler_view)
        for (jid in jids) {
            val position = adapter.contactListFiltered.indexOfFirst { it.jidOf() == jid }
            // A RecyclerView binds only rows near the visible area, so each row is scrolled to and
            // waited for before it is tapped.
            list.scrollToPosition(position)
            waitUntil(what = "row of $jid") { list.findViewHolderForAdapterPosition(position) != null }
            // Each tap marks one more chat; the send button then forwards to all marked chats.
            list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        }
        findViewById<View>(R.id.send).performClick()
    }

    /**
     * Friends are matched by jid and conversations by id; any other row yields null and never
     * matches.
     */
    private fun Any.jidOf() = when (this) {
        is FriendUser -> jid
        is Conversation -> id
        else -> null
    }

    @Test
    fun replyCarriesItsQuoteAndStarAndCopyWorkOnTheSelection() {
        val ann = signIn("Ann")
        val bob = Peer(account("Bob")).online()
        startXmpp()
        val question = bob.sendText(ann.jid, "lunch?")
        val chat = openChat(bob.account.jid)
        waitUntil(what = "question listed") { chat.shown().any { it.id == question.id } }

        chat.select(question.id)
        chat.tap(R.id.reply)
        // The reply bar must show the selected message's text before the answer is sent.
        assertEquals("lunch?", chat.findViewById<TextView>(R.id.replayOriginalMessage).text.toString())
        chat.send("yes")
        waitUntil(what = "B gets the reply") { bob.messages().any { it.content == "yes" } }
        // The peer's copy of the reply carries the question's id as repliedMsgId.
        assertEquals(question.id, bob.messages().first { it.content == "yes" }.repliedMsgId)

        // The quote in A's own bubble names the original, and a tap on it flashes the original
        val answer = chat.shown().first { it.content == "yes" }
        val quote = chat.bubble(answer.id).findViewById<View>(R.id.replied_layout)
        waitUntil(what = "quote filled") { quote.findViewById<TextView>(R.id.theirRepliedMessageBody).text.toString() == "lunch?" }
        val now = SystemClock.uptimeMillis()
        // A down event and then an up event at one point form a tap for the quote's touch
        // handling.
        quote.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        quote.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1f, 1f, 0))
        // A non-null foreground on the question's bubble is what the test takes as the flash.
        waitUntil(what = "original flashed") { chat.bubble(question.id).foreground != null }

        // The question is selected again before each action.
        chat.select(question.id)
        chat.tap(R.id.copy)
        val clipboard = chat.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copy must put the selected text in the first clip item.
        assertEquals("lunch?", clipboard.primaryClip!!.getItemAt(0).text.toString())

        chat.select(question.id)
        chat.tap(R.id.star)
        val starred = Robolectric.buildActivity(FavoriteMessagesActivity::class.java, FavoriteMessagesActivity.getIntent(chat)).setup().get()
        // runCatching treats a failing getItems as not listed yet; a row counts only when it is a
        // LocalMessageUi with the question's id.
        waitUntil(what = "starred listed") { runCatching { starred.getItems() }.getOrNull()?.any { (it.item as? LocalMessageUi)?.id == question.id } == true }
        val list = starred.findViewById<MessagesList>(R.id.messagesList)
        val position = starred.getItems().indexOfFirst { (it.item as? LocalMessageUi)?.id == question.id }
        // The row at that position may not be bound yet, so the test waits for its view holder.
        waitUntil(what = "starred row") { list.findViewHolderForAdapterPosition(position) != null }
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        // Bob's name stands above the starred text, not over it
        assertTrue(row.findViewById<View>(R.id.group_user_name).isShownAbove(row.findViewById(R.id.messageText)))
        row.performClick()
        // Tapping the starred row opens the chat, with focus_message_id and conversation_id set to
        // the question and to Bob's jid.
        val opened = shadowOf(starred).nextStartedActivity
        assertEquals(question.id, opened.getStringExtra("focus_message_id"))
        assertEquals(bob.account.jid, opened.getStringExtra("conversation_id"))
    }

    @Test
    fun editsChangeThePeersCopy() {
        val ann = signIn("Ann")
        val bob = Peer(account("Bob")).online()
        startXmpp()
        val chat = openChat(bob.account.jid)
        chat.send("see you at 5")
        waitUntil(what = "B gets it") { bob.messages().any { it.content == "see you at 5" } }
        val sent = bob.messages().first { it.content == "see you at 5" }

        // Selecting Ann's own message and tapping edit makes the next send replace its text; Bob
        // receives a MESSAGE_UPDATE under the same id.
        chat.select(sent.id)
        chat.tap(R.id.edit)
        chat.send("see you at 6")
        waitUntil(what = "B gets the edit") {
            bob.messages().any { it.id == sent.id && it.stanzaType == StanzaType.MESSAGE_UPDATE && it.content == "see you at 6" }
        }
        assertEquals("see you at 6", chat.shown().first { it.id == sent.id }.content)

        // B's edit of its own message changes A's copy and marks it edited
        val hi = bob.sendText(ann.jid, "hi")
        waitUntil(what = "hi listed") { chat.shown().any { it.id == hi.id } }
        // apply changes the peer's copy in place, and it is sent as an update of the same id.
        bob.sendUpdate(hi.apply { content = "hi there" })
        waitUntil(what = "edited copy") { chat.shown().first { it.id == hi.id }.let { it.content == "hi there" && it.isEdited } }
    }

    @Test
    fun deleteForMeStaysLocalAndUnsendReachesBothSides() {
        val ann = signIn("Ann")
        val bob = Peer(account("Bob")).online()
        startXmpp()
        val chat = openChat(bob.account.jid)
        chat.send("oops")
        chat.send("typo")
        waitUntil(what = "B gets both") { bob.messages().map { it.content }.containsAll(listOf("oops", "typo")) }
        val oops = bob.messages().first { it.content == "oops" }
        val typo = bob.messages().first { it.content == "typo" }

        chat.select(oops.id)
        chat.tap(R.id.delete)
        // The positive button deletes for Ann only: the bubble leaves the list and the stored row
        // is removed.
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        waitUntil(what = "oops gone here") { chat.shown().none { it.id == oops.id } && stored(oops.id) == null }

        chat.select(typo.id)
        chat.tap(R.id.delete)
        // The neutral button unsends: Bob gets an UNDO_MESSAGE with empty content under the same
        // id, and Ann's bubble turns into the unsent kind.
        dialogButton(DialogInterface.BUTTON_NEUTRAL)
        waitUntil(what = "B gets the unsend") { bob.messages().any { it.id == typo.id && it.type == MessageType.UNDO_MESSAGE && it.content == "" } }
        waitUntil(what = "typo unsent here") { chat.shown().first { it.id == typo.id }.type == MessageType.UNDO_MESSAGE }
        // Deleting only for Ann must send Bob no update for oops.
        assertFalse("delete for me told B", bob.messages().any { it.id == oops.id && it.stanzaType == StanzaType.MESSAGE_UPDATE })

        // B unsends its own message: A's copy becomes the unsent bubble
        val hi = bob.sendText(ann.jid, "hi")
        waitUntil(what = "hi listed") { chat.shown().any { it.id == hi.id } }
        // Another's message can be deleted for me only
        chat.select(hi.id)
        chat.tap(R.id.delete)
        // On Bob's message the neutral unsend button is hidden, and the negative button closes the
        // dialog.
        assertEquals(View.GONE, (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).visibility)
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        // Leaves selection mode before Bob's unsend comes in.
        chat.tap(R.id.selection_back)
        bob.sendUpdate(hi.apply { content = ""; type = MessageType.UNDO_MESSAGE })
        waitUntil(what = "hi unsent here") { chat.shown().first { it.id == hi.id }.type == MessageType.UNDO_MESSAGE }
    }

    @Test
    fun forwardingTwoMessagesToTwoChatsSendsBothToBoth() {
        val ann = signIn("Ann")
        val bob = Peer(account("Bob")).online()
        val carl = Peer(account("Carl")).online()
        val dan = Peer(account("Dan")).online()
        startXmpp()
        // Carl and Dan each write first, so Ann has chats with them that the forward list can
        // show.
        for (peer in listOf(carl, dan)) peer.sendText(ann.jid, "hello from ${peer.account.phone}")
        val first = bob.sendText(ann.jid, "first")
        val second = bob.sendText(ann.jid, "second")
        val chat = openChat(bob.account.jid)
        waitUntil(what = "both listed") { chat.shown().map { it.id }.containsAll(listOf(first.id, second.id)) }

        chat.select(first.id)
        chat.select(second.id)
        // Both selected messages go to the forward screen, which is started for a result.
        chat.tap(R.id.forward)
        val request = shadowOf(chat).nextStartedActivityForResult
        val forward = Robolectric.buildActivity(ForwardActivity::class.java, request.intent).setup().get()
        forward.sendTo(carl.account.jid, dan.account.jid)
        for (peer in listOf(carl, dan)) {
            waitUntil(what = "${peer.account.phone} gets both") { peer.messages().map { it.content }.containsAll(listOf("first", "second")) }
        }
        waitUntil(what = "forward closes") { forward.isFinishing }
        // The result lists the chosen jids in the order they were picked and comes with RESULT_OK.
        assertEquals(listOf(carl.account.jid, dan.account.jid), shadowOf(forward).resultIntent.getStringArrayListExtra("sended_users"))
        assertEquals(Activity.RESULT_OK, shadowOf(forward).resultCode)
    }

    @Test
    fun textSharedFromAnotherAppReachesTheChosenChat() {
        val ann = signIn("Ann")
        val carl = Peer(account("Carl")).online()
        startXmpp()
        carl.sendText(ann.jid, "hello")
        val app = RuntimeEnvironment.getApplication()
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this")
        // The manifest offers the share screen to other apps
        assertEquals(ShareActivity::class.java.name, app.packageManager.resolveActivity(share, 0)!!.activityInfo.name)
        val shareActivity = Robolectric.buildActivity(ShareActivity::class.java, share).setup().get()
        // The share screen starts the forward screen for a result; the chosen chat is then
        // confirmed in a dialog.
        val forward = Robolectric.buildActivity(ForwardActivity::class.java, shadowOf(shareActivity).nextStartedActivityForResult.intent).setup().get()
        forward.sendTo(carl.account.jid)
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        // Compared after trim, so whitespace around the shared text does not matter.
        waitUntil(what = "Carl gets the text") { carl.messages().any { it.content.trim() == "look at this" } }
    }
}
