/*
 * Builds the chat list adapter. build maps each message kind to an incoming and an outgoing view
 * holder, each with a layout, inside a ChatKit MessageHolders. It then wraps that in a ChatAdapter
 * with an image loader, a date-header formatter and selection mode. Each custom kind is keyed by
 * its MessageType ordinal as a byte, and the shared contentChecker maps that byte back to a test
 * on the message, so the registrations and the checker must use the same keys. The same payload
 * object is handed to most holders. The nested loader picks a local file or a thumbnail for image
 * rows and hands it to Glide.
 */
package com.tallenia.bowerchat.ui.chat.adapter

import android.widget.ImageView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.stfalcon.chatkit.commons.ImageLoader
import com.stfalcon.chatkit.messages.MessageHolders
import com.stfalcon.chatkit.messages.MessagesListAdapter
import com.stfalcon.chatkit.utils.DateFormatter
import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.ui.chat.adapter.audio.IncomingAudioViewHolder
import com.tallenia.bowerchat.ui.chat.adapter.audio.OutcomingAudioViewHolder
import com.tallenia.bowerchat.ui.chat.adapter.base.ChatPayload
import com.tallenia.bowerchat.ui.chat.adapter.contact.IncomingContactViewHolder
import com.tallenia.bowerchat.ui.chat.adapter.contact.OutcomingContactViewHolder
import com.tallenia.bowerchat.ui.chat.adapter.document.IncomingDocumentViewHolder
import com.tallenia.bowerchat.ui.chat.adapter.document.OutcomingDocumentViewHolder
import com.tallenia.bowerchat.ui.chat.adapter.group_notification.IncomingGroupNotificationHolder
import com.tallenia.bowerchat.ui.chat.adapter.group_notification.OutcomingGroupNotificationHolder
import com.tallenia.bowerchat.ui.chat.adapter.image.IncomingImageViewHolder
import com.tallenia.bowerchat.ui.chat.adapter.image.OutcomingImageViewHolder
import com.tallenia.bowerchat.ui.chat.adapter.location.IncomingLocationViewHolder
import com.tallenia.bowerchat.ui.chat.adapter.location.OutcomingLocationViewHolder
import com.tallenia.bowerchat.ui.chat.adapter.text.IncomingTextViewHolder
import com.tallenia.bowerchat.ui.chat.adapter.text.OutcomingTextViewHolder
import com.tallenia.bowerchat.ui.chat.adapter.undo.IncomingUndoViewHolder
import com.tallenia.bowerchat.ui.chat.adapter.undo.OutcomingUndoHolder

