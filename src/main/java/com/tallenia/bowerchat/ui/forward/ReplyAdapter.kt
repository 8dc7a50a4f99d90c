/*
 * Builds a sectioned, searchable, multi-select list of chat targets for a RecyclerView. On
 * creation, a background coroutine reads conversations and contacts from the database. It arranges
 * them under three Title headers: the first three conversations, then the rest of the
 * conversations, then contacts not already shown. It then hands that list to the main thread as
 * the displayed list. Rendering reads only contactListFiltered, and the Filter rebuilds it from
 * the full list. Row clicks add items to or remove them from selectedlist, up to MAX_SELECT items,
 * and each change is reported through the OnSelectedListChanged callback.
 */
package com.tallenia.bowerchat.ui.forward

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.model.room.Conversation
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.network.xmpp.ConversationType
import com.tallenia.bowerchat.network.xmpp.getContactName
import com.tallenia.bowerchat.ui.chat.toContactNamesFromJidString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The RecyclerView passed in supplies the Context for database and name lookups and runs the
 * main-thread post that publishes the loaded list.
 */
class ReplyAdapter(
    val view: RecyclerView,
    val database: BowerDatabase,
    resources: Resources,
    val callback: OnSelectedListChanged
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * View type codes: Conversation and FriendUser rows both use the conversation row layout,
     * while Titles and anything else use the title layout.
     */
    private var CONVERSATION = 0
    private val TITLE = 1
    /**
     * A click that would push the selection past this cap calls showMaxSelectedError instead. With
     * 10 items already selected, an 11th click is refused.
     */
    val MAX_SELECT = 10

    /**
     * Full sectioned list of Titles, Conversations and FriendUsers that filtering always searches.
     * contactListFiltered is what is displayed, and it stays empty, so the item count is 0, until
     * loading finishes.
     */
    var list = java.util.ArrayList<Any>()
    var contactListFiltered = arrayListOf<Any>()
    /**
     * Holds Conversation or FriendUser items, shared by both bind overloads. contains and remove
     * compare by equals.
     */
    var selectedlist =  arrayListOf<Any>()

    init {

        // The DAO calls used here are synchronous, so the whole build runs on the IO dispatcher.
        GlobalScope.launch (Dispatchers.IO) {

            val conversations = database.conversationDao().getConversationsSync(AuthManager.getJid(view.context)).toMutableList()

            // jids and conversation ids already added, so no entry shows twice
            val id_list = java.util.ArrayList<String>()

            // The count is min(size, 3), and subList excludes its end. So 5 conversations give
            // the first 3, 2 give 2, and a single conversation gives 1.
            val privateConversationCount = if(conversations.isNotEmpty()){
                if(conversations.size>3){
                    3
                }else{
                    conversations.size
                }

            }else 0

            // subList is a view over conversations, so last_contacted holds the same objects that
            // removeAll later matches against.
            val last_contacted = if(privateConversationCount>0) conversations.subList(0, privateConversationCount) else arrayListOf()

            var text= resources.getString(R.string.last_contacted)

            list.add(Title(text))

            // A USER conversation is shown as the FriendUser for its first jid, deduplicated by
            // jid. Other conversation types are deduplicated by conversation id.
            for (conversation in last_contacted){
                if(conversation.conversationType== ConversationType.USER){
                    val jid= conversation.users_jid[0]
                    // If no user row exists for the jid, an empty user built from that jid stands
                    // in, so the row still appears.
                    val user = database.userDao().getUserByJidSyncNullable(jid) ?: FriendUser.createEmptyUser(jid)
                    if(!id_list.contains(user.jid)){
                        id_list.add(user.jid)
                        list.add(user)

                    }
                }else{
                    if(!id_list.contains(conversation.id)){
                        id_list.add(conversation.id)
                        list.add(conversation)

                    }
                }

            }

            val remaining_conversation = conversations.toMutableList()
            // removeAll drops every entry equal to one in last_contacted, leaving only the
            // conversations after the first three.
            remaining_conversation.removeAll(last_contacted.toMutableList())

            text= resources.getString(R.string.conversations)

            list.add(Title(text))

            for (conversation in remaining_conversation){
                if(conversation.conversationType== ConversationType.USER){
                    val jid= conversation.users_jid[0]
                    val user = database.userDao().getUserByJidSyncNullable(jid) ?: FriendUser.createEmptyUser(jid)
                    if(!id_list.contains(user.jid)){
                        id_list.add(user.jid)
                        list.add(user)

                    }
                }else{
                    if(!id_list.contains(conversation.id)){
                        id_list.add(conversation.id)
                        list.add(conversation)

                    }
                }

            }

            // Contacts whose jid already appeared through a private conversation are skipped, so
            // each user is listed in at most one section.
            val contacts =  database.userDao().getUsersSync(AuthManager.getJid(view.context))


            text= resources.getString(R.string.other_contacts)

            list.add(Title(text))

            for (contact in contacts) {
                if(!id_list.contains(contact.jid)){
                    id_list.add(contact.jid)
                    list.add(contact)

                }
            }

            // Both fields now refer to the same list. An empty filter query later restores the
            // full list with its section titles.
            // The list is built on an IO thread, but adapter notifications must run on the main
            // thread.
            view.post {
                contactListFiltered = list
                notifyDataSetChanged()
            }

        }

    }

    data class Title(val title: String)

    override fun getItemViewType(position: Int): Int {
         return when(contactListFiltered[position]){
            is Conversation -> CONVERSATION
            is FriendUser -> CONVERSATION
            is Title -> TITLE
            else -> TITLE
        }
    }

    /**
     * Any unexpected view type falls back to the title layout, matching the else branch of
     * getItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if(viewType==CONVERSATION){
            val v1 = LayoutInflater.from(parent.context)
                .inflate(R.layout.conversation_row_layout, parent, false)
            return ConversationViewHolder(v1)
        }else if(viewType==TITLE){

            val v1 = LayoutInflater.from(parent.context)
                .inflate(R.layout.reply_group_title, parent, false)
            return TitleViewHolder(v1)
        }
        val v1 = LayoutInflater.from(parent.context)
            .inflate(R.layout.reply_group_title, parent, false)
        return TitleViewHolder(v1)
    }

    override fun getItemCount(): Int = contactListFiltered.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is TitleViewHolder -> holder.bind(contactListFiltered[position] as Title)
            is ConversationViewHolder -> {
               // Items of any other type leave the recycled row's old contents in place.
               when (val item = contactListFiltered[position]) {
                  is Conversation -> holder.bind(item)
                  is FriendUser -> holder.bind( item)
               }
            }
        }
    }


     inner class ConversationViewHolder(view: View) :  RecyclerView.ViewHolder(view) {
        val profileImage: ImageView = view.findViewById(R.id.profile_image)
        val titleText: TextView = view.findViewById(R.id.title)
        val last_message: TextView = view.findViewById(R.id.last_message)
        val date: TextView = view.findViewById(R.id.date)
        val isSelected: ImageView = view.findViewById(R.id.is_selected)
        val unreadMessage: TextView = view.findViewById(R.id.unread_message)

        /**
         * Shows the conversation image and name, with the member names as the subtitle, and hides
         * the date and unread views. The click listener is replaced on every bind because rows are
         * recycled. It reflects the selection state at bind time, and notifyItemChanged rebinds
         * the row so the opposite listener is installed after each toggle.
         */
        fun bind(conversation: Conversation) {
            Glide.with(profileImage)
                .load(conversation.getImage())
                .into(profileImage)
            titleText.text = conversation.name(titleText.context)
            date.visibility = View.GONE
            unreadMessage.visibility = View.GONE
            if (selectedlist.contains(conversation)) {
                isSelected.visibility = View.VISIBLE
                itemView.setOnClickListener {
                    selectedlist.remove(conversation)
                    notifyItemChanged(adapterPosition)
                    callback.onSelectedListChanged(selectedlist)
                }
            } else {
                isSelected.visibility = View.GONE
                itemView.setOnClickListener {
                    // With 9 selected, 9+1 is not over 10, so the add goes ahead. With 10
                    // selected, 11 exceeds the cap and the error is shown.
                    if(selectedlist.size+1>MAX_SELECT){
                        callback.showMaxSelectedError()
                    }else{
                        selectedlist.add(conversation)
                        notifyItemChanged(adapterPosition)
                        callback.onSelectedListChanged(selectedlist)
                    }

                }
            }

            last_message.text = conversation.users_jid.toContactNamesFromJidString(database, last_message.context)
        }

        /**
         * The title comes from the phone contact name for the user's number and the subtitle is
         * the user's status. The placeholder shows until the picture loads or if it fails.
         * Selection toggling works the same way as for conversations.
         */
        fun bind(friendUser: FriendUser) {
            titleText.text = getContactName(titleText.context, friendUser.phoneNumber)
            date.visibility = View.GONE
            unreadMessage.visibility = View.GONE
            last_message.text = friendUser.status
            Glide.with(profileImage)
                .load(friendUser.profilePictureURL)
                .placeholder(R.drawable.profile_placeholder)
                .into(profileImage)
            if (selectedlist.contains(friendUser)) {
                isSelected.visibility = View.VISIBLE
                itemView.setOnClickListener {
                    selectedlist.remove(friendUser)
                    notifyItemChanged(adapterPosition)
                    callback.onSelectedListChanged(selectedlist)
                }
            } else {
                isSelected.visibility = View.GONE
                itemView.setOnClickListener {
                    // The same cap check as for conversations, counted over the combined selection
                    // of both item types.
                    if(selectedlist.size+1>MAX_SELECT){
                        callback.showMaxSelectedError()
                    }else{
                        selectedlist.add(friendUser)
                        notifyItemChanged(adapterPosition)
                        callback.onSelectedListChanged(selectedlist)
                    }

                }
            }
        }
    }

    inner class TitleViewHolder(view: View) :  RecyclerView.ViewHolder(view) {
        var titleText: TextView = view.findViewById(R.id.title)
        fun bind(title: Title) {
            titleText.text = title.title
        }
    }

    override fun getFilter(): Filter {
        return object : Filter(){
            /**
             * Android calls performFiltering on a worker thread, so it only reads list and builds
             * a new result without touching the adapter.
             */
            override fun performFiltering(charString: CharSequence): FilterResults {
                val charSearch = charString.toString()
                var filtered = contactListFiltered
                // An empty query restores the full list, section titles included.
                if (charSearch.isEmpty()) {
                    filtered = list
                }else{
                    val resultList = ArrayList<Any>()
                    // Titles never match a query, so a non-empty query shows a flat list without
                    // headers. Matching is a case-insensitive substring test, so "ann" matches
                    // "Joanna".
                    for (row in list) {

                        if(row is Conversation){
                            val name = row.name(view.context).toLowerCase()
                            if(name.contains(charSearch.toLowerCase())){
                                resultList.add(row)
                            }


                        }else if(row is FriendUser)  {
                            val name = getContactName(view.context, row.phoneNumber).toLowerCase()
                            if(name.contains(charSearch.toLowerCase())){
                                resultList.add(row)
                            }
                        }

                        filtered = resultList
                    }
                }

                val filterResults = FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults) {
                // publishResults runs on the main thread, and the cast relies on performFiltering
                // always storing an ArrayList<Any> in values.
                contactListFiltered = filterResults.values as java.util.ArrayList<Any>
                notifyDataSetChanged()
            }

        }
    }
    /**
     * onSelectedListChanged receives the adapter's own selectedlist after every add or remove.
     * showMaxSelectedError is called when a click would exceed MAX_SELECT.
     */
    interface OnSelectedListChanged{
        fun onSelectedListChanged(mutableList: List<Any>)
        fun showMaxSelectedError()
    }
}
