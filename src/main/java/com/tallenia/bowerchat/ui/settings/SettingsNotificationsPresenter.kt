/*
 * Connects the notification switch to the block flag stored in authManager, inverting between
 * "allowed" and "blocked". Writes run on an IO coroutine, while reads run directly on the caller's
 * thread.
 */
package com.tallenia.bowerchat.ui.settings

import com.tallenia.bowerchat.base.BasePresenter
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.network.RestApi
import com.tallenia.bowerchat.network.xmpp.XmppClient
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SettingsNotificationsPresenter(view: SettingsNotificationsView) : BasePresenter<SettingsNotificationsView>(view) {

    @Inject
    lateinit var api: RestApi

    @Inject
    lateinit var authManager: AuthManager

    @Inject
    lateinit var xmppClient: XmppClient

     /**
      * A checked value of true stores block = false. Because the write is launched asynchronously,
      * a read made right after this call may run before the write.
      */
     fun updateNotificationSettings(checked: Boolean) {
        GlobalScope.launch(Dispatchers.IO) {
            authManager.setBlockPushNotifications(!checked)
        }
    }

     fun isPushNotificationsBlocked(): Boolean {
        return authManager.isPushNotificationsBlocked
    }



}
