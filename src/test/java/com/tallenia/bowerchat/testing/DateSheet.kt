/*
 * Drives the app's date and time sheet as a user does. A tap at the picker's centre opens the
 * platform date dialog, confirming it opens the time dialog, and the sheet's OK button then takes
 * the chosen value. Each step idles the main looper so that the next dialog or view exists before
 * it is read.
 */
package com.tallenia.bowerchat.testing

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker
import com.tallenia.bowerchat.R
import java.util.Calendar
import java.util.Date
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * The date and time sheet the app shows over [activity]: its picker is seen, a touch on it picks
 * [date] (to the minute) in the date and time dialogs it opens, then its button is tapped.
 */
fun pickDate(activity: Activity, date: Date) {
    shadowOf(Looper.getMainLooper()).idle()
    // The last window that holds a picker is the sheet, since it was added above the activity's
    // own views.
    val sheet = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views
        .last { it.findViewById<View>(R.id.picker) != null }
    val picker = sheet.findViewById<SingleDateAndTimePicker>(R.id.picker)
    assertTrue("picker shown", picker.height > 0)
    // The picker's window coordinates, so the down and up events land at its centre in the sheet's
    // space.
    val at = IntArray(2).also { picker.getLocationInWindow(it) }
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        val time = SystemClock.uptimeMillis()
        sheet.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at[0] + picker.width / 2f, at[1] + picker.height / 2f, 0))
    }
    shadowOf(Looper.getMainLooper()).idle()
    val c = Calendar.getInstance().apply { time = date }
    (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
        // Calendar months count from zero, as DatePickerDialog expects, so the values pass
        // straight through.
        updateDate(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }
    shadowOf(Looper.getMainLooper()).idle()
    (ShadowDialog.getLatestDialog() as TimePickerDialog).run {
        // Only hour and minute are set, so seconds in date are dropped.
        updateTime(c[Calendar.HOUR_OF_DAY], c[Calendar.MINUTE])
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }
    shadowOf(Looper.getMainLooper()).idle()
    sheet.findViewById<View>(R.id.buttonOk).performClick()
}
