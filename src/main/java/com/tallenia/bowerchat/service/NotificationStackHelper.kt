/*
 * Keeps the pending chat notification lines in memory, grouped by conversation JID, in a map
 * shared through the companion object and copied to Paper storage under one key after each change.
 * The add methods build an HTML line from the sender's contact name and the message content, skip
 * duplicates and persist the map. The undo and read methods remove entries and persist the result,
 * and the undo methods also call ShowNotificationHelper.updateNotication. The title, style, line
 * and id getters first call initPaper, which reloads the map from storage only while it is empty.
 */
package com.tallenia.bowerchat.service

import android.content.Context
import android.text.Html
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.getContactName
import com.tallenia.bowerchat.network.xmpp.getMessageContent
import io.paperdb.Paper

class NotificationStackHelper {

    /**
     * Data class equality compares id, message and groupName, so contains and remove match an
     * entry only when the rebuilt HTML line is identical to the stored one.
     */
    data class NotificationMessage(val id: String, val message: String, var groupName: String = "")

    companion object {
        private val PAPER_KEY = "notification_messages"
        /**
         * The key is the conversation or group JID. Each list keeps its lines in insertion order.
         */
        var messages = hashMapOf<String, ArrayList<NotificationMessage>>()
        /**
         * Nothing in this code assigns it. getReplyId returns it only when exactly one
         * conversation is pending.
         */
        var latestConversationId = ""

        /**
         * Cancels the in-app notification both with and without the tag, then cancels every
         * notification. The stored message map is left as it is.
         */
        fun cancelInappNotification(context: Context) {
            val notificationManager = NotificationManagerCompat.from(context)
            notificationManager.cancel(
                BowerMessagingService.NOTIFICATION_TAG,
                BowerMessagingService.INAPP_NOTIFICATION_ID
            )
            notificationManager.cancel(
                BowerMessagingService.INAPP_NOTIFICATION_ID
            )
            notificationManager.cancelAll()
        }

        /**
         * After the map is cleared, updatePaper writes the empty map, so a later initPaper reloads
         * nothing.
         */
        fun readAll(context: Context) {
            val notificationManager = NotificationManagerCompat.from(context)
            notificationManager.cancel(
                BowerMessagingService.NOTIFICATION_TAG,
                BowerMessagingService.NOTIFICATION_ID
            )
            notificationManager.cancel(
                BowerMessagingService.NOTIFICATION_TAG,
                BowerMessagingService.INAPP_NOTIFICATION_ID
            )
            notificationManager.cancel(
                BowerMessagingService.INAPP_NOTIFICATION_ID
            )
            messages.clear()
            updatePaper()
        }

        /**
         * Cancels the shared stacked notification even when other conversations still have pending
         * lines, then drops only this conversation's list.
         */
        fun readMessagesByChat(convresation_id: String, context: Context) {
            val notificationManager = NotificationManagerCompat.from(context)
            notificationManager.cancel(
                BowerMessagingService.NOTIFICATION_TAG,
                BowerMessagingService.NOTIFICATION_ID
            )
            notificationManager.cancel(
                BowerMessagingService.NOTIFICATION_TAG,
                BowerMessagingService.INAPP_NOTIFICATION_ID
            )
            notificationManager.cancel(
                BowerMessagingService.INAPP_NOTIFICATION_ID
            )
            if (messages.containsKey(convresation_id))
                messages.remove(convresation_id)

            updatePaper()
        }

        private fun getGroupMessage(context: Context, groupJid: String, fromId: String, groupName: String, message: String, type: MessageType) =
            "<b>" + getContactName(
                context,
                fromId.split("@")[0]
            ) + " @$groupName</b>: ${getMessageContent(context, type, message)}"

        fun addGroupMessaage(
            context: Context,
            groupName: String,
            messageId: String,
            fromId: String,
            groupJid: String,
            message: String,
            type: MessageType
        ): Boolean {
            // Loads stored entries first. Otherwise, after the process restarts, the next write
            // would replace storage with this one message.
            initPaper()

            val msg = NotificationMessage(messageId, getGroupMessage(context, groupJid, fromId, groupName, message, type), groupName)
            if (messages.containsKey(groupJid)) {
                // A duplicate returns false and writes nothing.
                if (messages[groupJid]!!.contains(msg))
                    return false
                messages[groupJid]!!.add(
                    msg
                )
                updatePaper()

                return true
            }

            messages[groupJid] = arrayListOf(msg)
            updatePaper()

            return true

        }

        fun undoGroupMessage(
            context: Context,
            messageId: String,
            jid: String,
            groupJid: String,
            groupName: String,
            message: String,
            type: MessageType
        ) {
            if (messages.containsKey(groupJid)) {
                // Rebuilds the line with the same inputs so that equality can find the stored
                // entry.
                val msg = NotificationMessage(messageId, getGroupMessage(context, groupJid, jid, groupName, message, type), groupName)
                if (messages[groupJid]!!.contains(msg)) {
                    messages[groupJid]!!.remove(msg)
                    ShowNotificationHelper.updateNotication(context)
                }
                // Empty lists are removed so that messages.size counts only conversations that
                // still have lines, which getTitle and getReplyId rely on.
                if (messages[groupJid]!!.isEmpty())
                    messages.remove(groupJid)
            }
            updatePaper()
        }

        fun undoMessage(context: Context, messageId: String, jid: String, message: String, type: MessageType) {
            if (messages.containsKey(jid)) {
                val msg = NotificationMessage(messageId, getMessage(context, jid, message, type))
                if (messages[jid]!!.contains(msg)) {
                    messages[jid]!!.remove(msg)
                }
                if (messages[jid]!!.isEmpty())
                    messages.remove(jid)
            }
            // Unlike the group variant, this runs even when no entry was removed.
            ShowNotificationHelper.updateNotication(context)
            updatePaper()
        }

        fun addMessage(context: Context, messageId: String, jid: String, message: String, type: MessageType): Boolean {
            initPaper()
            val msg = NotificationMessage(messageId, getMessage(context, jid, message, type))
            if (messages.containsKey(jid)) {
                if (messages[jid]!!.contains(msg))
                    return false
                messages[jid]!!.add(
                    msg
                )
                updatePaper()

                return true
            }

            messages[jid] = arrayListOf(msg)
            updatePaper()

            return true

        }

        /**
         * For example, jid "user2@host" gives the bold contact name for "user2", a colon and the
         * content text, with no group name.
         */
        private fun getMessage(context: Context, jid: String, message: String, type: MessageType) =
            "<b>" + getContactName(
                context,
                jid.split("@")[0]
            ) + "</b>: ${getMessageContent(context, type, message)}"

        fun getTitle(context: Context): String {
            initPaper()
            // A single key containing "conference" is treated as a group. With 3 lines the result
            // is "Team (3 " plus message_lower plus ")". One direct chat gives "".
            val title = if (messages.size == 1 && messages.keys.first().contains("conference")) {
                if (messages[messages.keys.first()]!!.size > 1)
                    messages[messages.keys.first()]!!.first().groupName + " (" + messages[messages.keys.first()]!!.size + " ${context.getString(
                        R.string.message_lower
                    )})"
                else
                    messages[messages.keys.first()]!!.first().groupName
            } else if (messages.size > 1) {
                val conversationCount = messages.keys.size
                // With two conversations holding 2 and 3 lines, this gives "2 <conversation_lower>
                // <and> 5 <message_lower>".
                val messageCount = messages.values.totalCount()
                "$conversationCount ${context.getString(R.string.conversation_lower)} ${context.getString(R.string.and)} $messageCount ${context.getString(
                    R.string.message_lower
                )}"
            } else ""

            return title
        }

        fun getReplyId(): String {
            initPaper()
            return if (messages.size == 1)
                latestConversationId
            else ""
        }

        /**
         * Returns the ids of the first key in HashMap iteration order, which is not insertion
         * order.
         */
        fun getMarkAsReadIds(): ArrayList<String> {
            initPaper()
            val ids = arrayListOf<String>()
            // keys.first() throws NoSuchElementException when the map is empty, so callers need at
            // least one pending conversation.
            messages[messages.keys.first()]?.forEach {
                ids.add(it.id)
            }
            return ids
        }

        fun getStyle(context: Context): NotificationCompat.InboxStyle {
            val style = NotificationCompat.InboxStyle()
            val messageLines = messageLines()
            // Html.fromHtml renders the bold sender prefix.
            messageLines().forEach {
                style.addLine(Html.fromHtml(it))
            }
            getTitle(context).let {
                if (!TextUtils.isEmpty(it))
                    style.setBigContentTitle(
                        it
                    )
            }

            // The count covers every line across all conversations.
            style.setSummaryText("${messageLines.size} ${context.getString(R.string.message)}")

            return style
        }

        fun hasMessages(): Boolean {
            return messageLines().isNotEmpty()
        }

        fun messageLines(): ArrayList<String> {
            initPaper()

            val messageLines = arrayListOf<String>()
            // Conversations come in HashMap order. The reverse then puts each conversation's most
            // recently added line before its older ones.
            messages.values.forEach {
                it.forEach {
                    messageLines.add(it.message)
                }
            }
            messageLines.reverse()
            return messageLines
        }

        fun updatePaper() {
            // A failed write is ignored, so the in-memory map can differ from storage until the
            // next successful write.
            try {
                Paper.book().write(
                    PAPER_KEY,
                    messages
                )
            } catch (e: Exception) {
            }
        }

        // Loads the stored messages only while the in-memory map is empty
        fun initPaper() {
            // The default value means read does not return null here, so the !! holds.
            if (messages.isEmpty())
                messages = Paper.book().read(
                    PAPER_KEY,
                    hashMapOf<String, ArrayList<NotificationMessage>>()
                )!!
        }
    }
}

/**
 * Adds up the list sizes, for example lists of 2 and 3 give 5. An empty collection gives 0.
 */
internal fun Collection<ArrayList<NotificationStackHelper.NotificationMessage>>.totalCount(): Int {
    var sum = 0
    for (list in this) {
        sum += list.size
    }
    return sum
}
