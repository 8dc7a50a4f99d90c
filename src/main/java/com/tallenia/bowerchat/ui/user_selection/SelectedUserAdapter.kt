/*
 * Feeds the horizontal strip of selected users. Each row loads the profile picture with Glide,
 * falling back to a placeholder, and shows the contact name looked up from the phone number.
 * Tapping a row reports the user to OnUserDeselected unless that user was preselected. The list is
 * either replaced by setList, which keeps the caller's list object, or grown by addUser, and both
 * redraw every row.
 */
package com.tallenia.bowerchat.ui.user_selection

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

class SelectedUserAdapter(val onUserDeselected: OnUserDeselected, val predefinedSelectedUsers: List<FriendUser>) : RecyclerView.Adapter<SelectedUserAdapter.UserViewHolder>() {

  /**
   * Starts empty until setList or addUser supplies entries.
   */
  var selectedList: MutableList<FriendUser> = arrayListOf()


  interface OnUserDeselected {
    fun onDeselect(friendUser: FriendUser)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
    return UserViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.selected_user_layout, parent, false))
  }

  override fun getItemCount(): Int {
    return this.selectedList.size
  }

  override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
    holder.bind(this.selectedList[position])
  }

  fun addUser(friendUser: FriendUser) {
    this.selectedList.add(friendUser)
    notifyDataSetChanged()
  }

  inner class UserViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    val profileImage: ImageView = view.findViewById(R.id.profile_image)
    val username: TextView = view.findViewById(R.id.userename)

    fun bind(user: FriendUser) {
      Glide.with(profileImage).load(user.profilePictureURL).placeholder(R.drawable.profile_placeholder).error(R.drawable.profile_placeholder).into(profileImage)
      username.text = getContactName(username.context, user.phoneNumber)
      view.setOnClickListener {
        // Users that were preselected cannot be removed
        if (predefinedSelectedUsers.contains(user)) {
          return@setOnClickListener
        }
        // The owner performs the actual removal; this adapter only redraws when told to.
        onUserDeselected.onDeselect(user)
      }
    }

  }

  /**
   * Keeps the given list itself, so the owner's later removals show up after its next
   * notifyDataSetChanged.
   */
  fun setList(selectedList: MutableList<FriendUser>) {
    this.selectedList = selectedList
    notifyDataSetChanged()
  }

}
