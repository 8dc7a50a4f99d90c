package com.tallenia.bowerchat.ui.conversation_detail

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * color is a color resource id, not an ARGB value. SRC_IN keeps each drawable's shape and replaces
 * its colour.
 */
fun TextView.setDrawableColor(color: Int) {
    compoundDrawables.filterNotNull().forEach { drawable ->
        drawable.colorFilter =
                PorterDuffColorFilter(ContextCompat.getColor(this.context, color), PorterDuff.Mode.SRC_IN)
    }
}
