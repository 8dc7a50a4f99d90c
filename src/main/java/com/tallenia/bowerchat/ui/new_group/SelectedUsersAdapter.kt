/*
 * Shows the selected group members as a read-only row list, with an avatar and a contact name for
 * each. Rows are built from the public selectedList, and reassigning that list does not by itself
 * notify the RecyclerView.
 */
package com.tallenia.bowerchat.ui.new_group

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.network.xmpp.getContactName

class SelectedUsersAdapter(var selectedList: List<FriendUser>) : RecyclerView.Adapter<SelectedUsersAdapter.UserViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.selected_user_layout, parent, false)
        return UserViewHolder(view)
    }

    override fun getItemCount(): Int {
        return selectedList.size
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        holder.bind(selectedList[position])
    }

    inner class UserViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val profileImage: ImageView = view.findViewById(R.id.profile_image)
        val username: TextView = view.findViewById(R.id.userename)
        val removeIcon = view.findViewById<ImageView>(R.id.remove_icon)

        fun bind(user: FriendUser) {
            // The remove icon is hidden on every bind, so this list offers no way to remove a
            // member.
            removeIcon.visibility = View.GONE
            // Glide ties the request to the image view and shows the placeholder both while the
            // image loads and if loading fails.
            Glide.with(profileImage)
                    .load(user.profilePictureURL)
                    .placeholder(R.drawable.profile_placeholder)
                    .error(R.drawable.profile_placeholder)
                    .into(profileImage)

            // The displayed name is looked up from the user's phone number using the row's
            // context.
            username.text = getContactName(username.context, user.phoneNumber)
        }

    }
}
