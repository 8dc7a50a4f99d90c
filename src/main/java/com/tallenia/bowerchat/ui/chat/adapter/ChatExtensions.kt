/*
 * Extension functions and helpers that bind parts of a chat message row and prepare attachment
 * files. The incoming and outgoing variants of each extension pass their own views to one shared
 * private function, so both directions follow the same rules. Row binding covers the bubble shape
 * and group sender title chosen from the neighbouring adapter items, a selection overlay, a
 * circular button added beside non-text bubbles, status, edited, favourite and channel icons, and
 * a reply preview whose original message is read from the database off the main thread. The view
 * tag R.id.bubble_layout on the reply layout ties each preview result to the message it was
 * started for. The file helpers format dates and sizes, open files, and copy or downscale
 * attachments into the per-conversation attachment path.
 */
package com.tallenia.bowerchat.ui.chat.adapter

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.widget.ImageViewCompat

import com.bumptech.glide.Glide
import com.stfalcon.chatkit.messages.MessagesListAdapter
import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.getContactName
import com.tallenia.bowerchat.ui.chat.adapter.base.BaseIncomingMessageViewHolder
import com.tallenia.bowerchat.ui.chat.adapter.base.BaseOutcomingMessageViewHolder
import com.tallenia.bowerchat.ui.chat.adapter.base.ChatPayload
import com.tallenia.bowerchat.ui.chat.adapter.image.IncomingImageViewHolder
import com.tallenia.bowerchat.ui.chat.adapter.image.OutcomingImageViewHolder
import com.tallenia.bowerchat.ui.conversation.ConversationHolder
import com.tallenia.bowerchat.utils.AudioFile
import com.tallenia.bowerchat.utils.ColorUtils
import com.tallenia.bowerchat.utils.DpUtils
import com.tallenia.bowerchat.widget.BubbleLayout
import com.tallenia.bowerchat.widget.RoundLetterView

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

/**
 * Unit sizes in bytes, as Int. GB is 2^30 (1073741824), which fits in Int, and each one is widened
 * to Long when compared with a Long size.
 */
val KB = 1024
val MB = 1024 * 1024
val GB = 1024 * 1024 * 1024

/**
 * For outgoing rows. isOutcoming is true, so the group sender title is always removed here.
 * adapterPosition must index the same list that is passed in.
 */
fun BaseOutcomingMessageViewHolder.setBackgroundType(currentItem: LocalMessageUi,
                                                     list: List<MessagesListAdapter<LocalMessageUi>.Wrapper<Any>>,
                                                     isFavoriteMode: Boolean) {
    setBubbleBackground(true, this.bubbleLayout, currentItem, this.adapterPosition, list, isFavoriteMode)
}

/**
 * Same as the outgoing variant, except that incoming rows can show the group sender title when the
 * message is a group message.
 */
fun BaseIncomingMessageViewHolder.setBackgroundType(currentItem: LocalMessageUi,
                                                    list: List<MessagesListAdapter<LocalMessageUi>.Wrapper<Any>>,
                                                    isFavoriteMode: Boolean) {
    setBubbleBackground(false, this.bubbleLayout, currentItem, this.adapterPosition, list, isFavoriteMode)
}

/**
 * Only isSelected decides the result; currentItem is not read. The row root must be a FrameLayout.
 */
fun BaseIncomingMessageViewHolder.setSelected(currentItem: LocalMessageUi,
                                              itemView: View,
                                              isSelected: Boolean) {
    setSelected(isSelected, itemView)
}

fun BaseOutcomingMessageViewHolder.setSelected(currentItem: LocalMessageUi,
                                               itemView: View,
                                               isSelected: Boolean) {
    setSelected(isSelected, itemView)
}

/**
 * The cast throws ClassCastException for any other root type. The selection drawable is set as the
 * foreground, so it is drawn over the bubble and its children without replacing their backgrounds.
 * Deselecting clears the foreground entirely.
 */
private fun setSelected(isSelected: Boolean, itemView: View) {
    itemView as FrameLayout
    if (isSelected) {
        itemView.foreground = itemView.resources.getDrawable(R.drawable.message_selection)
    } else {
        itemView.foreground = null
    }
}


/**
 * The row view must be a FrameLayout, because the button is added to it as a child that floats
 * beside the bubble.
 */
fun BaseOutcomingMessageViewHolder.setForwardButton(chatPayload: ChatPayload, view: View, message: LocalMessage, isOutcoming: Boolean) {
    setForwardButtonToViewHolder(chatPayload, view as FrameLayout, message, isOutcoming)
}

fun BaseIncomingMessageViewHolder.setForwardButton(chatPayload: ChatPayload, view: View, message: LocalMessage, isOutcoming: Boolean) {
    setForwardButtonToViewHolder(chatPayload, view as FrameLayout, message, isOutcoming)
}

/**
 * Adds a circular, faded button next to the bubble of non-text messages and wires it to the
 * forward callback. The work waits for a pre-draw pass, so the bubble's measured width is known
 * when the button's margin is computed. Rows are recycled, so an existing button found by its id
 * is reused and only gets a new listener for the current message. Nothing is added when the row
 * has no view with id bubble_layout.
 */
