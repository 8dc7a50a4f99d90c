/*
 * Builds a RecyclerView list of assistant messages grouped under day headers. The constructor
 * sorts the messages by timestamp, newest first when reversed, and inserts a Header object into
 * messages each time the day label from getAssistantRelativeTime changes. getItemViewType,
 * onCreateViewHolder and onBindViewHolder all use the same scheme: 0 means a Header and 1 means a
 * LocalMessage. Conversation names are looked up on a background coroutine and then merged into
 * nameConversations on the main thread, followed by a full refresh, so the recipient lines are
 * bound again once names arrive.
 */
package com.tallenia.bowerchat.ui.assistant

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
import com.tallenia.bowerchat.utils.DateUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AssistantMessagesAdapter(val reversed: Boolean = true,
                               context: Context,
                               var m: List<LocalMessage>, val onClickAssistantMessage: OnClickAssistantMessage) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    /**
     * Keyed by conversationId. It stays empty until the background lookup finishes, and every
     * message row reads it when bound.
     */
    val nameConversations = HashMap<String,String>()
    /**
     * Holds Header and LocalMessage items mixed together. Adapter positions index straight into
     * this list, so its order is the display order.
     */
    val messages = mutableListOf<Any>()

    init {
        var previousRelativeTime: String? = null
        // Sorting ascending first means the reversal gives newest first, while reversed = false
        // keeps oldest first.
        m =  m.sortedBy { it.messageTimeStamp }
        if(reversed) m = m.reversed()

        // Insert a date header whenever the relative day changes
        m.forEach {
            val relativeTime = getAssistantRelativeTime(context, it.messageTimeStamp)
            // A header goes before the first message, when previous is null, and before each
            // message whose day label differs from the one before it. For example, labels Today,
            // Today, Yesterday produce Header(Today), msg, msg, Header(Yesterday), msg.
            if (previousRelativeTime != null && relativeTime != previousRelativeTime){
                messages.add(Header(relativeTime))
            } else if (previousRelativeTime == null) {
                messages.add(Header(relativeTime))
            }
            messages.add(it)
            previousRelativeTime=relativeTime
        }

        GlobalScope.launch {
            val names = HashMap<String,String>()
            m.forEach{
                // The `!!` throws if getInstance returns null. When no conversation is found, the
                // name falls back to a contact lookup on the text before the first "@".
                val conversation =  BowerDatabase.getInstance(context)!!.conversationDao().getConversationSyncNullable(it.conversationId)
                if(conversation!=null){
                    names.set(it.conversationId, conversation.name(context))
                }
                else names.set(it.conversationId, getContactName(context, it.conversationId.split("@")[0]))
            }
            // The map is updated and notifyDataSetChanged is called on the main thread, the same
            // thread where bind reads nameConversations.
            GlobalScope.launch(Dispatchers.Main) {
                nameConversations.putAll(names)
                notifyDataSetChanged()
            }
        }
    }

    class Header(val date: String)

    /**
     * Returns 0 for a Header and 1 for a message. onCreateViewHolder relies on these same two
     * values to choose the layout.
     */
    override fun getItemViewType(position: Int): Int {
        if (messages[position] is Header)
            return 0
        return 1
    }

   override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        if (viewType==0){
            val view = LayoutInflater.from(context).inflate(R.layout.reply_group_title, parent, false)
            return HeaderViewHolder(view)
        }
        val view = LayoutInflater.from(context).inflate(R.layout.assistant_message_row, parent, false)
        return AssistantMessageViewHolder(view)
    }

    override fun getItemCount(): Int {
        return messages.size
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is AssistantMessageViewHolder -> {
                holder.bind(messages[position] as LocalMessage, nameConversations, onClickAssistantMessage)
            }
            is HeaderViewHolder -> {
                holder.bind(messages[position] as Header)
            }
        }
    }

    class HeaderViewHolder(view : View): RecyclerView.ViewHolder(view){
        var titleText : TextView = view.findViewById(R.id.title)
        fun bind (header: Header){
            titleText.text = header.date
        }
    }

    class AssistantMessageViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        val title: TextView = view.findViewById(R.id.row_title)
        val recepients: TextView = view.findViewById(R.id.recepient)
        val time: TextView = view.findViewById(R.id.hour)

        /**
         * Formats as a 24-hour hour and minute, using the default time zone.
         */
        val format = SimpleDateFormat("HH:mm")

        fun bind(localMessage: LocalMessage, nameConversations: HashMap<String, String>, onClickAssistantMessage: OnClickAssistantMessage) {
            // The displayed text comes from getMessageContent, which receives the message type
            // along with its raw content.
            title.text = getMessageContent(title.context, localMessage.type, localMessage.content)

            setUsers(localMessage, nameConversations)

            time.text = format.format(Date(localMessage.messageTimeStamp))

            view.setOnClickListener {
                onClickAssistantMessage.onClickMessage(localMessage)
            }
        }

        fun setUsers(message: LocalMessage, nameConversations: HashMap<String, String>){
            // Builds the text as the capitalized recipients label, then ": ", then the
            // conversation name found in the map.
            var str = recepients.context.getString( R.string.recipients).capitalize()
            str += ": " + nameConversations[message.conversationId]
            recepients.text = str
            // Alpha is reset to 0 and then animated to 1, so every bind fades the line in,
            // including the rebind that follows name loading.
            recepients.alpha = 0f
            recepients.animate().alphaBy(0f).alpha(1f).start()
        }

    }
    interface OnClickAssistantMessage{
        fun onClickMessage(localMessage: LocalMessage)
    }
}

/**
 * Both checks compare year and day of year in the default calendar, with yesterday checked before
 * today. Any other day, past or future, is formatted as the day of month, the full month name and
 * a four-digit year.
 */
fun getAssistantRelativeTime(c: Context, time: Long) : String {

    val yesterday = Calendar.getInstance()
    yesterday.add(Calendar.DAY_OF_YEAR, -1)
    val today = Calendar.getInstance()

    val dateToGive = Calendar.getInstance()
    dateToGive.time = Date(time)

    if(yesterday.get(Calendar.YEAR) == dateToGive.get(Calendar.YEAR) &&
            yesterday.get(Calendar.DAY_OF_YEAR) == dateToGive.get(Calendar.DAY_OF_YEAR)){
        return c.resources.getString(R.string.yesterday)
    }
    if(today.get(Calendar.YEAR) == dateToGive.get(Calendar.YEAR) &&
            today.get(Calendar.DAY_OF_YEAR) == dateToGive.get(Calendar.DAY_OF_YEAR)){
        return c.resources.getString(R.string.today)
    }

    return SimpleDateFormat("dd MMMM yyyy").format(Date(time))
}

/**
 * Passes the default locale and this date's epoch milliseconds to
 * DateUtils.getBriefRelativeTimeSpanString.
 */
private fun Date.getRelativeTime(c: Context): String{
    return DateUtils.getBriefRelativeTimeSpanString(c, Locale.getDefault(), this.time)
}

private fun Long.isSameDay(date:Long): Boolean{

    val date1 = Calendar.getInstance()
    val date2 = Calendar.getInstance()
    date1.timeInMillis = this
    date2.timeInMillis = date

    return date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR) &&
            date1.get(Calendar.MONTH) == date2.get(Calendar.MONTH) &&
            date1.get(Calendar.DAY_OF_WEEK) == date2.get(Calendar.DAY_OF_WEEK)
}
