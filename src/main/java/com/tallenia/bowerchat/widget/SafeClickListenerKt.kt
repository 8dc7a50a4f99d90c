/*
 * Attaches a SafeClickListener with its default 1000 ms interval to any View.
 */
@file:JvmName("SafeClickListenerKt")

package com.tallenia.bowerchat.widget

import android.view.View

fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
    val safeClickListener = SafeClickListener {
        onSafeClick(it)
    }
    setOnClickListener(safeClickListener)
}
