/*
 * Restyles the date-and-time picker sheet for reminders once it is shown. The title becomes a back
 * control that dismisses the activity's reminder dialog. The confirm button reads set reminder, in
 * green, with a reminder icon on its right.
 */
package com.tallenia.bowerchat.ui.chat

import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog
import com.tallenia.bowerchat.R

internal class ReminderPickerDisplayListener(private val activity: ChatActivity) : SingleDateAndTimePickerDialog.DisplayListener {
    override fun onDisplayed(picker: SingleDateAndTimePicker) {
        (picker.parent as LinearLayout).apply {
            findViewById<TextView>(R.id.sheetTitle).apply {
                setText(R.string.back)
                setOnClickListener {
                    activity.reminderDialog?.dismiss()
                }
            }
            findViewById<TextView>(R.id.buttonOk).apply {
                setText(R.string.set_reminder)
                setTextColor(activity.resources.getColor(R.color.bowerGreen))
                setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(activity, R.drawable.ic_reminder_24dp), null)
            }
        }
    }
}
