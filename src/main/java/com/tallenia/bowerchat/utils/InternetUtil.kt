package com.tallenia.bowerchat.utils

import android.content.Context
import android.net.ConnectivityManager
import com.tallenia.bowerchat.BaseApplication

/**
 * The kind of the connected network, read once when the object is made.
 */
class InternetUtil {
    private val type = (BaseApplication.application!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        .activeNetworkInfo?.takeIf { it.isConnected }?.type

    fun isInternetMobileDataConnection() = type == ConnectivityManager.TYPE_MOBILE

    fun isInternetWifiConnection() = type == ConnectivityManager.TYPE_WIFI
}
