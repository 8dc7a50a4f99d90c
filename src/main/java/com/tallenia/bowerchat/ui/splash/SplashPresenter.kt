/*
 * Decides where the app goes at launch from the state held in AuthManager. When the app has been
 * opened before and permissions are granted, onViewCreated routes the user onward. Otherwise it
 * sets the layout, seeds auto-download defaults and shows the intro after 1.5 seconds on a Handler
 * that onViewDestroyed clears.
 */
package com.tallenia.bowerchat.ui.splash

import android.os.Handler
import com.tallenia.bowerchat.base.BasePresenter
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.network.RestApi
import javax.inject.Inject

class SplashPresenter(view: SplashView) : BasePresenter<SplashView>(view) {

    @Inject
    lateinit var authManager: AuthManager

    @Inject
    lateinit var restApi: RestApi

    private var handler: Handler? = null

    override fun onViewCreated() {
        super.onViewCreated()

        // If either check fails, the intro path runs and rewrites the auto-download defaults.
        if (!authManager.isFirstOpen && permissionsGranted()) {

            if (authManager.hasToken()) {

                if (authManager.hasUser()) {
                    view.openConversation()
                } else {

                    // With a token but no user, this chooses between backup recovery and first
                    // registration.
                    if (authManager.shouldShowRecoverBackupShow()) {

                        view.openRecoverBackup()
                    } else {
                        view.openFirstRegistraion()
                    }


                }
            } else {
                // A stored phone number without a token resumes OTP entry, and an empty one starts
                // sign-in.
                if (authManager.phoneNumber.isNotEmpty()) {
                    view.openOtpActivty(authManager.phoneNumber)
                } else {
                    view.openAuthActivty()
                }
            }
        } else {
            view.forceSetContentView()
            initNetworkAutoLoads()
            // The Handler is kept in a field so onViewDestroyed can cancel the pending intro.
            handler = Handler()
            handler?.postDelayed({
                view.showFirstOpenView()
            }, 1500)
        }


    }


    private fun initNetworkAutoLoads() {
        // The same four entries, "0" through "3", are set for both mobile and Wi-Fi.
        val defaultMobileAutoDownloads = HashSet<String>()
        defaultMobileAutoDownloads.add("0")
        defaultMobileAutoDownloads.add("1")
        defaultMobileAutoDownloads.add("2")
        defaultMobileAutoDownloads.add("3")
        authManager.mobileNetworkAutoDownloads = defaultMobileAutoDownloads

        val defaultWifiNetworkAutoDownloads = HashSet<String>()
        defaultWifiNetworkAutoDownloads.add("0")
        defaultWifiNetworkAutoDownloads.add("1")
        defaultWifiNetworkAutoDownloads.add("2")
        defaultWifiNetworkAutoDownloads.add("3")
        authManager.wifiNetworkAutoDownloads = defaultWifiNetworkAutoDownloads

    }


    override fun onViewDestroyed() {
        handler?.removeCallbacksAndMessages(null)
        super.onViewDestroyed()
    }

    fun onResume() {

    }
}
