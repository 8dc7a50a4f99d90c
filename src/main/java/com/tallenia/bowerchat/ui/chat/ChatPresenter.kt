package com.tallenia.bowerchat.ui.chat

import android.content.Context

import com.livinglifetechway.quickpermissions_kotlin.util.QuickPermissionsOptions
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.network.xmpp.getContactName

private fun ArrayList<LocalMessageUi>.toLocalMessageArray(): ArrayList<LocalMessage> {
    return ArrayList<LocalMessage>().apply {
        this@toLocalMessageArray.forEach {
            add(it.localMessage)
        }
    }
}

fun getQuickPermissionOptions(context: Context): QuickPermissionsOptions {
    return with(context) {
        // The same denial text is used for both the denial message and the permanently denied
        // message.
        QuickPermissionsOptions(false, getString(R.string.permission_denial_error),
                permanentlyDeniedMessage = getString(R.string.permission_denial_error))
    }

}

/**
 * A jid counts as recorded only when the contact lookup returns something other than its raw local
 * part.
 */
fun isUserRecorded(jid: String, context: Context) : Boolean {
    val contactNameFuture = jid.split("@")[0].getContactName(context)
    return jid.split("@")[0] != contactNameFuture
}
