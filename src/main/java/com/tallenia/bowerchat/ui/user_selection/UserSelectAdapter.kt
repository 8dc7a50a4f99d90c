/*
 * Loads the signed-in account's users from the database on a background thread, sorts them by
 * contact name and keeps only those that isUserRecorded accepts. It then hands the result to the
 * UI thread as both usersList and the visible contactListFiltered. The filter searches usersList
 * by contact name and replaces contactListFiltered with the matches. Tapping a row toggles that
 * user in selectedlist, which deselect and changedList also edit, and each tap change reports the
 * whole list through the callback.
 */
package com.tallenia.bowerchat.ui.user_selection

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
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.network.xmpp.getContactName
import com.tallenia.bowerchat.ui.chat.isUserRecorded

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class UserSelectAdapter(
    val view: RecyclerView,
    val database: BowerDatabase,
    val callback: OnSelectedListChanged,
    val predefinedUsers: List<FriendUser>,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * Upper bound on selectedlist that the tap handler enforces; with 100 users already selected,
     * tapping an unselected row calls showMaxSelectedError instead of adding.
     */
    private val MAX_SELECT = 100
    /**
     * Full loaded list, swapped for a new instance once loading finishes; every filter pass reads
     * from it.
     */
    var usersList = ArrayList<FriendUser>()
    /**
     * Rows actually on screen; getItemCount and onBindViewHolder both index into this list.
     */
    var contactListFiltered = ArrayList<FriendUser>()
    /**
     * Current selection; on each bind, membership here decides the checkmark and which click
     * handler the row gets.
     */
    var selectedlist = ArrayList<FriendUser>()

    init {
        GlobalScope.launch(Dispatchers.IO) {
            // Sorting is skipped for fewer than two users, since there is nothing to reorder.
            val list = database.userDao().getUsersSync(AuthManager.getJid(view.context)).apply {
                if (size > 1)
                    sortBy {
                        getContactName(view.context, it.phoneNumber)
                    }
            }
            list.retainAll {
                isUserRecorded(it.jid, view.context)
            }
            // The adapter's lists and notifyDataSetChanged are only touched after posting back to
            // the view's thread, not from the IO coroutine.
            view.post {
                usersList = ArrayList(list)
                contactListFiltered.addAll(usersList)
                notifyDataSetChanged()
            }
        }
    }

    data class Title(val title: String)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val v: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.conversation_row_layout, parent, false)
        return ConversationViewHolder(v)
    }

    override fun getItemCount(): Int = contactListFiltered.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TitleViewHolder)
            holder.bind(contactListFiltered[position] as Title)
        else if (holder is ConversationViewHolder && contactListFiltered[position] is FriendUser)
            holder.bind(contactListFiltered[position])
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val str = charSequence.toString()
                // An empty query returns usersList itself, so publishResults copies the full list
                // back into the visible rows.
                val filteredList: ArrayList<FriendUser> = if (str.isEmpty()) {
                    usersList
                } else {
                    val filteredQueue: ArrayList<FriendUser> =
                        ArrayList()
                    for (user in usersList) {
                        // Matching is a case-insensitive substring test on the resolved contact
                        // name, not the phone number; the query "an" matches both "Anna" and
                        // "Dan".
                        if (getContactName(
                                view.context,
                                user.phoneNumber
                            ).toLowerCase().contains(str.toLowerCase())
                        ) {
                            filteredQueue.add(user)
                        }
                    }
                    filteredQueue
                }
                val filterResults = FilterResults()
                filterResults.values = filteredList
                return filterResults
            }

            override fun publishResults(
                charSequence: CharSequence?,
                filterResults: FilterResults
            ) {
                // Clearing and refilling keeps the same list instance that getItemCount and
                // onBindViewHolder read.
                contactListFiltered.clear()
                contactListFiltered.addAll(filterResults.values as ArrayList<FriendUser>)
                notifyDataSetChanged()
            }
        }
    }

    inner class ConversationViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        val profileImage = view.findViewById<ImageView>(R.id.profile_image)!!
        val titleText = view.findViewById<TextView>(R.id.title)!!
        val last_message = view.findViewById<TextView>(R.id.last_message)!!
        val date = view.findViewById<TextView>(R.id.date)!!
        val isSelected = view.findViewById<ImageView>(R.id.is_selected)!!
        val unreadMessage = view.findViewById<TextView>(R.id.unread_message)!!
        /**
         * The date and unread badge are hidden because rows reuse the conversation layout, and the
         * status text fills the last-message line.
         */
        fun bind(friendUser: FriendUser) {
            titleText.text = getContactName(titleText.context,friendUser.phoneNumber)
            date.visibility = View.GONE
            unreadMessage.visibility = View.GONE
            last_message.text = friendUser.status
            Glide.with(profileImage)
                .load(friendUser.profilePictureURL)
                .placeholder(R.drawable.profile_placeholder)
                .into(profileImage)
            // The listener is fixed at bind time from the current selection, so each toggle calls
            // notifyItemChanged to rebind the row and swap in the opposite handler.
            if (selectedlist.contains(friendUser)) {
                isSelected.visibility = View.VISIBLE
                itemView.setOnClickListener {
                    // Taps on predefined users are ignored, so they stay in whatever state they
                    // are in.
                    if (predefinedUsers.contains(friendUser)) return@setOnClickListener
                    selectedlist.remove(friendUser)
                    notifyItemChanged(adapterPosition)
                    callback.onSelectedListChanged(selectedlist)
                }
            } else {
                isSelected.visibility = View.GONE
                itemView.setOnClickListener {
                    if (predefinedUsers.contains(friendUser)) return@setOnClickListener
                    // With 100 selected, 100 + 1 > 100, so the tap only shows the error.
                    if ((selectedlist.size + 1) > MAX_SELECT) {
                        callback.showMaxSelectedError()
                        return@setOnClickListener
                    }
                    selectedlist.add(friendUser)
                    notifyItemChanged(adapterPosition)
                    callback.onSelectedListChanged(selectedlist)
                }
            }
        }
    }

    inner class TitleViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        var titleText: TextView
        fun bind(title: Title) {
            titleText.text =  title.title
        }

        init {
            titleText = view.findViewById(R.id.title)
        }
    }

    /**
     * Removes the user and redraws every row, without calling the callback.
     */
    fun deselect(friendUser: FriendUser) {
        selectedlist.remove(friendUser)
        notifyDataSetChanged()
    }

    /**
     * Adds each given user not already selected, so duplicates are skipped, then redraws all rows
     * without calling the callback.
     */
    fun changedList(mutableList: List<FriendUser>) {
        for (i in mutableList)
            if (!selectedlist.contains(i))
                selectedlist.add(i)
        notifyDataSetChanged()
    }

    fun updateSelectedList(list: List<FriendUser>) {

    }

    /**
     * Implemented by the host to receive the full selection after each tap change and to show the
     * limit message.
     */
    interface OnSelectedListChanged {
        fun onSelectedListChanged(mutableList: MutableList<FriendUser>)
        fun showMaxSelectedError()
    }
}
