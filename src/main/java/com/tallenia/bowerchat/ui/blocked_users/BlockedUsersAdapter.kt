/*
 * Binds a list of FriendUser entries to contact_row views, one row per entry. Each row shows a
 * Glide-loaded picture, a letter avatar with a colour, the contact name and the status. A row
 * click passes its FriendUser to OnClickContactItem. BlockedUsersActivity swaps lists by creating
 * a new adapter.
 */
package com.tallenia.bowerchat.ui.blocked_users

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.network.xmpp.getContactName
import com.tallenia.bowerchat.utils.ColorUtils
import com.tallenia.bowerchat.widget.RoundLetterView
import de.hdodenhof.circleimageview.CircleImageView

class BlockedUsersAdapter(
        var contactItemList: List<FriendUser>,
        val onClick: OnClickContactItem
) : RecyclerView.Adapter<BlockedUsersAdapter.ContactViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.contact_row, parent, false)
        return ContactViewHolder(v)
    }


    override fun getItemCount(): Int {
        return contactItemList.size
    }

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        // The listener is set again on each bind because holders are recycled. It uses the
        // position given at bind time.
        holder.itemView.setOnClickListener {
            onClick.onClickUser(contactItemList[position])
        }
        holder.bindView(contactItemList[position])
    }

    inner class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val vRoundLetterView: RoundLetterView = itemView.findViewById(R.id.vRoundLetterView)
        val profile_image: CircleImageView = itemView.findViewById(R.id.profile_image)
        val tvContactName: TextView = itemView.findViewById(R.id.tvContactName)
        val tvNumber: TextView = itemView.findViewById(R.id.tvNumber)
        fun bindView(friendUser: FriendUser) {

            // Glide.with(view) ties the load to the view's lifecycle, and into() cancels any
            // earlier load on a recycled view. Transparent placeholder and error images mean
            // nothing is drawn while loading or when no picture exists.
            Glide.with(profile_image)
                    .load(friendUser.profilePictureURL)
                    .placeholder(R.color.transparent)
                    .error(R.color.transparent)
                    .into(profile_image)

            // Looks the name up by phone number. Its first character, upper-cased, becomes the
            // avatar letter.
            val contactName = getContactName(profile_image.context, friendUser.phoneNumber)
            vRoundLetterView.titleText = contactName[0].toUpperCase().toString()
            // The colour key is the letter followed by the row position, for example "A3" for a
            // name starting with a at position 3. The same letter at another position can
            // therefore get a different colour.
            vRoundLetterView.setBackgroundColor(ColorUtils.getRandomMaterialColor(vRoundLetterView.titleText + adapterPosition))
            tvContactName.text = contactName
            // tvNumber shows the user's status text.
            tvNumber.text = friendUser.status
        }
    }

    /**
     * Implemented by BlockedUsersActivity to unblock the tapped user.
     */
    interface OnClickContactItem {
        fun onClickUser(user: FriendUser)
    }
}
