/*
 * Shows a sent text message. When the chat enables editing, it places a round edit button beside
 * the bubble in a pre-draw pass, once the bubble has a measured width. Clicks toggle edit mode
 * through the chat payload. Companion state, shared by all holders, records the current editing id
 * and every id that has entered edit mode, and refreshIcon uses these to pick the icon and tint.
 */
package com.tallenia.bowerchat.ui.chat.adapter.text

import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.ui.chat.adapter.ScreenWidthHelper
import com.tallenia.bowerchat.ui.chat.adapter.base.BaseOutcomingMessageViewHolder
import com.tallenia.bowerchat.ui.chat.adapter.base.ChatPayload
import com.tallenia.bowerchat.utils.DpUtils

class OutcomingTextViewHolder(itemView: View, payload: Any) : BaseOutcomingMessageViewHolder(itemView, payload)
{
    companion object
    {
        // Gains each non-empty id passed in, repeats included, until flush empties it.
        var editingBeforeList = ArrayList<String>()
        private var editingMessageId = ""

        // An empty id clears the current editing id without touching the history list.
        fun setEditingMessaageId(editingMessageId: String)
        {
            this.editingMessageId = editingMessageId
            if (editingMessageId != "")
            {
                editingBeforeList.add(editingMessageId)
            }
        }

        fun flush()
        {
            editingMessageId = ""
            editingBeforeList.clear()
        }
    }

    var rootView = itemView
    var isEditing = false
    var editMessage: ImageView? = null

    override fun onBind(message: LocalMessageUi)
    {
        super.onBind(message)
        // The message currently being edited gets no new edit button setup.
        if (editingMessageId == message.id)
        {
            return
        }

        if ((payload as ChatPayload).chatItems.isEditEnabled())
        {
            addEditIconWhenReady(message)
        }
    }

    fun refreshIcon(message: LocalMessageUi)
    {
        val editMessage = editMessage
        // Only the holder at adapter position 0 that is not a scheduled message shows the button.
        // Every other holder hides it, so a recycled view drops an old button.
        if (adapterPosition == 0 && !message.localMessage.isScheduledMessage)
        {
            editMessage?.visibility = View.VISIBLE

            if (isEditing)
            {
                editMessage?.setImageResource(R.drawable.ic_cancel_black_24dp)
            }
            else
            {
                editMessage?.setImageResource(R.drawable.ic_edit_black_24dp)
            }
            editMessage?.setBackgroundResource(R.drawable.circle)
            // A message edited before but not in edit mode now is tinted green. The message in
            // edit mode and never-edited messages are tinted orange.
            if (editingBeforeList.contains(message.id) && !isEditing)
            {
                editMessage?.backgroundTintList = ColorStateList.valueOf(view.context.resources.getColor(R.color.green_color_picker))
            }
            else
            {
                editMessage?.backgroundTintList = ColorStateList.valueOf(view.context.resources.getColor(R.color.orange_color_picker))
            }
        }
        else
        {
            editMessage?.visibility = View.GONE

        }
    }

    private fun addEditIconWhenReady(message: LocalMessageUi)
    {
        if (bubbleLayout == null)
        {
            return
        }
        val viewTreeObserver = bubbleLayout.viewTreeObserver
        if (viewTreeObserver != null)
        {
            // Deferring to pre-draw means bubbleLayout.width holds its measured value instead of
            // zero before layout.
            viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener
            {
                override fun onPreDraw(): Boolean
                {
                    if (bubbleLayout.viewTreeObserver
                        .isAlive)
                    view.viewTreeObserver.removeOnPreDrawListener(this)

                    if (editMessage == null)
                    {
                        editMessage = view.findViewById(R.id.edit_message)
                    }

                    // When the layout has no edit_message view, one is created and added to the
                    // root. The root must be a FrameLayout or the cast throws.
                    if (editMessage == null)
                    {
                        editMessage = ImageView(view.context)
                        editMessage!!.id =  R.id.edit_message
                        (rootView as FrameLayout).addView(editMessage)
                    }

                    editMessage?.setPadding(12, 12, 12, 12)
                    val dpHeight = DpUtils.pxFromDp(view.context, 35f).toInt()
                    // Places the icon to the left of the bubble, half an icon width away
                    val right = ScreenWidthHelper.getWidth(view.context) - bubbleLayout.width - dpHeight * 1.5

                    // Example: if 35 dp becomes 105 px, the screen is 1080 px wide and the bubble
                    // is 600 px, the margin is 1080 - 600 - 157.5 = 322.5, which becomes 322.
                    val params = FrameLayout.LayoutParams(dpHeight, dpHeight, Gravity.START or Gravity.CENTER_VERTICAL)
                    params.marginStart = right.toInt()
                    editMessage!!.layoutParams = params

                    // Each setup starts out of edit mode, so the first accepted click turns
                    // editing on.
                    isEditing = false
                    editMessage?.setOnClickListener {
                        // A seen message can only be edited within 15 minutes of being seen
                        if (message.localMessage.status == MessageStatus.SEEN && Math.abs(message.localMessage.seenTimeStamp - System.currentTimeMillis()) > 900000)
                        {
                            // Example: a message seen 20 minutes ago gives 1,200,000 ms, which is
                            // above 900000, so this toast shows and edit mode does not toggle.
                            Toast.makeText(bubbleLayout.context, bubbleLayout.context.getText(R.string.message_edit_warn), Toast.LENGTH_SHORT).show()
                            return@setOnClickListener
                        }
                        isEditing = !isEditing
                        (payload as ChatPayload).chatItems.onEditMessage(message.localMessage, isEditing)
                        // The id is added to the history even when editing ends. The empty id that
                        // follows clears only the current id, so the entry stays and the tint
                        // turns green.
                        setEditingMessaageId(message.id)
                        if (!isEditing) setEditingMessaageId("")

                        refreshIcon(message)
                    }
                    refreshIcon(message)

                    // Returning true lets the current frame draw.
                    return true
                }
            })
        }

    }
}
