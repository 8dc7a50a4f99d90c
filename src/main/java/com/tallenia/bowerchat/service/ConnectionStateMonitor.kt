/*
 * Watches for cellular or Wi-Fi networks and mirrors their changes in the chat connection. enable
 * injects the XMPP objects and registers this callback. After that, a network coming up calls
 * xmppSender.setOnline and posts NetworkConnectionEvent(true), and a lost network disconnects the
 * XMPP connection and posts false.
 */
package com.tallenia.bowerchat.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import com.tallenia.bowerchat.events.NetworkConnectionEvent
import com.tallenia.bowerchat.injection.component.DaggerServiceInjector
import com.tallenia.bowerchat.injection.module.LocalStorageModule
import com.tallenia.bowerchat.injection.module.NetworkModule
import com.tallenia.bowerchat.network.xmpp.RetryHelper
import com.tallenia.bowerchat.network.xmpp.XmppClient
import com.tallenia.bowerchat.network.xmpp.XmppSender

import javax.inject.Inject

import org.greenrobot.eventbus.EventBus

class ConnectionStateMonitor: ConnectivityManager.NetworkCallback() {

    /**
     * A request with several transport types matches a network that has any one of them, so either
     * cellular or Wi-Fi triggers the callbacks.
     */
    var networkRequest: NetworkRequest

    @Inject
    lateinit var xmppClient: XmppClient

    @Inject
    lateinit var xmppSender: XmppSender

    lateinit var retryHelper: RetryHelper

    init {
        networkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()
    }

    /**
     * Must run before the system can call back, because the injected fields are filled here and
     * not in the constructor. Registration comes last, so onAvailable and onLost never see those
     * fields unset.
     */
    fun enable(context: Context) {
        DaggerServiceInjector.builder()
            .baseContext(context)
            .networkModule(NetworkModule)
            .localStorageModule(LocalStorageModule)
            .build()
            .inject(this)
        retryHelper = RetryHelper.getInstance(xmppSender)
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.registerNetworkCallback(networkRequest, this)
    }

    override fun onAvailable(network: Network) {
        xmppSender.setOnline()
        EventBus.getDefault().post(NetworkConnectionEvent(true))
    }

    /**
     * Runs for each lost matching network, even if another matching network is still up.
     */
    override fun onLost(network: Network) {
        xmppClient.connection.disconnect()
        EventBus.getDefault().post(NetworkConnectionEvent(false))
    }
}
