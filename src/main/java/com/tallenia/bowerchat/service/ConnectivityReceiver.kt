/*
 * Reacts to connectivity broadcasts. It injects the XMPP client and sender, checks whether the
 * active network is connected or connecting, and posts that flag on the default EventBus. It then
 * either marks the sender online or disconnects the client's connection.
 */
package com.tallenia.bowerchat.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.tallenia.bowerchat.events.NetworkConnectionEvent
import com.tallenia.bowerchat.injection.component.DaggerServiceInjector
import com.tallenia.bowerchat.injection.module.LocalStorageModule
import com.tallenia.bowerchat.injection.module.NetworkModule
import com.tallenia.bowerchat.network.xmpp.XmppClient
import com.tallenia.bowerchat.network.xmpp.XmppSender
import org.greenrobot.eventbus.EventBus
import javax.inject.Inject

class ConnectivityReceiver : BroadcastReceiver() {

  @Inject
  lateinit var xmppClient: XmppClient

  @Inject
  lateinit var xmppSender: XmppSender

  override fun onReceive(context: Context?, intent: Intent?) {
    // The injected fields stay unset until this call, so it must run before they are used below.
    // It repeats on every broadcast.
    DaggerServiceInjector.builder()
        .baseContext(context!!)
        .networkModule(NetworkModule)
        .localStorageModule(LocalStorageModule)
        .build().inject(this)
    val isOnline = isConnectedOrConnecting(context)
    EventBus.getDefault().post(NetworkConnectionEvent(isOnline))
    if (isOnline) {
      xmppSender.setOnline()
    } else {
      xmppClient.connection.disconnect()
    }
  }

  private fun isConnectedOrConnecting(context: Context): Boolean {
    val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetwork: NetworkInfo? = connMgr.activeNetworkInfo
    // A missing active network (no connection at all) gives false instead of throwing.
    return activeNetwork?.isConnectedOrConnecting == true
  }

}
