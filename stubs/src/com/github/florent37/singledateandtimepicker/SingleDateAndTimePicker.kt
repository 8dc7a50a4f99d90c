// Stand-in for singledateandtimepicker's SingleDateAndTimePicker view: shows the chosen date and time; a tap picks them with the framework's date and time dialogs.
package com.github.florent37.singledateandtimepicker

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class SingleDateAndTimePicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    /** No date before this one can be picked. */
    var minDate: Date? = null
    var amPm = false
    var stepMinutes = 1

    var date: Date = Date()
        set(value) {
            field = minDate?.takeIf { value.before(it) } ?: value
            text = SimpleDateFormat(if (amPm) "EEE d MMM yyyy   h:mm a" else "EEE d MMM yyyy   HH:mm").format(field)
        }

    init {
        gravity = Gravity.CENTER
        textSize = 22f
        date = Date()
        setOnClickListener { pick() }
    }

    private fun pick() {
        val c = Calendar.getInstance().apply { time = date }
        val dateDialog = DatePickerDialog(context, { _, year, month, day ->
            TimePickerDialog(context, { _, hour, minute ->
                c.set(year, month, day, hour, minute / stepMinutes * stepMinutes, 0)
                c.set(Calendar.MILLISECOND, 0)
                date = c.time
            }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), !amPm).show()
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
        minDate?.let { dateDialog.datePicker.minDate = it.time }
        dateDialog.show()
    }
}
