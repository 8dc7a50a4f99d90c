package com.tallenia.bowerchat.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.tallenia.bowerchat.events.SmsReceivedEvent
import org.greenrobot.eventbus.EventBus

/**
 * Gets the code SMS that the SMS retriever (started by AuthActivity) read, and posts its digits
 * for OtpActivity to fill in.
 */
class SmsBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION != intent.action) return
        val status = intent.extras?.get(SmsRetriever.EXTRA_STATUS) as Status?
        if (status?.statusCode != CommonStatusCodes.SUCCESS) return
        val message = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE) ?: return
        Regex("\\d+").find(message)?.let { EventBus.getDefault().post(SmsReceivedEvent(it.value)) }
    }
}
