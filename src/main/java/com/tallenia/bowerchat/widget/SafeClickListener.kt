/*
 * Drops taps that arrive within defaultInterval milliseconds of the last accepted tap.
 */
package com.tallenia.bowerchat.widget

import android.os.SystemClock
import android.view.View

class SafeClickListener(
    private var defaultInterval: Int = 1000,
    private val onSafeCLick: (View) -> Unit
) : View.OnClickListener {
    private var lastTimeClicked: Long = 0

    override fun onClick(v: View) {
        // With 1000, a tap 400 ms after an accepted one is ignored.
        if (SystemClock.elapsedRealtime() - lastTimeClicked < defaultInterval) {
            return
        }
        lastTimeClicked = SystemClock.elapsedRealtime()

        onSafeCLick(v)
    }
}
