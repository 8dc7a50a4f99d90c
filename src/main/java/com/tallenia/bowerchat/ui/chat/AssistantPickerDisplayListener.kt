/*
 * Restyles the date-and-time picker sheet once it is shown. The title becomes a back control that
 * dismisses the activity's assistant dialog. The confirm button reads send, in green, with a send
 * icon on its left.
 */
package com.tallenia.bowerchat.ui.chat

import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog
import com.tallenia.bowerchat.R

internal class AssistantPickerDisplayListener(private val activity: ChatActivity) : SingleDateAndTimePickerDialog.DisplayListener {
    override fun onDisplayed(picker: SingleDateAndTimePicker) {
        (picker.parent as LinearLayout).apply {
            findViewById<TextView>(R.id.sheetTitle).apply {
                setText(R.string.back)
                setOnClickListener {
                    activity.assistantDialog?.dismiss()
                }
            }
            findViewById<TextView>(R.id.buttonOk).apply {
                setText(R.string.send)
                setTextColor(activity.resources.getColor(R.color.bowerGreen))
                setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(activity, R.drawable.ic_send_black_24dp), null, null, null)
            }
        }
    }
}
