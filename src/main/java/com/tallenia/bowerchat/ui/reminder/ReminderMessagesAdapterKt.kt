/*
 * Turns a timestamp into a day label: the localized "yesterday" or "today" string, or otherwise
 * the date with day, full month name and four-digit year.
 */
@file:JvmName("ReminderMessagesAdapterKt")

package com.tallenia.bowerchat.ui.reminder

import android.content.Context
import com.tallenia.bowerchat.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

fun getAssistantRelativeTime(c: Context, time: Long): String {
    // The year is compared as well, because one day back from the first of January falls in the
    // previous year.
    val yesturdayCal = Calendar.getInstance()
    yesturdayCal.add(Calendar.DAY_OF_YEAR, -1)

    val todayCal = Calendar.getInstance()
    val messageCal = Calendar.getInstance()

    messageCal.time = Date(time)

    return when {
        yesturdayCal.get(Calendar.YEAR) == messageCal.get(Calendar.YEAR) && yesturdayCal.get(Calendar.DAY_OF_YEAR) == messageCal.get(Calendar.DAY_OF_YEAR) -> {
            c.resources.getString(R.string.yesterday)
        }
        todayCal.get(Calendar.YEAR) == messageCal.get(Calendar.YEAR) && todayCal.get(Calendar.DAY_OF_YEAR) == messageCal.get(Calendar.DAY_OF_YEAR) -> {
            c.resources.getString(R.string.today)
        }
        else -> SimpleDateFormat("dd MMMM yyyy").format(Date(time))
    }
}
