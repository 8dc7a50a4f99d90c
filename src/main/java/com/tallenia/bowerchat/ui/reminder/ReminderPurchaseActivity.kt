/*
 * Shows the reminder subscription offers, lets the user buy or switch between a monthly and a
 * yearly plan through a billing processor, and records a purchase on the server and in local auth
 * storage. onCreate creates and initializes the processor before the layout, then setUi starts
 * background jobs that wait for the processor, put prices on the two buttons and disable the
 * button of any plan already owned. Purchase results come back through onActivityResult into the
 * billing handler callbacks. currentItem, the owned plan, decides whether a click starts a new
 * subscription or replaces one. While the screen is started, an event marking the user premium
 * closes it.
 */
package com.tallenia.bowerchat.ui.reminder

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.events.UserPremiumReminderStatusChanged
import com.tallenia.bowerchat.network.RestApiImpl
import com.tallenia.bowerchat.utils.BowerCrashlytics
import com.tallenia.bowerchat.utils.DateUtils

import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ReminderPurchaseActivity : BaseActivity<ReminderPurchasePresenter>(),
    ReminderPurchaseView, BillingProcessor.IBillingHandler {
    /**
     * Created in onCreate before anything else uses it and released in onDestroy.
     */
    lateinit var bp: BillingProcessor
    /**
     * Product id of the owned plan, set by setEnabledItems; null means no owned plan has been
     * found yet.
     */
    var currentItem: String? = null
    var authManager: AuthManager? = null
    override fun instantiatePresenter(): ReminderPurchasePresenter {
        return ReminderPurchasePresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialization starts before the layout is built, so the processor can become ready
        // while the rest of the screen is set up.
        initilizeBillingProcessor()
        setContentView(R.layout.non_premium_reminder)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        authManager = AuthManager(this)
        setUi()
    }

    private fun initilizeBillingProcessor() {
        bp = BillingProcessor(
                this,
                this.getString(R.string.license_key), this
        )
        bp.initialize()
    }

    fun showProgress(show: Boolean) {
        runOnUiThread {
            findViewById<ProgressBar>(R.id.progress_bar).visibility =
                    (if (show) View.VISIBLE else View.GONE)
        }
    }

    /**
     * With no owned plan this starts a new purchase. Otherwise it asks to replace currentItem with
     * item, so owning "monthly_reminder" and tapping yearly switches the plan instead of adding a
     * second one.
     */
    internal fun subscribe(item: String) {
        if (currentItem == null)
            bp.subscribe(this, item)
        else
            bp.updateSubscription(this, currentItem, item)
    }

    /**
     * Runs on the IO dispatcher and checks readiness once a second; every view change is posted
     * through runOnUiThread.
     */
    private fun setSubscriptionDetails() = GlobalScope.launch(Dispatchers.IO) {
        showProgress(true)
        // Wait until the billing processor is ready
        while (!bp.isInitialized) {
            delay(1000)
        }
        val skuDetails = bp.getSubscriptionListingDetails(
                arrayListOf(
                        "monthly_reminder",
                        "yearly_reminder"

                )
        )
        // If the listing is null, the buttons keep their layout text and the progress bar stays
        // visible.
        skuDetails?.let { list ->
            runOnUiThread {
                list.forEach {
                    // Entries without a product id are skipped.
                    it.productId ?: return@forEach
                    when (it.productId) {
                        "monthly_reminder" -> {
                            findViewById<Button>(R.id.monthly).text =
                                    "${getString(R.string.monthly)} ${it.priceText}"
                            findViewById<Button>(R.id.monthly).setOnClickListener {
                                subscribe("monthly_reminder")
                            }
                        }
                        "yearly_reminder" -> {
                            findViewById<Button>(R.id.yearly).text =
                                    "${getString(R.string.yearly)} ${it.priceText}"
                            findViewById<Button>(R.id.yearly).setOnClickListener {
                                subscribe("yearly_reminder")
                            }
                        }
                    }
                }
                showProgress(false)
            }
        }
    }

    /**
     * Owned purchases are reloaded before the subscription check, so the button states reflect
     * what the account owns.
     */
    override fun onBillingInitialized() {
        bp.loadOwnedPurchasesFromGoogle()
        setEnabledItems()
    }

    /**
     * Adds day days to the current time, and the calendar rolls over months and years. For
     * example, 30 days from the 15th lands in the following month.
     */
    fun getNextDay(day: Int): Calendar {

        val calendar: Calendar = Calendar.getInstance()
        calendar.add(
                Calendar.DAY_OF_MONTH,
                day
        )
        return calendar
    }

    override fun onProductPurchased(
            productId: String,
            details: TransactionDetails?) {
        // Expiry in epoch milliseconds: 30 days ahead for monthly, 365 for yearly, and -1 for any
        // other product id.
        val date = when (productId) {
            "monthly_reminder" -> {
                getNextDay(30).time.time
            }
            "yearly_reminder" -> {
                getNextDay(365).time.time
            }
            else -> {
                -1L
            }
        }

        // Sends the expiry, a status of 1 and the user's token to the server off the main thread.
        // The local flag is stored only after the blocking request returns.
        GlobalScope.launch(Dispatchers.IO) {
            RestApiImpl.getInstance().setUserPremiumReminderStatus(
                    date,
                    1,
                    authManager!!.token,
                    "YOUR_API_SECRET"
            ).execute()
            authManager!!.setUserPremiumReminder(
                true,
                date)
        }

        when (productId) {
            "monthly_reminder" -> {
                findViewById<Button>(R.id.monthly).isEnabled = true
            }
            "yearly_reminder" -> {
                findViewById<Button>(R.id.yearly).isEnabled = true
            }
        }
    }

    /**
     * Only the throwable is logged. errorCode is unused, and an error without a throwable leaves
     * no record.
     */
    override fun onBillingError(
            errorCode: Int, error: Throwable?) {
        if (error != null)
            BowerCrashlytics.logException(error)
    }


    /**
     * For each plan that is subscribed, the button is disabled, the local flag is stored with an
     * expiry of 0, any saved expiry is shown, and currentItem is set. Otherwise the button is
     * enabled. If both plans are owned, yearly is checked last, so currentItem ends as
     * "yearly_reminder".
     */
    private fun setEnabledItems() = GlobalScope.launch(Dispatchers.IO) {
        if (bp.isSubscribed("monthly_reminder")) {
            runOnUiThread {
                val button = findViewById<Button>(R.id.monthly)
                button.isEnabled = false
                authManager!!.setUserPremiumReminder(
               true,  0)
                setExpirationDate()
            }
            currentItem = "monthly_reminder"
        } else {
            runOnUiThread {
                findViewById<Button>(R.id.monthly).isEnabled = true
            }
        }
        if (bp.isSubscribed("yearly_reminder")) {
            runOnUiThread {
                val button = findViewById<Button>(R.id.yearly)
                button.isEnabled = false
                authManager!!.setUserPremiumReminder(
                    true,  0)
                setExpirationDate()
            }
            currentItem = "yearly_reminder"
        } else {
            runOnUiThread {
                findViewById<Button>(R.id.yearly).isEnabled = true
            }
        }
    }

    /**
     * Returns early for an empty or "0" expiry. Otherwise the stored string is read as a long and
     * formatted into the expiration label.
     */
    internal fun setExpirationDate() {
        if (authManager!!.user.expireDateReminder.isNullOrEmpty()) return
        if ("0" == authManager!!.user.expireDateReminder) return
        findViewById<View>(R.id.exp_date_line).visibility = View.VISIBLE
        val textView = findViewById<TextView>(R.id.exp_date)
        textView.visibility = View.VISIBLE
        textView.text =
                this.getString(
                        R.string.expiration_date,
                        DateUtils.getDateTime(authManager!!.user.expireDateReminder.toLong())
                )
    }

    /**
     * setSubscriptionDetails returns its job at once, so setEnabledItems runs without waiting for
     * prices. onBillingInitialized calls setEnabledItems again once the processor is ready.
     */
    private fun setUi() = GlobalScope.launch(
                Dispatchers.IO) {
        setSubscriptionDetails()
        setEnabledItems()

    }

    override fun onPurchaseHistoryRestored() {

    }

    /**
     * The subscription lasts from onStart to onStop, so status events sent while the screen is
     * stopped are not received.
     */
    override fun onStart() {
        EventBus.getDefault().register(this)
        super.onStart()
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /**
     * Delivered on the main thread in posting order. A premium status closes this screen, and a
     * non-premium one is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onPremimumReminderStatusChanged(event: UserPremiumReminderStatusChanged) {
        if (event.isPremiumReminder) {
            finish()
        }
    }

    override fun onActivityResult(
            requestCode: Int, resultCode: Int, data: Intent?) {
        // The billing processor sees the activity result first; only results it does not handle
        // reach the base class.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onPause() {
        super.onPause()
        // Passing 0 for both animations turns off the transition when the screen pauses.
        overridePendingTransition(0, 0)
    }

    override fun onDestroy() {
        bp.release()
        super.onDestroy()
    }

}
