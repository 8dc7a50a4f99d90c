/*
 * Base view holder for sent text messages. It binds the same shared helpers as the incoming
 * holder, plus the channel and edited markers. After the helpers have run, the text is padded with
 * non-breaking spaces whose count grows with each visible icon and jumps to 60 for replies. It
 * then picks colors: white text for scheduled messages, and white time text for media, location or
 * scheduled messages.
 */
package com.tallenia.bowerchat.ui.chat.adapter.base

import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.ui.chat.adapter.setBackgroundType
import com.tallenia.bowerchat.ui.chat.adapter.setForwardButton
import com.tallenia.bowerchat.ui.chat.adapter.setMessageChannelStatus
import com.tallenia.bowerchat.ui.chat.adapter.setEditedStatus
import com.tallenia.bowerchat.ui.chat.adapter.setMessageFavoriteStatus
import com.tallenia.bowerchat.ui.chat.adapter.setReplyView
import com.tallenia.bowerchat.ui.chat.adapter.setSelected
import com.tallenia.bowerchat.ui.chat.adapter.setStatus
import com.tallenia.bowerchat.widget.BubbleLayout
import com.tallenia.bowerchat.widget.RoundLetterView

import com.stfalcon.chatkit.messages.MessageHolders

abstract class BaseOutcomingMessageViewHolder(
    val view: View,
    payload: Any
) : MessageHolders.OutcomingTextMessageViewHolder<LocalMessageUi>(view, payload) {

    val channel = itemView.findViewById<ImageView>(R.id.channel)
    /**
     * Typed as non-null, so a layout without R.id.edited fails with a null check when the holder
     * is constructed.
     */
    val edit: ImageView = itemView.findViewById(R.id.edited)
    val status = itemView.findViewById<ImageView>(R.id.status)
    val favorite = itemView.findViewById<ImageView>(R.id.favorite)
    val bubbleLayout = itemView.findViewById<BubbleLayout>(R.id.bubble_layout)
    val image = itemView.findViewById<ImageView>(R.id.image)
    val content = itemView.findViewById<View>(R.id.content)
    /**
     * Optional, as in the incoming holder; if it is absent, all the reply views below are null.
     */
    val replied_layout: View? = itemView.findViewById(R.id.replied_layout)
    val replayOriginalSender: TextView? =
        replied_layout?.findViewById(R.id.theirRepliedMessageSender)
    val replayOriginalMessage: TextView? = replied_layout?.findViewById(R.id.theirRepliedMessageBody)
    val replyThumbnail: ImageView? = replied_layout?.findViewById(R.id.replyPhoto)
    val replyRoundLetterView: RoundLetterView? = replied_layout?.findViewById(R.id.replyRoundLetterView)
    val locationPin: ImageView? = replied_layout?.findViewById(R.id.locationPin)

    override fun onBind(message: LocalMessageUi) {
        super.onBind(message)
        setStatus(status, message.localMessage)
        // Throws ClassCastException when the payload is not a ChatPayload.
        val chatPayload = this.payload as ChatPayload
        
        setBackgroundType(
            message, 
            chatPayload.chatItems.getItems(), 
            chatPayload.chatItems.isFavoriteMode()
        )
        
        setSelected(message, itemView, isSelected)
        // Passes true where the incoming holder passes false.
        setForwardButton(chatPayload, view, message.localMessage, true)
        setMessageChannelStatus(channel, message.localMessage)
        setEditedStatus(edit, message.localMessage)
        setMessageFavoriteStatus(favorite, message.localMessage)

        setReplyView(
            replied_layout,
            replayOriginalSender,
            replayOriginalMessage,
            replyThumbnail,
            replyRoundLetterView,
            locationPin,
            message,
            chatPayload,
            view
        )
        // A visible channel icon replaces the base 14 with 18 rather than adding to it, while
        // favorite and edited each add 4; for example, all three visible gives 18 + 4 + 4 = 26,
        // and none visible gives 14.
        var favoriteVisibility = 14
        if (channel.visibility == View.VISIBLE) {
            favoriteVisibility = 18
        }
        if (favorite.visibility == View.VISIBLE) {
            favoriteVisibility += 4
        }
        if (edit.visibility == View.VISIBLE) {
            favoriteVisibility += 4
        }
        // The largest possible result, 26, is below 60, so any message with a repliedMsgId gets
        // exactly 60 spaces.
        var spaceCount: Int =
            if (message.localMessage.repliedMsgId != null && favoriteVisibility < 60) 60 else favoriteVisibility

        text?.let {
            // Unlike in the incoming holder, message.text is not HTML-encoded and its newlines are
            // not converted before Html.fromHtml parses it.
            it.text = Html.fromHtml(
                message.text + "&#160;".repeat(spaceCount)
            )
            // The color is set in both branches on every bind, so a recycled holder does not keep
            // the previous message's color.
            if (message.localMessage.isScheduledMessage) {
                text.setTextColor(text.resources.getColor(R.color.white))
            } else {
                text.setTextColor(text.resources.getColor(R.color.chatMessageText))
            }
        }
        // Six message types and the scheduled flag select white time text; every other message
        // resets to chatMessageTime.
        if (message.localMessage.type == MessageType.VIDEO_WITH_TEXT ||
            message.localMessage.type == MessageType.VIDEO ||
            message.localMessage.type == MessageType.IMAGE ||
            message.localMessage.type == MessageType.IMAGE_WITH_TEXT ||
            message.localMessage.type == MessageType.PLACE_LOCATION ||
            message.localMessage.type == MessageType.CURRENT_LOCATION ||
            message.localMessage.isScheduledMessage
        ) {
            time.setTextColor(time.resources.getColor(R.color.white))
        } else {
            time.setTextColor(time.resources.getColor(R.color.chatMessageTime))
        }
    }
}
