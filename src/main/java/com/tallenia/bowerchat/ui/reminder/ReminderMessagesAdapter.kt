/*
 * Shows reminded messages as a list, with a day label placed before each run of messages that fall
 * on the same relative day. The constructor flattens the given messages and Header objects into
 * one mixed list, and that list drives the view types, the item count and the binding. The
 * constructor also starts a background lookup of conversation names. That result is merged into
 * the shared name map on the main thread, and then every row is rebound. Clicking a message row
 * passes its message to the supplied callback.
 */
package com.tallenia.bowerchat.ui.reminder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.network.xmpp.getContactName
import com.tallenia.bowerchat.network.xmpp.getMessageContent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * list is read only during construction, so assigning a new list later does not rebuild messages.
 */
class ReminderMessagesAdapter(context: Context, var list: List<LocalMessage>, val onClickAssistantMessage: OnClickAssistantMessage) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Keyed by conversation id and written only on the main thread after the background lookup
     * finishes, so rows bound before then find no entry.
     */
    val nameConversations: HashMap<String, String> = hashMapOf()
    /**
     * Holds Header and LocalMessage entries in display order; getItemViewType and onBindViewHolder
     * both depend on the type of the entry at each position.
     */
    val messages = mutableListOf<Any>()

    init {
        var buffer: String? = null

        // Insert a date header whenever the relative day changes
        list.forEach {
            val relativeTime = getAssistantRelativeTime(context, it.remindedTimeStamp)

            // A header goes before the first message and before every message whose day label
            // differs from the one before it. For example, today, today, yesterday gives Header,
            // m1, m2, Header, m3. Only adjacent messages are grouped, so an unsorted list can
            // repeat a label.
            if (buffer != null && relativeTime != buffer) {
                messages.add(Header(relativeTime))
            }
            else if (buffer == null)
                messages.add(Header(relativeTime))

            messages.add(it)

            buffer = relativeTime
        }

        // Resolve conversation names in the background, then refresh on the main thread
        GlobalScope.launch {
            // Names are collected in a local map so the shared map is never touched off the main
            // thread.
            val resolved = hashMapOf<String, String>()
            list.forEach {
                BowerDatabase.getInstance(context)!!.conversationDao().getConversationSyncNullable(it.conversationId)?.let { conversation ->
                    resolved[it.conversationId] = conversation.name(context)
                } ?: run {
                    // When no stored conversation exists, the part of the id before "@" is looked
                    // up as a contact; "user@host" gives "user".
                    resolved[it.conversationId] = getContactName(context, it.conversationId.split("@")[0])
                }
            }

            GlobalScope.launch(Dispatchers.Main) {
                nameConversations.putAll(resolved)
                notifyDataSetChanged()
            }
        }
    }

    /**
     * 0 marks a header and 1 marks a message, and onCreateViewHolder picks its layout from the
     * same values.
     */
    override fun getItemViewType(position: Int): Int = if (messages[position] is Header) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0)
            HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.reply_group_title, parent, false))
        else
            AssistantMessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.assistant_message_row, parent, false))
    }

    override fun getItemCount(): Int = messages.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is AssistantMessageViewHolder -> holder.bind(messages[position] as LocalMessage, nameConversations, onClickAssistantMessage)
            is HeaderViewHolder -> holder.bind(messages[position] as Header)
        }
    }

    class AssistantMessageViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        val title: TextView = view.findViewById(R.id.row_title)
        val recepients: TextView = view.findViewById(R.id.recepient)
        val time: TextView = view.findViewById(R.id.hour)
        /**
         * Formats the reminder time as 24-hour time in the device's default time zone.
         */
        val format = SimpleDateFormat("HH:mm")

        fun bind(localMessage: LocalMessage, nameConversations: HashMap<String, String>, onClickAssistantMessage: OnClickAssistantMessage) {
            title.text = getMessageContent(title.context, localMessage.type, localMessage.content)
            setUsers(localMessage, nameConversations)
            time.text = format.format(Date(localMessage.remindedTimeStamp))

            view.setOnClickListener { onClickAssistantMessage.onClickMessage(localMessage) }
        }

        fun setUsers(message: LocalMessage, nameConversations: HashMap<String, String>) {
            // Until names resolve, the missing map entry is rendered as the text null; the rebind
            // that follows resolution replaces it.
            recepients.text = "${recepients.context.getString(R.string.recipients).capitalize()}: ${nameConversations[message.conversationId]}"
            // Starting from fully transparent makes the recipients line fade in on every bind,
            // including the rebind after names arrive.
            recepients.alpha = 0f
            recepients.animate().alphaBy(0f).alpha(1f).start()
        }
    }

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var titleText: TextView = view.findViewById(R.id.title)

        fun bind(header: Header) {
            titleText.text = header.date
        }
    }

    interface OnClickAssistantMessage {
        fun onClickMessage(localMessage: LocalMessage)
    }

    class Header(val date: String)
}
