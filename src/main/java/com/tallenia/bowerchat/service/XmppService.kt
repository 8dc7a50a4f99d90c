/*
 * Long-running service that keeps the XMPP connection alive and passes EventBus requests on to the
 * sender and the file downloader. onCreate registers with EventBus, marks the service as running
 * in the companion object, starts the billing processor and listens for connectivity changes;
 * onDestroy reverses the EventBus, companion and billing steps. Every start command rebuilds and
 * reconnects the XMPP client, and a start flagged isForeground also drops the foreground
 * notification and calls setSubscribed. Billing callbacks keep the premium flags in line with
 * Google Play. On initialization they read the owned subscriptions, and on a purchase they report
 * an expiry date to the API and store it through AuthManager.
 */
package com.tallenia.bowerchat.service

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.util.Log
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.events.DownloadAudioFileEvent
import com.tallenia.bowerchat.events.DownloadDocumentFileEvent
import com.tallenia.bowerchat.events.DownloadImageFileEvent
import com.tallenia.bowerchat.events.DownloadVideoFileEvent
import com.tallenia.bowerchat.events.NetworkConnectionEvent
import com.tallenia.bowerchat.events.RetryAudioMessageEvent
import com.tallenia.bowerchat.events.RetryDocumentMessageEvent
import com.tallenia.bowerchat.events.RetryImageMessageEvent
import com.tallenia.bowerchat.events.RetryVideoMessageEvent
import com.tallenia.bowerchat.network.FileDownloader
import com.tallenia.bowerchat.network.RestApi
import com.tallenia.bowerchat.network.xmpp.XmppClient
import com.tallenia.bowerchat.network.xmpp.XmppReceiver
import com.tallenia.bowerchat.network.xmpp.XmppSender
import com.tallenia.bowerchat.utils.BowerCrashlytics
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import java.util.Calendar
import java.util.NoSuchElementException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class XmppService : BaseService(), BillingProcessor.IBillingHandler {

    @Inject
    lateinit var xmppClient: XmppClient
    @Inject
    lateinit var xmppReceiver: XmppReceiver
    @Inject
    lateinit var xmppSender: XmppSender
    @Inject
    lateinit var fileDownloader: FileDownloader
    @Inject
    lateinit var api: RestApi
    @Inject
    lateinit var authManager: AuthManager
    @Inject
    lateinit var database: BowerDatabase

    /**
     * Shared across the process: context is set in onCreate and cleared in onDestroy, so readers
     * must handle null, and IS_RUNNING follows the same lifetime.
     */
    companion object {
        var context: Context? = null
        var IS_RUNNING = false
    }

    var disposable = CompositeDisposable()
    /**
     * Used only on API 24 and above; older versions use ConnectivityReceiver instead.
     */
    var connectionStateMonitor = ConnectionStateMonitor()

    private val TAG = XmppService::class.java.simpleName

    /**
     * Assigned from onCreate and released in onDestroy, so it must not be read before onCreate.
     */
    lateinit var bp: BillingProcessor
    private fun initilizeBillingProcessor() {
        bp = BillingProcessor(this, getString(R.string.license_key), this)
        bp.initialize()
    }

    override fun onBillingInitialized() {
        Log.d("Billing", "Billing installed")

        // Loads owned purchases before checkUnsubscribed queries isSubscribed.
        bp.loadOwnedPurchasesFromGoogle()

        checkUnsubscribed()
    }

    // Waits for billing and a logged-in user, then syncs the premium flags with the active subscriptions.
    private fun checkUnsubscribed(): Job {
        // Polls once a second for each condition; if billing never initializes or no user logs in,
        // the coroutine keeps looping. The second argument gets 0 here, while the purchase path
        // passes an expiry date.
        return GlobalScope.launch(Dispatchers.IO) {
            while (!bp.isInitialized) {
                delay(1000)
            }

            while (!authManager.hasUser()) {
                delay(1000)
            }

            // Any one of the three plans counts as premium.
            if (!bp.isSubscribed("weekly") && !bp.isSubscribed("monthly") && !bp.isSubscribed("yearly")) {
                authManager.setUserPremium(false, 0L)
            }
            else {
                authManager.setUserPremium(true, 0L)
            }

            // The reminder flag is tracked separately from the premium flag.
            if (!bp.isSubscribed("monthly_reminder") && !bp.isSubscribed("yearly_reminder")) {
                authManager.setUserPremiumReminder(false, 0L)
            }
            else {
                authManager.setUserPremiumReminder(true, 0L)
            }

        }
    }

    /**
     * Returns the current time plus the given number of calendar days. For example, getNextDay(7)
     * on the 28th of a 30-day month gives the 5th of the next month at the same time of day.
     */
    fun getNextDay(day: Int): Calendar {
        val today = Calendar.getInstance()

        today.add(Calendar.DAY_OF_MONTH, day)

        return today
    }

    override fun onProductPurchased(productId: String, details: TransactionDetails?) {

        // Expiry in milliseconds for a plan purchase, or -1 when productId is not a plan; a month
        // and a year are counted as 30 and 365 days.
        val calendar: Long = when (productId) {
            "weekly" -> getNextDay(7).time.time
            "monthly" -> getNextDay(30).time.time
            "yearly" -> getNextDay(365).time.time
            else -> {
                -1
            }
        }
        // The API call runs before the local flag is stored, so if execute throws, the coroutine
        // ends and the flag stays unchanged.
        if (calendar != -1L) GlobalScope.launch {
            api.setUserPremiumStatus(calendar, 1, authManager.token, "YOUR_API_SECRET").execute()
            authManager.setUserPremium(true, calendar)
        }

        // A product id matches at most one of the two when blocks, so a purchase updates either
        // the premium flag or the reminder flag.
        val calendarReminder: Long = when (productId) {
            "monthly_reminder" -> getNextDay(30).time.time
            "yearly_reminder" -> getNextDay(365).time.time
            else -> {
                -1
            }
        }
        if (calendarReminder != -1L) GlobalScope.launch {
            api.setUserPremiumReminderStatus(calendarReminder, 1, authManager.token, "YOUR_API_SECRET").execute()
            authManager.setUserPremiumReminder(true, calendarReminder)
        }
    }

    override fun onPurchaseHistoryRestored() {

    }

    /**
     * When messages are pending, the message notification is re-posted under
     * BowerMessagingService.NOTIFICATION_ID and stopForeground(false) keeps it on screen.
     * Otherwise the foreground notification is removed, which also happens when the check throws
     * NoSuchElementException.
     */
    private fun cancelForeground() {
        try {
            Log.d("NOTIFICATION", "stop foreground XmppService")
            if (NotificationStackHelper.hasMessages()) {
                val notification = getNotification(this, true, false)
                // context is assigned in onCreate, so it is non-null while the service is alive.
                val mNotificationManager = context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                mNotificationManager.notify(BowerMessagingService.NOTIFICATION_ID, notification)
                stopForeground(false)
            } else {
                stopForeground(true)
            }
        } catch (e: NoSuchElementException) {
            stopForeground(true)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // Reconnects on every start, including a restart with a null intent, before any extras are
        // read.
        xmppClient.reInitConnection()
        xmppClient.connect()

        if (intent == null) {
            return 1
        }

        // A missing extra and a false value both skip this block.
        if (intent.hasExtra("isForeground") && intent.getBooleanExtra("isForeground", false)) {
            NotificationStackHelper.cancelInappNotification(this)
            try {
                Log.d("NOTIFICATION", "from XmppService")

                cancelForeground()
                xmppSender.setSubscribed()
            } catch (e: NoSuchElementException) {
                stopForeground(true)
            }
        }

        return android.app.Service.START_STICKY

    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {
        if (error != null) {
            BowerCrashlytics.logException(error)
        }
    }

    override fun onCreate() {
        super.onCreate()
        EventBus.getDefault().register(this)

        Log.d("XMPPService", "onCreate")

        IS_RUNNING = true
        context = this

        initilizeBillingProcessor()

        registerConnectivity()
    }

    /**
     * BACKGROUND mode keeps the reconnect off the main thread when the event is posted from it.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onConnectionChanged(event: NetworkConnectionEvent) {
        // Reconnects only when the network is back, a user is logged in, and the connection is
        // neither connected nor authenticated; losing the network disconnects.
        if (event.isAvailable && authManager.hasUser() && !xmppClient.connection.isConnected && !xmppClient.connection.isAuthenticated) {
            xmppClient.reInitConnection()
            xmppClient.connect()
        } else if (!event.isAvailable) {
            xmppClient.disconnect()
        }
    }

    private fun registerConnectivity() {
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // registerDefaultNetworkCallback needs API 24; older versions fall back to the
        // connectivity broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectionStateMonitor.enable(this)
            manager.registerDefaultNetworkCallback(connectionStateMonitor)
        } else {
            val intentFilter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
            registerReceiver(ConnectivityReceiver(), intentFilter)
        }
    }

    override fun onDestroy() {
        // Companion state is cleared first, so callers see the service as stopped while it is torn
        // down.
        IS_RUNNING = false
        context = null
        bp.release()
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * This handler and the retry and download handlers below pass the event's message on unchanged
     * and run on the posting thread, EventBus's default mode.
     */
    @Subscribe
    fun onRetryAudioMessage(event: RetryAudioMessageEvent) {
        xmppSender.retryAudioMessage(event.message)
    }

    @Subscribe
    fun onRetryImageMessage(event: RetryImageMessageEvent) {
        xmppSender.retryImageMessage(event.localMessage)
    }

    @Subscribe
    fun onRetryVideoMessage(event: RetryVideoMessageEvent) {
        xmppSender.retryVideoMessage(event.localMessage)
    }

    @Subscribe
    fun downloadDocumentFile(event: DownloadDocumentFileEvent) {
        fileDownloader.downloadDocumentFile(event.localMessage)
    }

    @Subscribe
    fun retryDocumentMessage(event: RetryDocumentMessageEvent) {
        xmppSender.retryDocumentMessage(event.message)
    }


    @Subscribe
    fun downloadAudioFile(event: DownloadAudioFileEvent) {
        fileDownloader.downloadAudioFile(event.localMessage)
    }

    @Subscribe
    fun downloadImageFile(event: DownloadImageFileEvent) {
        fileDownloader.downloadImageFile(event.localMessage)
    }

    @Subscribe
    fun downloadVideoFile(event: DownloadVideoFileEvent) {
        fileDownloader.downloadVideoFile(event.localMessage)
    }

    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        // Returns false when there is no active network as well as when it is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

}

private fun String.getAudioFile(): File {
    // Reads the "file" field of this JSON string as a path; getString throws JSONException when
    // the field is absent.
    val jsonObject = JSONObject(this)
    return File(jsonObject.getString("file"))
}
