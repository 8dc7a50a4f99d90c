/*
 * Holds the auth manager, database and XMPP receiver for ReminderPurchaseView, each filled by
 * injection; reading one before injection throws.
 */
package com.tallenia.bowerchat.ui.reminder

import com.tallenia.bowerchat.base.BasePresenter
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.network.xmpp.XmppReceiver

import javax.inject.Inject

class ReminderPurchasePresenter(view: ReminderPurchaseView) : BasePresenter<ReminderPurchaseView>(view) {
    @Inject
    lateinit var authManager: AuthManager

    @Inject
    lateinit var database: BowerDatabase

    @Inject
    lateinit var xmppReceiver: XmppReceiver
}
