/*
 * Binds one conversation row of the chat list, filling the preview line, the sent-status icon, the
 * selection mark and the date colour from a ConversationUi. The preview is chosen by priority: a
 * composing indicator first, then the last message (prefixed with the sender's name in groups, or
 * replaced by notification text for group notifications), then a placeholder for empty channels
 * and groups. Selection is read from a set held by FilterableDialogsListAdapter, so the mark
 * follows that set rather than the holder. Text styling is reapplied at the end of every bind.
 */
package com.tallenia.bowerchat.ui.conversation

import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import com.stfalcon.chatkit.dialogs.DialogsListAdapter
import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.model.room.ConversationUi
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.getContactName
import com.tallenia.bowerchat.network.xmpp.getLastMessageContent
import com.tallenia.bowerchat.ui.chat.adapter.setStatus
import com.tallenia.bowerchat.ui.chat.adapter.group_notification.getGroupTextMessage

class ConversationHolder(view: View) : DialogsListAdapter.DialogViewHolder<ConversationUi>(view) {

    val view = view
    val lastMessageStatus : ImageView = view.findViewById(R.id.last_message_status)
    private val is_selected : ImageView = view.findViewById(R.id.is_selected)
    val dialogLastMessageUserAvatar : ImageView = view.findViewById(R.id.dialogLastMessageUserAvatar)

    fun is_selected()=is_selected

    override fun onBind(dialog: ConversationUi) {
        super.onBind(dialog)

        // Rows are recycled, so each bind sets the mark explicitly to either visible or gone.
        if (FilterableDialogsListAdapter.selecteds.contains(dialog)) {
            is_selected.visibility = View.VISIBLE
        } else {
            is_selected.visibility = View.GONE
        }

        // Show who is composing
        if(dialog.isComposing) {
            tvLastMessage.setTextColor(tvLastMessage.resources.getColor(R.color.green_color_picker))
            val user = dialog.composingUser
            // When the composing user is known, their name and a space come before the composing
            // string; otherwise only the composing string shows.
            tvLastMessage.text = (user?.plus(" ") ?: "") + tvLastMessage.resources.getString(R.string.composing)
            lastMessageStatus.visibility = View.GONE
        }
        else{
            // Set up last message
            if(dialog.lastMessage != null){
                // The delivery status icon appears only on messages whose fromId matches the
                // signed-in user's jid.
                if(AuthManager.getJid(lastMessageStatus.context) == dialog.lastMessage!!.fromId){
                    lastMessageStatus.visibility = View.VISIBLE
                    setStatus(lastMessageStatus, dialog.lastMessage!!)
                }
                else{
                    lastMessageStatus.visibility = View.GONE
                }
                val lastMessage = getLastMessageContent( BaseApplication.getApplication()!!, dialog.lastMessage!!.type, dialog.lastMessage!!.content)!!
                tvLastMessage.text = lastMessage

                if(dialog.lastMessage!!.type == MessageType.UNDO_MESSAGE){
                    lastMessageStatus.visibility = View.GONE
                }

                // Group previews read "Name: content", where the name is looked up from the part
                // of fromId before '@'; for example "12345@host" gives "12345".
                if(dialog.lastMessage?.isGroup()!!){
                    val lastGroupMessage = getLastMessageContent(BaseApplication.getApplication()!!,dialog.lastMessage!!.type, dialog.lastMessage!!.content)!!
                    tvLastMessage.text = getContactName(tvLastMessage.context, dialog.lastMessage!!.fromId.split("@")[0]) + ":" + " " + lastGroupMessage

                    if(dialog.lastMessage?.type == MessageType.GROUP_NOTIFICATION){
                        tvLastMessage.text = getGroupTextMessage(dialog.lastMessage!!)
                        lastMessageStatus.visibility = View.GONE
                    }
                }
            }
            else{
                if(dialog.conversation.isChannel()){
                    // Empty channels show the placeholder text followed by the member count taken
                    // from users_jid.
                    tvLastMessage.text = tvLastMessage.resources.getString(R.string.empty_channel_last_message) + "  " + dialog.conversation.users_jid?.size!! + " "+ tvLastMessage.resources.getString(R.string.users)
                }
                else if(dialog.conversation.isGroup()){
                    tvLastMessage.text = tvLastMessage.resources.getString(R.string.empty_group_last_message)
                }
                lastMessageStatus.visibility = View.GONE
            }

            // Highlight the date when there are unread messages
            if(dialog.unreadMessageCount > 0){
                tvDate.setTextColor(tvDate.resources.getColor(R.color.green_color_picker))
            }else{
                tvDate.setTextColor(tvDate.resources.getColor(R.color.chatMessageTime))
            }

            dialogLastMessageUserAvatar.visibility = View.GONE
        }


        // setTextAppearance resets size and colour from the style, so the explicit 18sp size and
        // black colour must be applied after it.
        tvName.setTextAppearance(lastMessageStatus.context, R.style.TextAppearance_AppCompat_Title)

        tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        tvName.setTextColor(Color.BLACK)

        // set up Date
        tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)

        // Set up last message content
        tvLastMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
    }

}
