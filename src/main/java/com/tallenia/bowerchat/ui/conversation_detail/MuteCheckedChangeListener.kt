/*
 * Keeps a conversation's mute setting in step with a switch: checked calls
 * CustomNotificationHelper.mute for the stored id, unchecked calls unmute, on every state change
 * including setChecked from code.
 */
package com.tallenia.bowerchat.ui.conversation_detail

import android.widget.CompoundButton

import com.tallenia.bowerchat.service.CustomNotificationHelper

/**
 * Mute switch change event handler
 */
class MuteCheckedChangeListener internal constructor(private val conversationId: String) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(compoundButton: CompoundButton, b: Boolean) {
        if (b)
            CustomNotificationHelper.mute(this.conversationId)
        else
            CustomNotificationHelper.unmute(this.conversationId)
    }
}