private fun setForwardButtonToViewHolder(chatPayload: ChatPayload, view: FrameLayout, message: LocalMessage, isOutcoming: Boolean) {
    // TEXT and UNDO_MESSAGE rows never get a button. LINK passes this check but is filtered out
    // inside the listener.
    if(message.type != MessageType.TEXT && message.type != MessageType.UNDO_MESSAGE) {
        val bubble = view.findViewById<BubbleLayout>(R.id.bubble_layout)
        if (bubble != null) {
            bubble.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    val observer = bubble.viewTreeObserver
                    if (observer.isAlive) {
                        // The listener removes itself after its first pass, as long as the
                        // observer is alive, so the lookup and add run once per registration.
                        view.viewTreeObserver.removeOnPreDrawListener(this)
                    }
                    // 1231234 is the id given to the button below. Finding it means this row
                    // already has a button, and adding another would stack a duplicate.
                    var button = view.findViewById<AppCompatImageView>(1231234)
                    if(button != null){
                        setClickListenersToForwardButton(chatPayload, button, message)
                        return true
                    }
                    // LINK messages reach this point but get no button; the listener simply
                    // returns true.
                    if (message.type != MessageType.TEXT && message.type != MessageType.LINK) {
                        button = AppCompatImageView(view.context)
                        // Padding and elevation are in raw pixels, not dp.
                        button.setPadding(16, 16, 16, 16)
                        button.setImageDrawable(
                            ContextCompat.getDrawable(
                                view.context,
                                R.drawable.ic_reply_black_24dp
                            )
                        )
                        button.setBackgroundResource(R.drawable.circle)
                        button.backgroundTintList = ColorStateList.valueOf((Color.BLACK))
                        button.elevation = 3f
                        button.id = 1231234
                        button.alpha = 0.3f
                        // The button is faded to 30% opacity and the icon is turned half a turn.
                        button.setRotation(180f)

                        val width = DpUtils.pxFromDp(view.context, 35f).toInt()
                        var margin = ScreenWidthHelper.getWidth(view.context)

                        // Example: with a 1080 px screen, a 600 px bubble and a 105 px button (35
                        // dp at density 3), the margin is 1080 - 600 - 157.5 = 322.5, truncated to
                        // 322. The button then spans 322 to 427 from its gravity edge, which
                        // leaves half a button width (52.5 px) between it and a bubble aligned to
                        // the opposite edge.
                        margin = (margin - bubble.width - (width * 1.5)).toInt()

                        // Outgoing rows place the button at the start edge using marginStart, and
                        // incoming rows at the end edge using marginEnd. Both are centred
                        // vertically.
                        val buttonLp = FrameLayout.LayoutParams(width, width, if (isOutcoming) Gravity.START or Gravity.CENTER_VERTICAL else Gravity.END or Gravity.CENTER_VERTICAL)
                        if (isOutcoming) {
                            buttonLp.marginStart = margin
                        } else buttonLp.marginEnd = margin

                        button.layoutParams = buttonLp
                        view.addView(button)

                        setClickListenersToForwardButton(chatPayload, button, message)
                        return true
                    }
                    // Returning true in every branch lets the current frame draw. The added button
                    // appears in the following layout pass.
                    return true
                }
            })
        }
    }
}

/**
 * Replaces any earlier click listener on a reused button, so a tap always forwards the message
 * this row was last bound to.
 */
private fun setClickListenersToForwardButton(chatPayload: ChatPayload, button: ImageView, localMessage: LocalMessage){
    button.setOnClickListener(object : View.OnClickListener {
        override fun onClick(view: View?) {
            chatPayload.chatItems.onClickForward(localMessage)
        }
    })
}

/**
 * Collects the message ids in list order. Duplicates are kept, and an empty list gives an empty
 * result.
 */
private fun ArrayList<LocalMessage>.toMessageIds(): ArrayList<String> {
    val ids = ArrayList<String>()
    for (message in this) {
        ids.add(message.id)
    }
    return ids
}

/**
 * Chooses the bubble's shape (TOP, MIDDLE or BOTTOM) from the items at adapterPosition - 1 and +
 * 1, and shows or hides the group sender title. A Date neighbour acts as a group boundary.
 * Otherwise the shape depends on whether the neighbours share the sender and are TEXT messages.
 * Every path ends in exactly one final setType, and a later call in the same branch overrides an
 * earlier one.
 */
