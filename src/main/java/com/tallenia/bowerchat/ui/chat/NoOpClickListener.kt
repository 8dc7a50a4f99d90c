/*
 * One shared click listener whose onClick does nothing.
 */
package com.tallenia.bowerchat.ui.chat

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        // no operation
    }
}
