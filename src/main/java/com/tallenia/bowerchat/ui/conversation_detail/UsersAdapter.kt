/*
 * Shows a conversation's members as rows with a Glide-loaded picture, a contact name looked up
 * from the phone number, a status text and an admin label. The adapter works on the users list it
 * was given: removeUser and addUser change that list and then redraw every row, and getJidsList
 * reads the current jids back out. Tapping any row except the signed-in user's own passes that
 * user and the tapped view to the Callback.
 */
package com.tallenia.bowerchat.ui.conversation_detail

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.network.xmpp.getContactName

class UsersAdapter(val admins: ArrayList<String>, val users: MutableList<FriendUser>, val callback: Callback) :
    RecyclerView.Adapter<UsersAdapter.UserViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        return UserViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.conversation_info_user, parent, false)
        )
    }

    override fun getItemCount() = users.size

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        holder.bind(users[position])
    }

    /**
     * MutableList.remove drops only the first element equal to user; if none matches, the list
     * stays the same but every row is still redrawn.
     */
    fun removeUser(user: FriendUser) {
        users.remove(user)
        notifyDataSetChanged()
    }

    fun addUser(user: FriendUser) {
        users.add(user)
        notifyDataSetChanged()
    }

    /**
     * Returns a new ArrayList of jids, so changing it does not change the adapter's rows.
     */
    fun getJidsList() = ArrayList(users.map {
        it.jid
    })

    inner class UserViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        val profileImage = view.findViewById<ImageView>(R.id.profile_image)
        val userName = view.findViewById<TextView>(R.id.user_name)
        val status = view.findViewById<TextView>(R.id.status)
        val admin = view.findViewById<TextView>(R.id.admin)

        @SuppressLint("CheckResult")
        fun bind(user: FriendUser) {

            Glide.with(profileImage)
                .load(user.profilePictureURL)
                .placeholder(R.drawable.profile_placeholder)
                .error(R.drawable.profile_placeholder)
                .into(profileImage)

            userName.text = getContactName(userName.context, user.phoneNumber)
            status.text = user.status

            // The signed-in user's own row is not clickable
            if (AuthManager.getJid(status.context) != user.jid) {
                view.setOnClickListener {
                    callback.onLongClickListener(user, it)
                }
            } else {
                // Holders are recycled, so the listener must be cleared here; otherwise a holder
                // that earlier showed another user would keep that user's click action.
                view.setOnClickListener(null)
                view.isClickable = false
            }

            // admins holds jids, so the check uses user.jid, and the else branch hides the label
            // again on a recycled row.
            if (admins.contains(user.jid)) {
                admin.visibility = View.VISIBLE
            } else {
                admin.visibility = View.GONE
            }
        }

    }

    interface Callback {
        fun onLongClickListener(friendUser: FriendUser, view: View)
    }

}
