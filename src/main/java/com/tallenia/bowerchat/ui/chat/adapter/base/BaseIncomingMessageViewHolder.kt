/*
 * Base view holder for received text messages in the chat list. Each bind first lets the library
 * holder fill in its standard fields. It then casts the payload to ChatPayload and passes the
 * message, the surrounding items and this item's views to the shared adapter helpers for
 * selection, background, status, forward button, favorite mark and reply preview. Finally it
 * rewrites the text view with the message body plus trailing non-breaking spaces, whose count
 * depends on the favorite icon and on whether the message is a reply.
 */
package com.tallenia.bowerchat.ui.chat.adapter.base

import android.text.Html
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.ui.chat.adapter.setBackgroundType
import com.tallenia.bowerchat.ui.chat.adapter.setForwardButton
import com.tallenia.bowerchat.ui.chat.adapter.setMessageFavoriteStatus
import com.tallenia.bowerchat.ui.chat.adapter.setReplyView
import com.tallenia.bowerchat.ui.chat.adapter.setSelected
import com.tallenia.bowerchat.ui.chat.adapter.setStatus
import com.tallenia.bowerchat.widget.BubbleLayout
import com.tallenia.bowerchat.widget.RoundLetterView

import com.stfalcon.chatkit.messages.MessageHolders

abstract class BaseIncomingMessageViewHolder(
       val view: View,
       payload: Any
) : MessageHolders.IncomingTextMessageViewHolder<LocalMessageUi>(view, payload) {

       val favorite = itemView.findViewById<ImageView>(R.id.favorite)
       val status = itemView.findViewById<ImageView>(R.id.status)
       val image = itemView.findViewById<ImageView>(R.id.image)
       val bubbleLayout = itemView.findViewById<BubbleLayout>(R.id.bubble_layout)
       val content = itemView.findViewById<View>(R.id.content)
       /**
        * Null when the inflated layout has no replied_layout; every reply view below is then null
        * too, and those nulls are passed on to setReplyView.
        */
       val replied_layout: View? = itemView.findViewById(R.id.replied_layout)
       val replayOriginalSender: TextView? =
              replied_layout?.findViewById(R.id.theirRepliedMessageSender)
       val replayOriginalMessage: TextView? =
              replied_layout?.findViewById(R.id.theirRepliedMessageBody)
       val replyThumbnail: ImageView? = replied_layout?.findViewById(R.id.replyPhoto)
       val replyRoundLetterView: RoundLetterView? = replied_layout?.findViewById(R.id.replyRoundLetterView)
       val locationPin: ImageView? = replied_layout?.findViewById(R.id.locationPin)

       override fun onBind(message: LocalMessageUi) {
              super.onBind(message)
              // Throws ClassCastException if the adapter was built with a payload other than
              // ChatPayload.
              val chatPayload = this.payload as ChatPayload
              setSelected(message, itemView, isSelected)
              
              setBackgroundType(
                     message,
                     chatPayload.chatItems.getItems(),
                     chatPayload.chatItems.isFavoriteMode()
              )
              
              setStatus(status, message.localMessage)
              setForwardButton(chatPayload, view, message.localMessage, false)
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
                // Read after setMessageFavoriteStatus has run, so it reflects this message's
                // favorite icon: a visible icon gives 14 padding spaces, otherwise 10.
                val favoriteVisibility = if (favorite.visibility == View.VISIBLE) 14 else 10
      
                // favoriteVisibility is at most 14, so any reply forces 60; for example, a
                // favorited reply gets 60 and a plain favorited message gets 14.
                var spaceCount: Int = if (message.localMessage.repliedMsgId != null && favoriteVisibility < 60) 60 else favoriteVisibility
                text?.let {
                    // The body is HTML-encoded first so its own characters show literally, then
                    // newlines become <br /> so Html.fromHtml keeps the line breaks.
                    it.text = Html.fromHtml(
                        TextUtils.htmlEncode(message.localMessage.content).replace("\n", "<br />") + "&#160;".repeat(spaceCount)
                    )
                }
       }
}