class AdapterBuilder {
    companion object {
        /**
         * ChatKit asks this checker, for each registered content byte, whether a message belongs
         * to that kind. Most branches compare the byte's MessageType with localMessage.type: for
         * example, a message of type AUDIO gives true only for the AUDIO ordinal. Any byte not
         * listed here returns false, so a kind registered in build but missing here would never
         * match.
         */
        val contentChecker = MessageHolders.ContentChecker<LocalMessageUi> { message: LocalMessageUi, type: Byte ->
            if (type == MessageType.GROUP_NOTIFICATION.ordinal.toByte()) {
                return@ContentChecker message.localMessage.type == MessageType.GROUP_NOTIFICATION
            } else if (type == MessageType.CONTACT.ordinal.toByte()) {
                return@ContentChecker message.localMessage.type == MessageType.CONTACT
            } else if (type == MessageType.AUDIO.ordinal.toByte()) {
                return@ContentChecker message.localMessage.type == MessageType.AUDIO
            }else if (type == MessageType.PLACE_LOCATION.ordinal.toByte()) {
                return@ContentChecker message.localMessage.type == MessageType.PLACE_LOCATION
            }else if (type == MessageType.CURRENT_LOCATION.ordinal.toByte()) {
                return@ContentChecker message.localMessage.type == MessageType.CURRENT_LOCATION
            }else if (type == MessageType.DOCUMENT.ordinal.toByte()) {
                return@ContentChecker message.localMessage.type == MessageType.DOCUMENT
            } else if (type == MessageType.UNDO_MESSAGE.ordinal.toByte()) {
                return@ContentChecker message.localMessage.type == MessageType.UNDO_MESSAGE
            } else if (type == MessageType.NONE.ordinal.toByte()) {
                return@ContentChecker message.localMessage.type == MessageType.NONE
            } else if (type == MessageType.UNREAD_MESSAGES_GRAY_LINE.ordinal.toByte()) {
                // The gray new-messages line and the assistant header are chosen by flags on the
                // UI message, not by localMessage.type, so any message with the flag set matches
                // whatever its type.
                return@ContentChecker message.isUseforNewMessages
            } else if (type == MessageType.ASSISTANT_MESSAGE_DATE_COUNTDOWN.ordinal.toByte()) {
                return@ContentChecker message.isAssistantHeader
            }
            false
        }

        /**
         * userJid becomes the ChatKit sender id, which tells incoming rows from outgoing ones;
         * selectionListener receives selection changes from the finished adapter.
         */
        fun build(
            userJid: String,
            payload: ChatPayload,
            selectionListener: MessagesListAdapter.SelectionListener
        ): ChatAdapter {
            // Plain text uses the text config. Each registerContentType call adds one kind, giving
            // an incoming holder and layout and an outgoing holder and layout. Look-alike kinds
            // share classes: both location kinds use the location holders, UNDO_MESSAGE and NONE
            // both use the undo holders (registered without payload), and the gray line and
            // assistant header each use one layout for both directions.
            val holders = MessageHolders()
                .setIncomingTextConfig(
                    IncomingTextViewHolder::class.java,
                    R.layout.income_message_layout,
                    payload
                )
                .setOutcomingTextConfig(
                    OutcomingTextViewHolder::class.java,
                    R.layout.outcome_message_layout,
                    payload
                )
                .registerContentType<IncomingContactViewHolder, OutcomingContactViewHolder>(
                    MessageType.CONTACT.ordinal.toByte(),
                    IncomingContactViewHolder::class.java,
                    payload,
                    R.layout.message_income_type_contact,
                    OutcomingContactViewHolder::class.java,
                    payload,
                    R.layout.message_outcome_type_contact,
                    contentChecker
                )
                .registerContentType<IncomingAudioViewHolder, OutcomingAudioViewHolder>(
                    MessageType.AUDIO.ordinal.toByte(),
                    IncomingAudioViewHolder::class.java,
                    payload,
                    R.layout.message_income_type_audio,
                    OutcomingAudioViewHolder::class.java,
                    payload,
                    R.layout.message_outcome_type_audio,
                    contentChecker
                )
                .registerContentType<IncomingLocationViewHolder, OutcomingLocationViewHolder>(
                    MessageType.PLACE_LOCATION.ordinal.toByte(),
                    IncomingLocationViewHolder::class.java,
                    payload,
                    R.layout.message_income_type_location,
                    OutcomingLocationViewHolder::class.java,
                    payload,
                    R.layout.message_outcome_type_location,
                    contentChecker
                )
                .registerContentType<IncomingLocationViewHolder, OutcomingLocationViewHolder>(
                    MessageType.CURRENT_LOCATION.ordinal.toByte(),
                    IncomingLocationViewHolder::class.java,
                    payload,
                    R.layout.message_income_type_location,
                    OutcomingLocationViewHolder::class.java,
                    payload,
                    R.layout.message_outcome_type_location,
                    contentChecker
                )
                .registerContentType<IncomingDocumentViewHolder, OutcomingDocumentViewHolder>(
                    MessageType.DOCUMENT.ordinal.toByte(),
                    IncomingDocumentViewHolder::class.java,
                    payload,
                    R.layout.message_income_type_document,
                    OutcomingDocumentViewHolder::class.java,
                    payload,
                    R.layout.message_outcome_type_document,
                    contentChecker
                )
                .registerContentType(
                    MessageType.UNREAD_MESSAGES_GRAY_LINE.ordinal.toByte(),
                    NewMessagesIncomingHolder::class.java,
                    payload,
                    R.layout.unread_messages,
                    NewMessagesOutcomingHolder::class.java,
                    payload,
                    R.layout.unread_messages,
                    contentChecker
                )
                .registerContentType(
                    MessageType.ASSISTANT_MESSAGE_DATE_COUNTDOWN.ordinal.toByte(),
                    AssistantMessagesHeaderHolder::class.java,
                    payload,
                    R.layout.assistant_message_header,
                    AssistantMessagesHeaderHolder::class.java,
                    payload,
                    R.layout.assistant_message_header,
                    contentChecker
                )
                .registerContentType<IncomingUndoViewHolder, OutcomingUndoHolder>(
                    MessageType.UNDO_MESSAGE.ordinal.toByte(),
                    IncomingUndoViewHolder::class.java,
                    R.layout.incoming_undo_layout,
                    OutcomingUndoHolder::class.java,
                    R.layout.outcoming_undo_layout,
                    contentChecker
                )
                .registerContentType<IncomingUndoViewHolder, OutcomingUndoHolder>(
                    MessageType.NONE.ordinal.toByte(),
                    IncomingUndoViewHolder::class.java,
                    R.layout.incoming_undo_layout,
                    OutcomingUndoHolder::class.java,
                    R.layout.outcoming_undo_layout,
                    contentChecker
                )
                .registerContentType<IncomingGroupNotificationHolder, OutcomingGroupNotificationHolder>(
                    MessageType.GROUP_NOTIFICATION.ordinal.toByte(),
                    IncomingGroupNotificationHolder::class.java,
                    payload,
                    R.layout.group_notifications,
                    OutcomingGroupNotificationHolder::class.java,
                    payload,
                    R.layout.group_notifications,
                    contentChecker
                )
                .setIncomingImageHolder(IncomingImageViewHolder::class.java, payload)
                .setIncomingImageLayout(R.layout.income_message_image_layout)
                .setOutcomingImageHolder(OutcomingImageViewHolder::class.java, payload)
                .setOutcomingImageLayout(R.layout.outcome_message_image_layout)
                .setDateHeaderLayout(R.layout.date_layout)

            // Whatever calls loadImage must pass the LocalMessageUi itself as payload, because a
            // null or any other payload makes the cast at the start of loadImage throw.
            val imageLoader = PicassoImageLoader()
            val adapter = ChatAdapter(userJid, holders, imageLoader)
            // Date headers are formatted with the app-wide resources; the !! throws if
            // BaseApplication.application is still null when a header is formatted.
            val formatter = DateFormatter.Formatter { date ->
                date.getFormattedForChatText(
                    BaseApplication.application!!.resources
                )
            }
            adapter.setDateHeadersFormatter(formatter)
            // Selection mode is on for every adapter this builds, reporting to the given listener.
            adapter.enableSelectionMode(selectionListener)
            return adapter
        }

        /**
         * The path to load comes from the message in the payload, not from the url argument.
         */
        class PicassoImageLoader : ImageLoader {
            override fun loadImage(imageView: ImageView, url: String?, payload: Any?) {
                val circularProgressDrawable = CircularProgressDrawable(imageView.context)
                circularProgressDrawable.strokeWidth = 5f
                circularProgressDrawable.centerRadius = 30f
                circularProgressDrawable.start()

                val msg: LocalMessageUi = payload as LocalMessageUi
                val path: String?
                // When the message has extras, the row loads the local file: the video file for
                // VIDEO and VIDEO_WITH_TEXT, the image file otherwise. If that file is not set yet,
                // the content thumbnail is used.
                if (msg.localMessage.hasExtra()) {
                    path = (if (msg.localMessage.type == MessageType.VIDEO || msg.localMessage.type == MessageType.VIDEO_WITH_TEXT) {
                        msg.localMessage.extraVideoFile?.video?.localFile?.absoluteFile
                    } else {
                        msg.localMessage.extraImageFile?.image?.localFile?.absoluteFile
                    })?.let { "file://$it" } ?: msg.localMessage.thumbnailFromContent
                } else {
                    path = msg.localMessage.thumbnailFromContent
                }

                // dontAnimate shows the result without a fade, and IMMEDIATE puts this request
                // ahead of lower-priority Glide loads.
                Glide.with(imageView.context).load(path)
                    .dontAnimate()
                    .priority(Priority.IMMEDIATE)
                    .into(imageView)
            }
        }
    }
}