private fun setBubbleBackground(isOutcoming : Boolean, bubbleLayout: BubbleLayout?, currentItem: LocalMessageUi,
                                adapterPosition: Int, list: List<MessagesListAdapter<LocalMessageUi>.Wrapper<Any>>,
                                isFavoriteMode: Boolean) {
    if (bubbleLayout == null)
        return
    val currentMessageType = currentItem.localMessage.type
    // Scheduled messages are drawn with the assistant styling of the bubble.
    bubbleLayout.setIsAssistantMessage(currentItem.localMessage.isScheduledMessage)

    // In favourite mode every row is treated as a group row. Otherwise the flag comes from the
    // item's own message, and an item that is not a LocalMessageUi is never a group row.
    var isGroup: Boolean = if (list[adapterPosition].item is LocalMessageUi) {
        if(isFavoriteMode)
            true
        else
            (list[adapterPosition].item as LocalMessageUi).localMessage.isGroupMessage
    }else
        false

    // Favourite mode also writes isGroupMessage = true into the list item's message, so the flag
    // stays set on that object after this call.
    if(isFavoriteMode){
        (list[adapterPosition].item as LocalMessageUi).localMessage.isGroupMessage = true
    }

    // A forced-top item skips all neighbour checks.
    if (currentItem.isForceMessageTypeTop) {
        bubbleLayout.setType(BubbleLayout.TYPE.TOP, currentMessageType, true)
        if(isGroup){
            addGroupMessageNameSection(bubbleLayout, currentItem.localMessage, isOutcoming)
        }
        return
    }
    try {
        // Index 0 has no previous item and the last index has no next item. Both become null and
        // count as a different sender in the checks below.
        val previousItem = if (adapterPosition == 0) null else list[adapterPosition - 1].item
        val nextItem = if (adapterPosition == list.size - 1) null else list[adapterPosition + 1].item
        // When the item at index - 1 is a date header, the bubble is BOTTOM and any group title is
        // removed, whatever the next item is.
        if (previousItem is Date) {
            bubbleLayout.setType(BubbleLayout.TYPE.BOTTOM, currentMessageType, true)
            if(isGroup){
                bubbleLayout.removeGroupTitle()
            }
            return
        }
        // When the item at index + 1 is a date header, the bubble is TOP and carries the group
        // title.
        if (nextItem is Date) {
            bubbleLayout.setType(BubbleLayout.TYPE.TOP, currentMessageType, true)
            if(isGroup){
                addGroupMessageNameSection(bubbleLayout, currentItem.localMessage, isOutcoming)
            }
            return
        }

        // Past the Date checks, a neighbour is cast to LocalMessageUi. Any other item type throws
        // here, and the catch below applies TOP.
        val previousItemFull = if (adapterPosition == 0) null else list[adapterPosition - 1].item as LocalMessageUi
        val nextItemFull = if (adapterPosition == list.size - 1) null else list[adapterPosition + 1].item as LocalMessageUi

        // Both neighbours come from the same sender. The three checks below can all run, and the
        // last matching setType wins.
        if (previousItemFull?.localMessage?.fromId == currentItem.localMessage.fromId && nextItemFull?.localMessage?.fromId == currentItem.localMessage.fromId) {
            // Example: TEXT before and TEXT after gives MIDDLE with no title. The next two checks
            // cannot match in that case.
            if(previousItemFull!!.localMessage!!.type == MessageType.TEXT && nextItemFull!!.localMessage!!.type == MessageType.TEXT) {
                bubbleLayout.setType(BubbleLayout.TYPE.MIDDLE, currentMessageType, true)
                if(isGroup){
                    bubbleLayout.removeGroupTitle()
                }
            }

            // Example: IMAGE before and TEXT after gives BOTTOM. IMAGE before and IMAGE after
            // first sets BOTTOM here, and the next check replaces it with TOP.
            if(previousItemFull!!.localMessage!!.type != MessageType.TEXT) {
                bubbleLayout.setType(BubbleLayout.TYPE.BOTTOM, currentMessageType, false)
                if(isGroup){
                    // In this branch the next item already shares the sender, so the title is
                    // added only when that item is a GROUP_NOTIFICATION and removed otherwise.
                    if(nextItemFull!!.localMessage.fromId == currentItem.localMessage.fromId){
                        if(nextItemFull!!.localMessage.type == MessageType.GROUP_NOTIFICATION){
                            addGroupMessageNameSection(bubbleLayout, currentItem.localMessage, isOutcoming)
                        }else{
                            bubbleLayout.removeGroupTitle()
                        }
                    }else{
                        addGroupMessageNameSection(bubbleLayout, currentItem.localMessage, isOutcoming)
                    }
                }
            }

            // Example: TEXT before and VIDEO after gives TOP. The same group-title rule as above
            // applies.
            if(nextItemFull!!.localMessage!!.type != MessageType.TEXT) {
                bubbleLayout.setType(BubbleLayout.TYPE.TOP, currentMessageType, false)
                if(isGroup){
                    if(nextItemFull!!.localMessage.fromId == currentItem.localMessage.fromId){
                        if(nextItemFull!!.localMessage.type == MessageType.GROUP_NOTIFICATION){
                            addGroupMessageNameSection(bubbleLayout, currentItem.localMessage, isOutcoming)
                        }else{
                            bubbleLayout.removeGroupTitle()
                        }
                    }else{
                        addGroupMessageNameSection(bubbleLayout, currentItem.localMessage, isOutcoming)
                    }
                }
            }
            return

        }
        // Reached when at least one neighbour differs in sender or is missing. A differing or
        // missing next item wins, giving TOP with the title, even if the previous item also
        // differs.
        if (nextItemFull?.localMessage?.fromId != currentItem.localMessage.fromId) {
            bubbleLayout.setType(BubbleLayout.TYPE.TOP, currentMessageType, true)
            if(isGroup){
                addGroupMessageNameSection(bubbleLayout, currentItem.localMessage, isOutcoming)
            }
            return
        }
        // Only the previous item differs here, including index 0, while the next item shares the
        // sender. The bubble is BOTTOM, and the title appears only if that next item is a
        // GROUP_NOTIFICATION.
        if (previousItemFull?.localMessage?.fromId != currentItem.localMessage.fromId) {
            bubbleLayout.setType(BubbleLayout.TYPE.BOTTOM, currentMessageType, true)
            if(isGroup){
                if(nextItemFull!!.localMessage.fromId == currentItem.localMessage.fromId){
                    if(nextItemFull!!.localMessage.type == MessageType.GROUP_NOTIFICATION){
                        addGroupMessageNameSection(bubbleLayout, currentItem.localMessage, isOutcoming)
                    }else{
                        bubbleLayout.removeGroupTitle()
                    }
                }else{
                    addGroupMessageNameSection(bubbleLayout, currentItem.localMessage, isOutcoming)
                }
            }
            return
        }
    } catch (e: Exception) {
        e.printStackTrace()
        bubbleLayout.setType(BubbleLayout.TYPE.TOP, currentMessageType, true)
        if(isGroup){
            addGroupMessageNameSection(bubbleLayout, currentItem.localMessage, isOutcoming)
        }
    }
}

/**
 * The title is shown only for incoming messages whose isGroup() is true. Outgoing rows and
 * one-to-one messages always have it removed.
 */
private fun addGroupMessageNameSection(bubbleLayout: BubbleLayout?, localMessage: LocalMessage, isOutcoming: Boolean){
    if(localMessage.isGroup() && !isOutcoming){
        bubbleLayout?.setGroupTitleName(localMessage.fromId, localMessage.type)
    }else{
        bubbleLayout?.removeGroupTitle()
    }
}

/**
 * Matches the extension of the name exactly and case-sensitively, so "PDF" or a name without an
 * extension gets the unknown-file icon. Old and new Office extensions share one icon each.
 */
fun ImageView.setDocumentIcon(fileName: String){
    val file = File(fileName)
    when(file.extension) {
        "doc" -> {
            setImageResource(R.drawable.word)
        }
        "pdf" -> {
            setImageResource(R.drawable.pdf)
        }
        "ppt" -> {
            setImageResource(R.drawable.powerpoint)
        }
        "txt" -> {
            setImageResource(R.drawable.txt_icon)
        }
        "xls" -> {
            setImageResource(R.drawable.excel)
        }
        "docx" -> {
            setImageResource(R.drawable.word)
        }
        "pptx" -> {
            setImageResource(R.drawable.powerpoint)
        }
        "xlsx" -> {
            setImageResource(R.drawable.excel)
        }
        else -> {
            setImageResource(R.drawable.icon_file_unknown)
        }
    }

}

/**
 * Opens a file in another app with ACTION_VIEW. On API 24 and up, the file is shared through a
 * FileProvider content URI under the authority packageName + ".provider", so the file must lie
 * inside that provider's configured paths. Below 24 a plain file URI is used.
 */
