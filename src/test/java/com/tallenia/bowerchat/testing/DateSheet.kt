package com.tallenia.bowerchat.testing

import android.app.Activity
import android.view.View
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker
import com.tallenia.bowerchat.R
import java.util.Date
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The date and time sheet the app shows over [activity]: sets [date] on its picker and taps its button. */
fun pickDate(activity: Activity, date: Date) {
    val sheet = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views
        .last { it.findViewById<View>(R.id.picker) != null }
    sheet.findViewById<SingleDateAndTimePicker>(R.id.picker).date = date
    sheet.findViewById<View>(R.id.buttonOk).performClick()
}
