/*
 * Shows a contact picker list in a RecyclerView, mixing FriendUser rows with fixed action rows for
 * new contact, new group, new broadcast and invite, and passes every tap to an OnClickContactItem.
 * The list given to the constructor gets the action rows added in place, then is kept as the
 * unfiltered source while contactItemList holds whatever is currently shown. Setting query starts
 * the Filter, which searches the source by each contact's display name and swaps in a list of only
 * FriendUser items. The view type, chosen from each item's class, decides which holder is built
 * and how it is bound.
 */
package com.tallenia.bowerchat.ui.contact_list

import android.content.ComponentName
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.TextAppearanceSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.l4digital.fastscroll.FastScroller
import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.network.xmpp.getContactName
import com.tallenia.bowerchat.ui.conversation.ConversationsActivity
import com.tallenia.bowerchat.utils.ColorUtils
import com.tallenia.bowerchat.widget.RoundLetterView

import de.hdodenhof.circleimageview.CircleImageView

class ContactListAdapter(contactItemList: MutableList<Any?>, val onClick: OnClickContactItem
                         , val componentName: ComponentName?)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>(), FastScroller.SectionIndexer, Filterable {

    /**
     * Same list object as the one the constructor was given, after the action rows are added; the
     * filter reads from it and never replaces it.
     */
    private val contactItemListOriginal: MutableList<Any?>

    /**
     * Action rows are only re-laid out when rebound, so the refresh is asked for here.
     */
    var hideCustoms: Boolean = false
        set(value) {
            notifyDataSetChanged()
            field = value
        }

    // Stores the query, updates the highlight and runs the filter
    var query: String? = null
        set(value) {
            field = value
            highlight = value
            filterOnText(value)
        }

    /**
     * Term that ContactViewHolder draws in bold; query sets it to the same value.
     */
    var highlight: String? = null

    var contactItemList: MutableList<Any?>

    /**
     * With no component name, or with ConversationsActivity as the caller, the action rows go at
     * indexes 0 to 2 and InviteFriend goes last, where onBindViewHolder looks for them; any other
     * caller gets FriendUser rows only.
     */
    init {
        this.contactItemList = contactItemList

        if (componentName == null) {
            this.contactItemList.add(0, NewContact())
            this.contactItemList.add(1, NewGroup())
            this.contactItemList.add(2, NewBroadcast())
            this.contactItemList.add(InviteFriend())

        } else if (componentName.className == ConversationsActivity::class.java.name) {
            this.contactItemList.add(0, NewContact())
            this.contactItemList.add(1, NewGroup())
            this.contactItemList.add(2, NewBroadcast())
            this.contactItemList.add(InviteFriend())
        }

        this.contactItemListOriginal = this.contactItemList
    }

    /**
     * Types 1 to 4 mark action rows and 0 marks a contact; a search result list holds only
     * FriendUser items, so it always maps to 0.
     */
    override fun getItemViewType(position: Int): Int {
        if (!query.isNullOrEmpty() && contactItemList[position] is FriendUser) {
            return 0
        }

        if (contactItemList[position] is NewContact) {
            return 1
        } else if (contactItemList[position] is NewGroup) {
            return 2
        } else if (contactItemList[position] is NewBroadcast) {
            return 3
        } else if (contactItemList[position] is InviteFriend) {
            return 4
        }

        return 0
    }

    /**
     * Action rows all share CustomViewHolder and differ only in layout, so onBindViewHolder tells
     * them apart by position rather than by type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.new_contact, parent, false)
                CustomViewHolder(view)
            }
            2 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.new_group, parent, false)
                CustomViewHolder(view)
            }
            3 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.new_broadcast, parent, false)
                CustomViewHolder(view)
            }
            4 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.invite_friends, parent, false)
                CustomViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.contact_row, parent, false)
                // Sets the row to full width and wrapped height in place of the params from
                // inflating.
                view.layoutParams = RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT)
                ContactViewHolder(view)
            }
        }
    }

    override fun getItemCount(): Int {
        return if (query != null) {
            contactItemList.size
        }
        else {
            contactItemList.size
        }
    }

    /**
     * Action rows take their listener from where they sit: 0 is new contact, 1 is new group, 2 is
     * new broadcast and the last index is share. With five or more items each action row matches
     * one of these.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CustomViewHolder) {
            if (position == 0) {
                holder.itemView.setOnClickListener {
                    onClick.onClickNewUser()
                }
                holder.bind(hideCustoms)
            }

            if (position == 1) {
                holder.itemView.setOnClickListener { onClick.onClickNewGroup() }
                holder.bind(hideCustoms)
            }

            if (position == 2) {
                holder.itemView.setOnClickListener { onClick.onClickNewBroadcast() }
                holder.bind(hideCustoms)
            }

            if (position == itemCount -1) {
                holder.itemView.setOnClickListener { onClick.onClickShare() }
                holder.bind(hideCustoms)
            }
        }
        else if (holder is ContactViewHolder) {
            // The listener reads contactItemList when tapped, not when bound, so it sends the item
            // now at this position.
            holder.itemView.setOnClickListener {
                onClick.onClickUserFriend(contactItemList[position] as FriendUser)
            }
            holder.bindView(contactItemList[position] as FriendUser, highlight)

        }
    }

    override fun getFilter(): Filter {
        return object: Filter() {
            /**
             * On android.widget.Filter this runs off the main thread. An empty constraint brings
             * back the whole source list, action rows included; any other text gives only matching
             * contacts.
             */
            override fun performFiltering(constraint: CharSequence): FilterResults {

                val filteredResults: List<Any?> = if (constraint.isEmpty()) {
                    contactItemListOriginal
                }
                else {
                    getFilteredResults(constraint.toString().toLowerCase())
                }

                val results = FilterResults()
                results.values = filteredResults

                return results
            }

            /**
             * Runs on the main thread and replaces the shown list outright, so the source list
             * stays whole for the next search.
             */
            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                if (results.values == null) {
                    return
                }

                contactItemList = results.values as MutableList<Any?>
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Lowercases each contact's display name, looked up from its phone number, and keeps the
     * contact if it holds the lowercased constraint anywhere. For example "ann" matches "Joanna"
     * but does not match "Anton".
     */
    private fun getFilteredResults(constraint: String): List<FriendUser> {
        val results = mutableListOf<FriendUser>()

        for (item in contactItemListOriginal) {
            if (item is FriendUser) {
                val name = getContactName(BaseApplication.application as Context, item.phoneNumber)
                if (name.toLowerCase().contains(constraint))
                    results.add(item)
            }
        }

        return results
    }

    /**
     * Text for the fast-scroll bubble: the contact's display name, or an empty string on an action
     * row.
     */
    override fun getSectionText(position: Int): String {
        if (contactItemList[position] is FriendUser) {
            return getContactName(BaseApplication.application as Context,
                    (contactItemList[position] as FriendUser).phoneNumber)
        }

        return ""
    }

    /**
     * A null query starts no filtering, so the list on screen stays as it was.
     */
    private fun filterOnText(query: String?) {
        if (query != null) {
            filter.filter(query)
        }
    }

    /**
     * Binds one contact row, showing its photo, a letter avatar, the display name with any match
     * in bold and the status text.
     */
    class ContactViewHolder(view: View): RecyclerView.ViewHolder(view) {
        private val vRoundLetterView: RoundLetterView = view.findViewById(R.id.vRoundLetterView)
        private val profile_image: CircleImageView = view.findViewById(R.id.profile_image)
        private val tvContactName : TextView = view.findViewById(R.id.tvContactName)
        private val tvNumber: TextView = view.findViewById(R.id.tvNumber)

        /**
         * The letter avatar uses the first character of the display name, and its colour seed
         * joins that letter with the row's adapter position.
         */
        fun bindView(friendUser: FriendUser, highlight: String?) {
            Glide
                    .with(profile_image)
                    .load(friendUser.profilePictureURL)
                    .placeholder(R.color.transparent)
                    .error(R.color.transparent)
                    .into(profile_image)

            val contactName = getContactName(profile_image.context, friendUser.phoneNumber)

            // Set image first letter
            vRoundLetterView.titleText = contactName[0].toUpperCase().toString()
            // Set random background
            vRoundLetterView.setBackgroundColor(
                    ColorUtils.getRandomMaterialColor(vRoundLetterView.titleText + adapterPosition))
            // Set contact name
            tvContactName.text = contactName
            // Set status
            tvNumber.text = friendUser.status

            //Set Highlights
            highlightTerm(tvContactName, highlight, getContactName(tvNumber.context, friendUser.phoneNumber))
        }

        /**
         * Bolds and colours the first case-insensitive match of query in originalString and
         * otherwise shows plain text. For "Anna Lee" and query "lee", start is 5 and end is 8, so
         * the span covers "Lee".
         */
        private fun highlightTerm(tv: TextView, query: String?, originalString: String) {
            if (query == null || query.isEmpty()) {
                tv.text = originalString
            }
            else {
                val start: Int = originalString.toLowerCase().indexOf(query.toLowerCase())
                val end: Int = start + query.length

                if (start != -1) {
                    val spannable = SpannableString(originalString)
                    // One state set that is empty matches every view state, so the green applies
                    // however the view is pressed or focused.
                    val colorStates = arrayOf(intArrayOf())
                    val colors = intArrayOf(tv.context.resources.getColor(R.color.bowerGreen))
                    val colorStateList = ColorStateList(colorStates, colors)

                    spannable.setSpan(
                            TextAppearanceSpan(
                                    null,
                                    Typeface.BOLD,
                                    -1,
                                    colorStateList,
                                    null
                            ),
                            start,
                            end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    tv.text = spannable
                }
                else {
                    tv.text = originalString
                }
            }
        }
    }

    /**
     * Hides an action row by giving it zero width and height rather than taking it out of the
     * list, so positions 0 to 2 and the last index stay steady.
     */
    class CustomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(hideCustoms: Boolean) {
            if (hideCustoms) {
                itemView.layoutParams = ViewGroup.LayoutParams(0, 0)
            }
            else {
                itemView.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
    }

    /**
     * Callbacks the adapter fires on row taps; each action row calls its own method and a contact
     * row passes its FriendUser.
     */
    interface OnClickContactItem {
        fun onClickUserFriend(user: FriendUser)
        fun onClickNewUser()
        fun onClickNewGroup()
        fun onClickNewBroadcast()
        fun onClickShare()
    }

    /**
     * Marker classes with no data; only their type is checked to choose a row's view type.
     */
    class NewContact
    class NewGroup
    class NewBroadcast
    class InviteFriend
}
