package com.tallenia.bowerchat.utils

import android.util.Log

/**
 * Stands in for a crash reporting service: exceptions go to the log.
 */
object BowerCrashlytics {
    fun logException(throwable: Throwable) {
        Log.e("BowerCrashlytics", throwable.toString(), throwable)
    }
}