fun openFile(context: Context, file: File){
    try {
        val intent: Intent
        if (Build.VERSION.SDK_INT >= 24) {
            val apkURI = FileProvider.getUriForFile(
                context,
                context.packageName + ".provider", file
            )
            intent = Intent(Intent.ACTION_VIEW)
            intent.data = apkURI
            // Assigning flags replaces any others, leaving only read permission for the content
            // URI. No MIME type is set on this path, and the intent is started without a chooser.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            context.startActivity(intent)
        } else {
            intent = Intent(Intent.ACTION_VIEW)
            val uri = Uri.fromFile(file)
            // The MIME type comes from the path's extension and may be null, in which case the
            // data is set without a type.
            val mimeType = getMimeType(file.absolutePath)
            intent.setDataAndType(uri, mimeType)
            val pendingOpen = Intent.createChooser(intent, context.getString(R.string.open_file))
            // NEW_TASK lets the chooser start from a non-Activity context.
            pendingOpen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(pendingOpen)
        }
    }catch (ex: Exception){
        // Any failure, such as no app handling the intent or a file outside the provider paths,
        // ends in a short toast and is not rethrown.
        Toast.makeText(context, context.getString(R.string.cannot_open_file), Toast.LENGTH_SHORT).show()
    }
}

/**
 * Uses the platform extension-to-type table. A path with no recognisable extension yields an empty
 * extension, which maps to no type, so null is returned.
 */
fun getMimeType(url: String): String? {
    var type: String? = null
    val extension = MimeTypeMap.getFileExtensionFromUrl(url)
    if (extension != null) {
        val mime = MimeTypeMap.getSingleton()
        type = mime.getMimeTypeFromExtension(extension)
    }
    return type
}

/**
 * Gives "yesterday", the time as HH:mm for today, or a full day-month-year date for anything else,
 * including future days. Days are compared by year plus day-of-year in the default time zone.
 */
fun Date.getFormattedText(resources: Resources): String{
    val calendar = Calendar.getInstance()
    // "Yesterday" is now minus one day, and Calendar rolls across the year boundary. Example: on 1
    // January, a date of 31 December of the previous year matches both year and day-of-year.
    calendar.add(Calendar.DAY_OF_YEAR, -1)
    val today = Calendar.getInstance()
    val date = Calendar.getInstance()
    date.time = this
    if (calendar[Calendar.YEAR] == date[Calendar.YEAR] && calendar[Calendar.DAY_OF_YEAR] == date[Calendar.DAY_OF_YEAR]) {
        return resources.getString(R.string.yesterday)
    } else if (today[Calendar.YEAR] == date[Calendar.YEAR] && today[Calendar.DAY_OF_YEAR] == date[Calendar.DAY_OF_YEAR]) {
        // Patterns use the default locale, so month names in the full date are localised.
        val sdf = SimpleDateFormat("HH:mm")
        return sdf.format(this)
    } else {
        val sdf = SimpleDateFormat("dd MMMM yyyy")
        return sdf.format(this)
    }
}

/**
 * Same day comparison as getFormattedText, but today's date shows the "today" string instead of a
 * time.
 */
fun Date.getFormattedForChatText(resources: Resources): String{
    val calendar = Calendar.getInstance()
    calendar.add(Calendar.DAY_OF_YEAR, -1)
    val today = Calendar.getInstance()
    val date = Calendar.getInstance()
    date.time = this
    if (calendar[Calendar.YEAR] == date[Calendar.YEAR] && calendar[Calendar.DAY_OF_YEAR] == date[Calendar.DAY_OF_YEAR]) {
        return resources.getString(R.string.yesterday)
    } else if (today[Calendar.YEAR] == date[Calendar.YEAR] && today[Calendar.DAY_OF_YEAR] == date[Calendar.DAY_OF_YEAR]) {
        return resources.getString(R.string.today)
    } else {
        val sdf = SimpleDateFormat("dd MMMM yyyy")
        return sdf.format(this)
    }
}

/**
 * Picks the largest unit not above the size and prints three decimals, then removes every ",001",
 * ",000" or ".001" text from the result. Negative input returns a fixed warning text instead of a
 * size.
 */
fun getDocumentSize(byteNum: Long): String{
    return if(byteNum < 0) "shouldn't be less than zero!"
    else if(byteNum < KB) {
        // Example: 500 bytes becomes 500.0005 before formatting to three decimals.
        val doubleBytes = (byteNum.toDouble())+0.0005
        String.format("%.3fB",doubleBytes )
            .replace(",001", "")
            .replace(",000", "")
            .replace(".001", "")
    } else if(byteNum < MB) {
        // byteNum / KB is Long division, so the fraction is dropped before 0.0005 is added.
        // Example: 1536 bytes gives quotient 1, then 1.0005. The MB and GB branches divide the
        // same way.
        val doubleKBytes = byteNum / KB + 0.0005
        String.format("%.3fKB", doubleKBytes
            .toDouble())
            .replace(",001", "")
            .replace(",000", "")
            .replace(".001", "")
    } else if(byteNum < GB) {
        val doubleMBytes = byteNum / MB + 0.0005
        String.format("%.3fMB", doubleMBytes
            .toDouble())
            .replace(",001", "")
            .replace(",000", "")
            .replace(".001", "")
    } else {
        val doubleGBytes = byteNum / GB + 0.0005
        String.format("%.3fGB", doubleGBytes
            .toDouble())
            .replace(",001", "")
            .replace(",000", "")
            .replace(".001", "")
    }
}

//viewholders
fun OutcomingImageViewHolder.setDuration(message: LocalMessage){
    // Shows the duration badge on video rows and hides it for every other type.
    setDurationToVideoViewHolders(message, this.durationContainer, this.duration)
}

fun IncomingImageViewHolder.setDuration(message: LocalMessage){
    setDurationToVideoViewHolders(message, this.durationContainer, this.duration)
}

/**
 * For VIDEO and VIDEO_WITH_TEXT, the duration is read from the video extras when extras exist, and
 * otherwise from a "duration" key in the message content parsed as JSON. Text that already
 * contains ":" is shown as it is. Any other value is read as seconds.
 */
