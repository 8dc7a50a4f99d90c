/*
 * Starts the app process. onCreate stores the instance in the companion and injects the five
 * fields. It then initialises WorkManager with the injected worker factory, Paper storage, the
 * global upload observer, Stetho and the emoji set, and last registers itself for activity
 * lifecycle callbacks. From then on it counts started activities; when the count leaves or reaches
 * zero it updates isForeground, sets XMPP presence online or offline, may restart XmppService, and
 * posts AppForegroundStateChanged on the default EventBus. Injection has to come before
 * WorkManager.initialize, which reads workerFactory.
 */
package com.tallenia.bowerchat

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import com.facebook.stetho.Stetho
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.events.AppForegroundStateChanged
import com.tallenia.bowerchat.injection.component.DaggerApplicationInjector
import com.tallenia.bowerchat.injection.module.LocalStorageModule
import com.tallenia.bowerchat.injection.module.NetworkModule
import com.tallenia.bowerchat.network.RestApi
import com.tallenia.bowerchat.network.xmpp.XmppSender
import com.tallenia.bowerchat.network.xmpp.isNetworkAvailable
import com.tallenia.bowerchat.service.BowerUploadReceiver
import com.tallenia.bowerchat.service.XmppService
import com.vanniktech.emoji.EmojiManager
import com.vanniktech.emoji.google.GoogleEmojiProvider
import io.paperdb.Paper
import javax.inject.Inject
import net.gotev.uploadservice.observer.request.GlobalRequestObserver
import org.greenrobot.eventbus.EventBus

class BaseApplication : Application(), Application.ActivityLifecycleCallbacks {

    companion object {
        @JvmField
        var application: BaseApplication? = null

        // True while at least one activity of the app is started
        var isForeground = false

        fun getApplication() = application
    }

    @Inject
    lateinit var xmppSender: XmppSender

    @Inject
    lateinit var database: BowerDatabase

    @Inject
    lateinit var api: RestApi

    @Inject
    lateinit var authManager: AuthManager

    @Inject
    lateinit var workerFactory: WorkerFactory

    /**
     * Number of activities between onStart and onStop; only its moves from 0 to 1 and from 1 to 0
     * change the foreground state.
     */
    private var startedActivities = 0

    override fun onCreate() {
        super.onCreate()
        application = this
        // Fills the lateinit fields; reading any of them before this line throws
        // UninitializedPropertyAccessException.
        DaggerApplicationInjector.builder()
            .baseContext(this)
            .networkModule(NetworkModule)
            .localStorageModule(LocalStorageModule)
            .build()
            .inject(this)
        // Library manifests are not merged, so WorkManager gets the app's worker factory here
        WorkManager.initialize(this, Configuration.Builder().setWorkerFactory(workerFactory).build())
        Paper.init(this)
        // Routes upload events from the upload service to BowerUploadReceiver for the whole
        // process.
        GlobalRequestObserver(this, BowerUploadReceiver(this))
        Stetho.initializeWithDefaults(this)
        // The chat's EmojiEditText needs an installed emoji set
        EmojiManager.install(GoogleEmojiProvider())
        // Registered last, so no lifecycle callback can reach setForeground before xmppSender is
        // injected.
        registerActivityLifecycleCallbacks(this)
    }

    fun isNetworkAvailable() = isNetworkAvailable(this)

    override fun onActivityStarted(activity: Activity) {
        // The post-increment tests the old value. A new activity starts before the old one stops,
        // so switching from A to B counts 1, 2, 1 and never reaches 0, and no background flip
        // happens.
        if (startedActivities++ == 0) setForeground(true)
    }

    override fun onActivityStopped(activity: Activity) {
        if (--startedActivities == 0) setForeground(false)
    }

    private fun setForeground(foreground: Boolean) {
        isForeground = foreground
        // Back in the foreground, the running service connects again what the app dropped on leaving
        if (foreground && XmppService.IS_RUNNING && !xmppSender.xmppClient.connection.isAuthenticated) {
            startService(Intent(this, XmppService::class.java))
        }
        // Presence follows every transition, including one where the service was just asked to
        // reconnect above.
        if (foreground) xmppSender.setOnline() else xmppSender.setOffline()
        EventBus.getDefault().post(AppForegroundStateChanged(foreground))
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
