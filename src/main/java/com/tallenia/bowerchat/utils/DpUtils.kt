package com.tallenia.bowerchat.utils

import android.content.Context

object DpUtils {
    @JvmStatic
    fun pxFromDp(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density
}