private fun setDurationToVideoViewHolders(message: LocalMessage, durationContainer: View, duration: TextView){
    if(message.type == MessageType.VIDEO_WITH_TEXT || message.type == MessageType.VIDEO) {
        durationContainer.visibility = View.VISIBLE
        if( message.extras != null) {
            val durTime = message.extraVideoFile?.video?.duration
            if(durTime!!.contains(":")) {
                duration.text = durTime
            }else {
                // Example: "125.7" becomes 125 seconds, which is shown as "02:05". Minutes are not
                // capped at 59, so 3725 shows "62:05".
                val durTimeStr = durTime.toDouble().toInt()
                val minutes = String.format("%02d", durTimeStr / 60)
                val seconds = String.format("%02d", durTimeStr % 60)
                val durTimeDisplay = "$minutes:$seconds"
                duration.text = durTimeDisplay
            }
        } else {
            // Without extras, the content must be JSON with a "duration" string. Other content
            // throws here.
            val durTime = message.content?.toJson()!!.getString("duration")
            if(durTime.contains(":")) {
                duration.text = durTime
            }else{
                val durTimeStr = durTime.toDouble().toInt()
                val minutes= String.format("%02d", durTimeStr / 60)
                val seconds= String.format("%02d", durTimeStr % 60)
                val durTimeDisplay = "$minutes:$seconds"
                duration.text = durTimeDisplay
            }
        }
    } else
        durationContainer.visibility = View.GONE
}

fun IncomingImageViewHolder.setTitle(message: LocalMessage){
    setTitleToImageViewHolders(message, this.title)
}

fun OutcomingImageViewHolder.setTitle(message: LocalMessage){
    setTitleToImageViewHolders(message, this.title)
}

/**
 * Only IMAGE_WITH_TEXT and VIDEO_WITH_TEXT can show a title. Every other type hides it.
 */
private fun setTitleToImageViewHolders(message: LocalMessage, title: TextView){
    if(message.type == MessageType.IMAGE_WITH_TEXT || message.type == MessageType.VIDEO_WITH_TEXT) {
        // An empty content string means the title comes from the image or video extras, and a null
        // or empty title there hides the view.
        if (message.content == "") {
            val msgTitle = if(message.type == MessageType.IMAGE_WITH_TEXT)
                message.extraImageFile?.title
            else
                message.extraVideoFile?.video?.title
            if (msgTitle != null && msgTitle != "") {
                title.text = msgTitle
                title.visibility = View.VISIBLE
            } else
                title.visibility = View.GONE
        } else {
            // Non-empty content is parsed as JSON, and the view is shown only when it has a
            // "title" key.
            val content = message.content?.toJson()
            if (content!!.has("title")) {
                title.text = content.getString("title")
                title.visibility = View.VISIBLE
            } else
                title.visibility = View.GONE
        }
    } else
        title.visibility = View.GONE
}

/**
 * Media, location and scheduled messages get a white tint and every other type the message-time
 * colour. The icon is visible only when the message is edited.
 */
fun setEditedStatus(edit: ImageView, message: LocalMessage){
    if(message.type == MessageType.VIDEO_WITH_TEXT || message.type == MessageType.VIDEO
        || message.type == MessageType.IMAGE || message.type == MessageType.IMAGE_WITH_TEXT
        || message.type == MessageType.PLACE_LOCATION || message.type == MessageType.CURRENT_LOCATION
        || message.isScheduledMessage) {
        edit.imageTintList = ColorStateList.valueOf(edit.resources.getColor(R.color.white))
    } else {
        edit.imageTintList = ColorStateList.valueOf(edit.resources.getColor(R.color.chatMessageTime))
    }

    if(message.isEdited)
        edit.visibility = View.VISIBLE
    else
        edit.visibility = View.GONE
}

/**
 * Undo messages always hide the icon. Otherwise it follows the same tint rule as the edited icon
 * and is visible only for multi-messages.
 */
fun setMessageChannelStatus(channel: ImageView, message: LocalMessage){
    if(message.type == MessageType.UNDO_MESSAGE) {
        channel.visibility = View.GONE
        return
    }
    if(message.type == MessageType.VIDEO_WITH_TEXT || message.type == MessageType.VIDEO
        || message.type == MessageType.IMAGE || message.type == MessageType.IMAGE_WITH_TEXT
        || message.type == MessageType.PLACE_LOCATION || message.type == MessageType.CURRENT_LOCATION
        || message.isScheduledMessage) {
        channel.imageTintList = ColorStateList.valueOf(channel.resources.getColor(R.color.white))
    } else {
        channel.imageTintList = ColorStateList.valueOf(channel.resources.getColor(R.color.chatMessageTime))
    }

    if(message.isMultiMessage)
        channel.visibility = View.VISIBLE
    else
        channel.visibility = View.GONE
}

/**
 * Undo messages hide the icon before any tint is applied. Otherwise visibility follows
 * isFavoriteMessage, and the tint follows the same media, location and scheduled rule.
 */
fun setMessageFavoriteStatus(favorite: ImageView, message: LocalMessage){
    if(message.type == MessageType.UNDO_MESSAGE) {
        favorite.visibility = View.GONE
        return
    }

    if(message.isFavoriteMessage)
        favorite.visibility = View.VISIBLE
    else
        favorite.visibility = View.GONE

    if(message.type == MessageType.VIDEO_WITH_TEXT || message.type == MessageType.VIDEO
        || message.type == MessageType.IMAGE || message.type == MessageType.IMAGE_WITH_TEXT
        || message.type == MessageType.PLACE_LOCATION || message.type == MessageType.CURRENT_LOCATION
        || message.isScheduledMessage) {
        ImageViewCompat.setImageTintList(favorite, AppCompatResources.getColorStateList(favorite.context, R.color.white));
    } else {
        ImageViewCompat.setImageTintList(favorite, AppCompatResources.getColorStateList(favorite.context, R.color.chatMessageTime));
    }
}

/**
 * Binds the quoted-message strip of a row. With no repliedMsgId the strip is hidden and its tag
 * cleared. Otherwise the strip is shown, taps are routed, and the original message is loaded on
 * the IO dispatcher. The strip is then filled on the UI thread according to the original's type.
 * If the original is not found, the sender and text views keep whatever they showed before.
 */
fun setReplyView(replied_layout: View?, replayOriginalSender: TextView?, replayOriginalMessage: TextView?,
                 replyThumbnail: ImageView?, replyRoundLetterView: RoundLetterView?,
                 locationPin: ImageView?, message: LocalMessageUi, payload: ChatPayload,
                 view: View){
    if(message.localMessage.repliedMsgId == null){
        replied_layout?.visibility = View.GONE
        replied_layout?.setTag(R.id.bubble_layout, null)
    }else{
        if(message.localMessage != null && message.localMessage.repliedMsgId != null ) {
            replied_layout?.visibility = View.VISIBLE

            // Touches on the strip are passed on to the row view, so pressed feedback and long
            // presses still reach the row. Returning true keeps the strip as the consumer of the
            // gesture.
            replied_layout?.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(view1: View?, event: MotionEvent?): Boolean {
                    val action = event?.action
                    when(action){
                        MotionEvent.ACTION_DOWN -> {
                            view.onTouchEvent(event)
                        }
                        MotionEvent.ACTION_UP -> {
                            // On release, the row gets a cancelled copy of the event instead of
                            // the real up event, so it ends its pressed state without treating the
                            // release as its own click. The replied-message callback then runs.
                            val cancelEvent = MotionEvent.obtain(event)
                            cancelEvent.setAction(MotionEvent.ACTION_CANCEL)
                            view.onTouchEvent(cancelEvent)
                            payload.chatItems.repliedMessageClicked(message.localMessage.repliedMsgId!!)
                        }
                        else -> {
                            view.onTouchEvent(event)
                        }
                    }
                    return true
                }
            })

            val bindId = message.localMessage.id
            // The row's message id is stored in the strip's tag before the load starts. A recycled
            // strip rebound to another message will hold a different tag by the time the result
            // arrives.
            replied_layout?.setTag(R.id.bubble_layout, bindId)
            GlobalScope.launch (Dispatchers.IO) {
                val dao = payload.chatItems.getDatabase().messageDao()
                val repliedMessage = dao.getMessageSync(message.localMessage.repliedMsgId!!)

                // getContext() must return an AppCompatActivity, since the result is posted with
                // runOnUiThread on it.
                val activity = payload.chatItems.getContext() as AppCompatActivity
                activity.runOnUiThread {
                    if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                    // Drops a stale result when the strip is now bound to another message, or when
                    // the activity is finishing or destroyed.
                    if (replied_layout != null && replied_layout.getTag(R.id.bubble_layout) != bindId) return@runOnUiThread
                    // The thumbnail, letter avatar and location pin are reset first, because a
                    // recycled strip may still show them from an earlier message. Each type below
                    // turns on only what it needs.
                    replyThumbnail?.visibility = View.GONE
                    replyThumbnail?.setImageBitmap(null)
                    replyRoundLetterView?.visibility = View.GONE
                    locationPin?.visibility = View.GONE

                    if(repliedMessage != null){
                        // The sender label is the contact name for the part of fromId before "@".
                        replayOriginalSender?.text = getNameWithJid(view.context, repliedMessage.fromId)

                        when(repliedMessage.type) {
                            MessageType.AUDIO -> {
                                try {
                                    replayOriginalMessage?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reply_audio,
                                        0,
                                        0,
                                        0)
                                }catch (exception: Exception){}

                                // The duration text comes from AudioFile for the audio file in the
                                // original message's extras.
                                val duration = AudioFile.getDuration(repliedMessage.audiofileFromExtras)

                                replayOriginalMessage?.text = activity.getString(R.string.audio_message) + ": (${duration})"
                            }
                            MessageType.VIDEO, MessageType.VIDEO_WITH_TEXT -> {
                                try {
                                    replayOriginalMessage?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reply_video,
                                        0,
                                        0,
                                        0)
                                }catch (ex: Exception) {
                                }

                                replyThumbnail?.visibility = View.VISIBLE

                                // Glide loads the original's image URL into the thumbnail, with a
                                // reply-image placeholder while it loads.
                                Glide.with(activity)
                                    .load(LocalMessageUi(repliedMessage).imageUrl)
                                    .placeholder(R.drawable.ic_reply_image)
                                    .into(replyThumbnail!!)

                                // Same duration rules as the video badge: extras first, then the
                                // "duration" key in the JSON content. Text containing ":" is shown
                                // as it is, and anything else is read as seconds and shown as
                                // mm:ss.
                                if (repliedMessage.extras != null) {
                                    val durTime = repliedMessage.extraVideoFile?.video?.duration
                                    if (durTime!!.contains(":")) {
                                        replayOriginalMessage?.text = activity.getString(R.string.video_message) + ": ($durTime)"
                                    } else {
                                        val durTimeStr = durTime.toDouble().toInt()
                                        val minutes = String.format("%02d", durTimeStr / 60)
                                        val seconds = String.format("%02d", durTimeStr % 60)
                                        val durTimeDisplay = "$minutes:$seconds"
                                        replayOriginalMessage?.text = activity.getString(R.string.video_message) + ": ($durTimeDisplay)"
                                    }
                                } else {
                                    val durTime = repliedMessage.content?.toJson()!!.getString("duration")
                                    if (durTime.contains(":")) {
                                        replayOriginalMessage?.text = activity.getString(R.string.video_message) + ": ($durTime)"
                                    } else {
                                        val durTimeStr = durTime.toDouble().toInt()
                                        val minutes = String.format("%02d", durTimeStr / 60)
                                        val seconds = String.format("%02d", durTimeStr % 60)
                                        val durTimeDisplay = "$minutes:$seconds"
                                        replayOriginalMessage?.text = activity.getString(R.string.video_message) + ": ($durTimeDisplay)"
                                    }
                                }
                            }
                            MessageType.CONTACT -> {
                                try {
                                    replayOriginalMessage?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reply_contact,
                                        0,
                                        0,
                                        0)
                                }catch (ex: Exception) { }

                                replyThumbnail?.visibility = View.VISIBLE
                                replyRoundLetterView?.visibility = View.VISIBLE

                                try {
                                    // The contact card is read as JSON from the original's text.
                                    // Name and surname are joined as stored. The letter avatar
                                    // shows the first character in upper case, with a colour that
                                    // ColorUtils derives from that character.
                                    val json = LocalMessageUi(repliedMessage).text?.toJson()
                                    var name = json?.getString("name")
                                    if(json!!.has("surname")){
                                        name += json.getString("surname")
                                    }

                                    replyRoundLetterView?.titleText = name?.take(1)?.uppercase(Locale.getDefault())
                                    replyRoundLetterView?.setBackgroundColor(ColorUtils.getRandomMaterialColor(name?.take(1)?.uppercase(Locale.getDefault())))

                                    replayOriginalMessage?.text = activity.getString(R.string.contact) + ": $name"
                                }catch (ex: JSONException) {
                                    ex.printStackTrace()
                                }
                            }
                            MessageType.CURRENT_LOCATION, MessageType.PLACE_LOCATION -> {
                                try {
                                    replayOriginalMessage?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reply_location,0,0,0)
                                }catch (ex: Exception){}
                                replayOriginalMessage?.text = activity.getString(R.string.location)

                                replyThumbnail?.visibility = View.VISIBLE
                                locationPin?.visibility = View.VISIBLE

                                try{
                                    // Latitude and longitude from the JSON text are put into a
                                    // static-map image request and loaded into the thumbnail.
                                    // Missing or malformed coordinates hide the thumbnail again.
                                    val latLng = LocalMessageUi(repliedMessage).text?.toJson()
                                    val longitude = latLng!!.getDouble("longitude")
                                    val latitude = latLng.getDouble("latitude")
                                    val staticMapLink = "http://maps.google.com/maps/api/staticmap?center=$latitude,$longitude&zoom=15&size=500x300&sensor=false&key=YOUR_API_KEY"

                                    Glide.with(activity)
                                        .load(staticMapLink)
                                        .into(replyThumbnail!!)
                                }catch (ex: JSONException) {
                                    ex.printStackTrace()
                                    replyThumbnail?.visibility = View.GONE
                                }
                            }
                            MessageType.IMAGE, MessageType.IMAGE_WITH_TEXT -> {
                                try {
                                    replayOriginalMessage?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reply_image,0,0,0)
                                }catch (ex: Exception){}
                                replayOriginalMessage?.text = activity.getString(R.string.photo)

                                replyThumbnail?.visibility = View.VISIBLE
                                Glide.with(activity)
                                    .load(LocalMessageUi(repliedMessage).imageUrl)
                                    .placeholder(R.drawable.ic_reply_image)
                                    .into(replyThumbnail!!)
                            }
                            MessageType.TEXT, MessageType.LINK -> {
                                try {
                                    replayOriginalMessage?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                }catch (ex: Exception){}
                                // Text and link replies quote the original content directly and
                                // clear any icon left from an earlier binding.
                                replayOriginalMessage?.text = repliedMessage.content
                            }
                            MessageType.DOCUMENT -> {
                                try {
                                    replayOriginalMessage?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reply_document,0,0,0);
                                }catch (ex: Exception){}

                                try {
                                    val json = repliedMessage.content?.toJson()
                                    // Shows the "fileName" from the JSON content. Any failure
                                    // falls back to the plain document label.
                                    val name = json!!.getString("fileName")
                                    replayOriginalMessage?.text = activity.getString(R.string.document) + ": $name"
                                }catch (ex: Exception) {
                                    replayOriginalMessage?.text = activity.getString(R.string.document)
                                }
                            }
                            else -> {}
                        }
                    }
                }
            }
        }
    }
}

/**
 * Takes the text before the first "@", or the whole string if there is none, and looks up the
 * contact name for it. Example: "user@host" looks up "user".
 */
fun getNameWithJid(context: Context, jid: String): String{
    val bindedAddress = jid.split("@")[0]
    return getContactName(context, bindedAddress)
}

/**
 * Outgoing rows always show the status icon. Incoming rows always hide it, and the conversation
 * list leaves its visibility unchanged.
 */
fun BaseOutcomingMessageViewHolder.setStatus(status: ImageView, message: LocalMessage){
    status.visibility = View.VISIBLE
    setMessageStatus(false, status, message)
}

fun BaseIncomingMessageViewHolder.setStatus(status: ImageView, message: LocalMessage){
    status.visibility = View.GONE
}

fun ConversationHolder.setStatus(status: ImageView, message: LocalMessage){
    setMessageStatus(true, status, message)
}


/**
 * Sets the status icon and tint for a message. The chat screen uses white for media, location and
 * scheduled messages, and the conversation list keeps the default colours. A scheduled message
 * whose time is still in the future shows the assistant icon instead of any delivery status.
 */
private fun setMessageStatus(isConversationScreen: Boolean, status: ImageView, message: LocalMessage){
    // For one-to-one messages the status is derived from the timestamps and written back into the
    // message. The status only moves forward, so when both timestamps are positive it stays SEEN.
    if(!message.isGroup()) {
        if(message.seenTimeStamp > 0)
            message.status = MessageStatus.SEEN
        // This check runs after the seen check, so a message with both timestamps positive ends as
        // RECEIVED. With only seenTimeStamp positive it ends as SEEN, and with neither timestamp
        // positive the stored status is kept.
        if(message.arrivedTimeStamp > 0)
            message.status = MessageStatus.RECEIVED
    }
    // SEEN uses its own colour, and every other status uses the message-time colour unless the
    // chat-screen rule below makes both white.
    var seenColor = status.resources.getColor(R.color.green_color_picker)
    var colorId = status.resources.getColor(R.color.chatMessageTime)

    if(!isConversationScreen) {//if not ConversationScreen, then VideoWithText, Video, etc.
        if(message.type == MessageType.VIDEO_WITH_TEXT || message.type == MessageType.VIDEO
            || message.type == MessageType.IMAGE || message.type == MessageType.IMAGE_WITH_TEXT
            || message.type == MessageType.PLACE_LOCATION || message.type == MessageType.CURRENT_LOCATION
            || message.isScheduledMessage)  {

            seenColor = status.resources.getColor(R.color.white)//if VideoWithText, Video, etc., then ChatMessageTime color is white
            colorId = status.resources.getColor(R.color.white)//if VideoWithText, Video, etc., then ChatMessageTime color is white
        }

        if(message.isScheduledMessage)  {
            seenColor = status.resources.getColor(R.color.white)//if assistan message, then ChatMessageTime and ChatMessageStatus colors is white
            colorId = status.resources.getColor(R.color.white)//if assistan message, then ChatMessageTime and ChatMessageStatus colors is white
        }
    }

    // The time comparison uses the device clock. Once the scheduled time has passed, the normal
    // status icons apply.
    if(message.isScheduledMessage && message.messageTimeStamp > System.currentTimeMillis()){
        status.setImageResource(R.drawable.assistan_icon)
        if(isConversationScreen) {
            status.imageTintList =
                ColorStateList.valueOf(status.resources.getColor(R.color.blue_color_picker))
        }else {
            status.imageTintList =
                ColorStateList.valueOf(status.resources.getColor(R.color.white))
        }
        return
    }

    when(message.status) {
        MessageStatus.WAITING -> {
            // Group and channel messages that are still waiting show the single-check icon
            // already, without the clock.
            if (message.isGroup() || message.isChannelMessage()) {
                status.setImageResource(R.drawable.ic_done_black_24dp)
                status.imageTintList = ColorStateList.valueOf(colorId)
                return
            }
            status.setImageResource(R.drawable.ic_watch_later_black_24dp)
            status.imageTintList = ColorStateList.valueOf(colorId)
        }
        MessageStatus.SENT -> {
            status.setImageResource(R.drawable.ic_done_black_24dp)
            status.imageTintList = ColorStateList.valueOf(colorId)
        }
        MessageStatus.RECEIVED -> {
            status.setImageResource(R.drawable.ic_done_all_black_24dp)
            status.imageTintList = ColorStateList.valueOf(colorId)
        }
        MessageStatus.SEEN -> {
            status.setImageResource(R.drawable.ic_remove_red_eye_black_24dp)
            status.imageTintList = ColorStateList.valueOf(seenColor)
        }
        // Failed text messages keep the normal colour, while any other failed type is tinted red.
        // Any status not listed leaves the previous image and tint in place.
        MessageStatus.FAIL -> {
            if(message.type == MessageType.TEXT){
                status.setImageResource(R.drawable.ic_sms_failed_black_24dp)
                status.imageTintList = ColorStateList.valueOf(colorId)
            }else{
                status.setImageResource(R.drawable.ic_sms_failed_black_24dp)
                status.imageTintList = ColorStateList.valueOf(status.resources.getColor(R.color.red))
            }
        }
        else -> {}
    }
}

/**
 * Throws JSONException when the text is not a JSON object, and callers outside a try block
 * propagate it.
 */
@Throws(JSONException::class)
fun String.toJson(): JSONObject {
    return JSONObject(this)
}

/**
 * Builds the destination under the conversation's attachment path, with all spaces removed from
 * the name. Images are downscaled and re-encoded, and video, audio and documents are copied as
 * they are. Any other type writes nothing, yet the destination File is still returned.
 */
fun copyFileToBowerFolder(conversationId: String, file: File, mimeType: Constants.MimeType): File {
    val fileNameWithouSpaces = file.name.replace(" ", "")
    val attachmentPath = Constants.getAttachmentPath(mimeType, conversationId, fileNameWithouSpaces)
    val destinationFile = File(attachmentPath)
    when (mimeType) {
        Constants.MimeType.IMAGE -> {
            resizeImage(file, destinationFile)
        }
        Constants.MimeType.VIDEO, Constants.MimeType.AUDIO, Constants.MimeType.DOCUMENT -> {
            copyTo(file, destinationFile)
        }
        else -> {}
    }

    return destinationFile
}

// Copies with overwrite, skipping when source and destination are the same path
private fun copyTo(from: File, to: File) {
    if (from.toString() == to.toString())
        return
    // The copy runs with overwrite on, so it replaces the empty file created just before.
    to.createNewFile()
    from.copyTo(to, true)
}

/**
 * Downscales an image to roughly scaleTo pixels on its shorter side and writes it as a JPEG at
 * quality 75. If the source cannot be decoded, nothing is written.
 */
fun resizeImage(file: File, outputFile: File, scaleTo: Int = 1024){
    val options = BitmapFactory.Options()
    // The first pass reads only the dimensions and allocates no pixels.
    options.inJustDecodeBounds = true
    BitmapFactory.decodeFile(file.absolutePath, options)
    val imageWidth = options.outWidth
    val imageHeight = options.outHeight

    // Integer division per side, then the smaller quotient. Example: 4000x3000 gives min(3, 2) =
    // 2. Anything under 1024 on a side gives 0, which the decoder treats as 1, meaning full size.
    val scale = Math.min(imageWidth / scaleTo, imageHeight / scaleTo).toFloat()

    options.inJustDecodeBounds = false
    // The decoder uses the largest power of two not above this value, so 3 acts as 2. 4000x3000
    // with 2 decodes to 2000x1500.
    options.inSampleSize = scale.toInt()
    val scaledBitmap = BitmapFactory.decodeFile(file.absolutePath, options)

    if (scaledBitmap != null) {

        val fileOutputStream = outputFile.outputStream()
        fileOutputStream.use {
            // The bitmap is recycled inside the use block, after compress has finished, and the
            // stream is closed when the block ends.
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 75, fileOutputStream)
            scaledBitmap.recycle()
        }
    }
}

/**
 * Builds an android.resource URI from the Java package of the R class and the numeric resource id.
 */
fun getUrlForResource(resourceId: Int) =
    Uri.parse("android.resource://${R::class.java.`package`!!.name}/$resourceId").toString()

/**
 * Files report their own length, and directories report the total of every file beneath them.
 */
fun File.getFileSizeString(): String {
    var fileSize: Long
    if(this.isFile){
        fileSize = this.length()
    }else{
        fileSize = folderSize(this)
    }
    // Comparisons are strict and the value is cut to one decimal. Exactly 1024 bytes shows
    // "1024 byte", and 1536 bytes shows "1.5 kb".
    if (fileSize > GB) {
        return "" + (fileSize * 10 / GB) / 10f + " gb"
    } else if (fileSize > MB) {
        return "" + (fileSize * 10 / MB) / 10f + " mb"
    } else if (fileSize > KB) {
        return "" + (fileSize * 10 / KB) / 10f + " kb"
    }
    return "$fileSize byte"
}

/**
 * Walks subdirectories recursively and adds only regular file lengths. Directory entries
 * themselves add nothing.
 */
fun folderSize(directory: File): Long {
    var length: Long = 0

    for (file in directory.listFiles()) {
        length += if (file.isFile) file.length() else folderSize(file)
    }
    return length
}
