/*
 * Shows the assistant feature (scheduled messages) and sells its subscriptions through
 * BillingProcessor. Each onResume calls setUi, which reads the "type" extra and builds one of two
 * screens: the tab screen shows the message lists or a first-message prompt, and the settings
 * screen shows the subscription plans. bp is created in onCreate. onBillingInitialized refreshes
 * owned purchases, and setEnabledItems then records the active plan in currentItem, which
 * subscribe() uses to choose between a new purchase and a plan change. EventBus events arrive
 * between onStart and onStop and rebuild the UI or the unread badge. Most work runs in GlobalScope
 * coroutines on IO, and view changes go back through runOnUiThread.
 */
package com.tallenia.bowerchat.ui.assistant

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.events.MessageUpdateEvent
import com.tallenia.bowerchat.events.NewMessageEvent
import com.tallenia.bowerchat.events.UnreadCountUpdateEvent
import com.tallenia.bowerchat.events.UserPremiumStatusChanged
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.network.RestApiImpl
import com.tallenia.bowerchat.ui.conversation.ConversationsActivity
import com.tallenia.bowerchat.ui.forward.ForwardActivity
import com.tallenia.bowerchat.ui.send_asistant_message.SendAssistantActivity
import com.tallenia.bowerchat.ui.settings.SettingsActivity
import com.tallenia.bowerchat.utils.BowerCrashlytics
import com.tallenia.bowerchat.utils.DateUtils

import java.util.Calendar

import kotlinx.android.synthetic.main.assistant_activity.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AssistantActivity : BaseActivity<AssistantPresenter>(),
    AssistantView, BillingProcessor.IBillingHandler,
    AssistantMessagesAdapter.OnClickAssistantMessage {

    /**
     * Request code for the ForwardActivity picker, matched again in onActivityResult.
     */
    val SELECT_CONVERSATION = 322
    var authManager: AuthManager? = null
    lateinit var bp: BillingProcessor
    /**
     * Product id of the last active plan found by setEnabledItems, checked in the order weekly,
     * monthly, yearly. While it is null, subscribe starts a new purchase. Nothing here sets it
     * back to null.
     */
    var currentItem: String? = null
    override fun instantiatePresenter(): AssistantPresenter {
        return AssistantPresenter(this)
    }
    /**
     * Read from the launching intent on each access. A missing "type" extra gives TAB_TYPE.
     */
    val type: Int
        get() = intent.getIntExtra("type", TAB_TYPE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // bp is lateinit, so it must be assigned here before any callback, onActivityResult or
        // onDestroy reads it.
        initilizeBillingProcessor()
        setContentView(R.layout.assistant_activity)
        authManager = AuthManager(this)
        setNavigationBottomView()
    }

    private fun initilizeBillingProcessor(){
        // Passing this as the handler routes onBillingInitialized, onProductPurchased and
        // onBillingError to this activity.
        bp = BillingProcessor(this,getString(R.string.license_key),this)
        bp.initialize()
    }

    /**
     * A settings-type instance just closes. A tab-type instance opens ConversationsActivity and
     * finishes every activity in this task below it.
     */
    override fun onBackPressed() {
        if(type== SETTINGS_TYPE){
            super.onBackPressed()
        }
        else{
            startActivityWithNoAnimation(Intent(this, ConversationsActivity::class.java))
            finishAffinity()
        }
    }

    /**
     * Safe to call from the IO coroutines because the visibility change is posted to the UI
     * thread.
     */
    fun showProgress(show:Boolean){
        runOnUiThread {
            progress_bar.visibility = if(show) View.VISIBLE else View.GONE
        }
    }

    /**
     * With no current plan this starts a plain purchase. Otherwise the current plan is replaced:
     * currentItem "weekly" plus a tap on yearly gives updateSubscription(weekly to yearly).
     */
    private fun subscribe(item:String){
        if(currentItem==null){
            bp.subscribe(this,item)
        }
        else {
            bp.updateSubscription(this,currentItem,item)
        }
    }

    /**
     * Polls once a second until bp is initialised, then asks for the three listings. A plan button
     * gets its price text and click handler only if its product id comes back in the list.
     */
    private fun setSubscriptionDetails() = GlobalScope.launch(Dispatchers.IO) {
            showProgress(true)
            // Wait until the billing client is ready
            while(!bp.isInitialized)
            delay(1000)
           // If this returns null the let block is skipped, so the progress bar stays visible and
           // non_premium is not shown from here.
           bp.getSubscriptionListingDetails(arrayListOf("weekly","monthly","yearly"))?.let {
               runOnUiThread {
                   for (details in it) {
                       when (details.productId) {
                           "weekly" -> {
                               weekly.text = "${getString(R.string.weekly)} ${details.priceText}"
                               weekly.setOnClickListener { subscribe("weekly") }
                           }
                           "monthly" -> {
                               monthly.text = "${getString(R.string.monthly)} ${details.priceText}"
                               monthly.setOnClickListener { subscribe("monthly") }
                           }
                           "yearly" -> {
                               yearly.text = "${getString(R.string.yearly)} ${details.priceText}"
                               yearly.setOnClickListener { subscribe("yearly") }
                           }
                       }
                   }
                   non_premium.visibility = View.VISIBLE
                   showProgress(false)
               }
        }
    }

    override fun onBillingInitialized() {
        // Refreshes owned purchases before setEnabledItems, so that isSubscribed reflects the
        // store.
        bp.loadOwnedPurchasesFromGoogle()
        setEnabledItems()
    }

    override fun onPurchaseHistoryRestored() {
    }

    /**
     * Returns the current time moved forward by `day` days. For example, 7 from the 1st at 10:00
     * gives the 8th at 10:00.
     */
    fun getNextDay(day:Int): Calendar {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DATE, day)

        return calendar
    }

    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        // The expiry is computed on the device: 7, 30 or 365 days from now, in epoch milliseconds.
        // Any other product id gives -1.
        val expDate = when(productId){
            "weekly" -> getNextDay(7).time.time
            "monthly" -> getNextDay(30).time.time
            "yearly" -> getNextDay(365).time.time
            else -> -1L
        }
        // Runs on the default dispatcher. The local premium flag is written only after execute()
        // returns, so if the call throws, setUserPremium is not reached.
        GlobalScope.launch {
            RestApiImpl.getInstance().setUserPremiumStatus(expDate,1,authManager!!.token,"YOUR_API_KEY").execute()
            authManager!!.setUserPremium(true,expDate)
        }
        when(productId){
            "weekly" -> weekly.isEnabled = true
            "yearly" -> yearly.isEnabled = true
            "monthly" -> monthly.isEnabled = true
        }
    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {
        // Only errors that carry a Throwable are logged; errorCode on its own is not recorded.
        error?.let {
            BowerCrashlytics.logException(it)
        }
    }

    /**
     * Derives the local premium flag from store state. It is true (expiry 0) if any of the three
     * plans is active, otherwise false (expiry 0). The first match wins.
     */
    private fun checkUnsubscribed() = GlobalScope.launch(Dispatchers.IO) {
        while(!bp.isInitialized)
           delay(1000)

        when {
            bp.isSubscribed("weekly") -> authManager!!.setUserPremium(true,0)
            bp.isSubscribed("monthly") -> authManager!!.setUserPremium(true,0)
            bp.isSubscribed("yearly") -> authManager!!.setUserPremium(true,0)
            else -> authManager!!.setUserPremium(false,0)
        }
        setEnabledItems()
    }

    /**
     * For each plan in turn, an active one has its button disabled, premium set and expiry shown,
     * and becomes currentItem. Inactive plans get their buttons re-enabled. If two plans were
     * active, the later one (for example yearly over weekly) ends up in currentItem.
     */
    private fun setEnabledItems() = GlobalScope.launch(Dispatchers.IO) {
        if (bp.isSubscribed("weekly")) {
                runOnUiThread {
                    weekly.isEnabled = false
                    authManager!!.setUserPremium(true, 0)
                    setExpirationDate()
                }
                currentItem = "weekly"
            } else {
                runOnUiThread {
                    weekly.isEnabled = true
                }
            }
            if (bp.isSubscribed("monthly")) {
                runOnUiThread {
                    monthly.isEnabled = false
                    authManager!!.setUserPremium(true, 0)
                    setExpirationDate()
                }
                currentItem = "monthly"
            } else {
                runOnUiThread {
                    monthly.isEnabled = true
                }
            }
            if (bp.isSubscribed("yearly")) {
                runOnUiThread {
                    yearly.isEnabled = false
                    authManager!!.setUserPremium(true, 0)
                    setExpirationDate()
                }
                currentItem = "yearly"
            } else {
                runOnUiThread {
                    yearly.isEnabled = true
                }
            }
    }

    /**
     * The expiry row appears only when the stored string is non-empty and not "0". The value is
     * parsed with toLong as epoch milliseconds, so a non-numeric string would throw
     * NumberFormatException.
     */
    private fun setExpirationDate() {
        if (authManager!!.user.expireDate.isNotEmpty()) {
            if ("0" != authManager!!.user.expireDate) {
                exp_date_line.visibility = View.VISIBLE
                exp_date.visibility = View.VISIBLE
                exp_date.text = getString(R.string.expiration_date,DateUtils.getDateTime(authManager!!.user.expireDate.toLong()))
            }
        }
    }


    /**
     * Presenter calls run on the IO thread and views change only inside runOnUiThread. A type that
     * is neither constant leaves the screen unchanged.
     */
    private fun setUi() = GlobalScope.launch(Dispatchers.IO) {
        if(type == TAB_TYPE) {
            if (presenter.hasAssistantMessage()) {
                setAssistantMessagesView()
            } else {
                initilizeCreateFirstMessageView()
            }
        }
        if(type== SETTINGS_TYPE){
            runOnUiThread {
                showTitle(getString(R.string.assistant))
                showBackButton()
                bottom_navigation.visibility = View.GONE
                initilizeSettingsType()
            }
        }
    }

    /**
     * Called from the UI thread, so this runOnUiThread block runs at once. The two coroutines it
     * starts finish in no fixed order.
     */
    private fun initilizeSettingsType() {
        runOnUiThread {
            premium_empty_messages.visibility = View.GONE
            non_premium.visibility = View.VISIBLE
            assistant_premium_messsages.visibility = View.GONE
            setSubscriptionDetails()
            setEnabledItems()
        }
    }

    private fun initilizeCreateFirstMessageView(){
        runOnUiThread {
            premium_empty_messages.visibility = View.VISIBLE
            non_premium.visibility = View.GONE
            assistant_premium_messsages.visibility = View.GONE
            create_first_message.setOnClickListener {
                // Users without premium are sent to a new settings-type AssistantActivity to buy a
                // plan.
                if (AuthManager.getIsPremium(this)) {
                    startSelectUserActivity()
                } else {
                    startActivity(AssistantActivity.getIntent(this, SETTINGS_TYPE))
                }
            }
        }
    }

    private fun startSelectUserActivity() {
        startActivityForResult(ForwardActivity.getIntent(this, true), SELECT_CONVERSATION)
    }

    /**
     * checkUnsubscribed refreshes the premium flag in the background while the lists are built.
     */
    private fun setAssistantMessagesView(){
        runOnUiThread {
            checkUnsubscribed()
            assistant_premium_messsages.visibility = View.VISIBLE
            premium_empty_messages.visibility = View.GONE
            non_premium.visibility = View.GONE
            val assistantMessages = presenter.assistantMessages
            // Messages are split against the current time: later timestamps are waiting, and
            // earlier or equal ones count as sent. With now=1000 and timestamps 900, 1000, 1500,
            // one message waits and two are sent. The clock is read separately for each filter.
            val waitingMessages = assistantMessages.filter { it.messageTimeStamp>System.currentTimeMillis() }
            wait_messages.layoutManager = LinearLayoutManager(wait_messages.context)
            wait_messages.adapter = AssistantMessagesAdapter(false,this@AssistantActivity,waitingMessages,this)
            val sendedMessages = assistantMessages.filter { it.messageTimeStamp<=System.currentTimeMillis() }
            message_count.setText("${sendedMessages.size} ${getString(R.string.message)}")
            sended_messages.setOnClickListener {
                startActivity(Intent(this,AssisstantSentMessagesActivity::class.java))
            }
            create_assistant_message.setOnClickListener {
                if(AuthManager.getIsPremium(this)) startSelectUserActivity() else showBuyAssistantDialog()
            }
        }
    }
    override fun onClickMessage(localMessage: LocalMessage) {
        startActivity(AssistantMessageInfoActivity.getIntent(this,localMessage.id))
    }


    private fun initilizePaymentView() {
        premium_empty_messages.visibility = View.GONE
        non_premium.visibility = View.VISIBLE
        setSubscriptionDetails()

    }

    private fun setNavigationBottomView() {
        // Set before the listener exists, so no navigation fires here. onResume later switches the
        // selection to premium.
        bottom_navigation.selectedItemId = R.id.settings
        // Every selection returns true, so the tab highlight always moves. Only conversation and
        // settings start another activity.
        bottom_navigation.setOnNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.conversation -> {
                    startActivityWithNoAnimation(Intent(this, ConversationsActivity::class.java))
                }
                R.id.premium -> {
                }
                R.id.settings -> {
                    startActivityWithNoAnimation(Intent(this, SettingsActivity::class.java))
                }
            }
            true
        }
    }

    /**
     * Registering here and unregistering in onStop limits event delivery to the visible period.
     */
    override fun onStart() {
        EventBus.getDefault().register(this)
        super.onStart()

    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        setUi()
        presenter.updateUnreadCountBadge()
        // This fires the listener, whose premium branch starts nothing, so only the highlight
        // changes.
        bottom_navigation.selectedItemId = R.id.premium
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun updateUnreadBadge(unreadCountUpdateEvent: UnreadCountUpdateEvent) {
        // A zero count hides the badge and clears its number; any other count shows it.
        if (unreadCountUpdateEvent.unreadCount == 0) {
            val badge = bottom_navigation.getOrCreateBadge(R.id.conversation)
            badge.isVisible = false
            badge.clearNumber()
        } else {
            val badge = bottom_navigation.getOrCreateBadge(R.id.conversation)
            badge.isVisible = true
            badge.number = unreadCountUpdateEvent.unreadCount
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onPremimumStatusChanged(event:UserPremiumStatusChanged){
        // A premium change can switch between the prompt, the list and the plan views, so the
        // whole UI is rebuilt.
        setUi()
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onMessageUpdate(event: MessageUpdateEvent) {
        // Only scheduled messages affect the assistant lists, so other updates are ignored.
        if (event.message.isScheduledMessage) {
            setUi()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onMessageUpdate(event: NewMessageEvent) {
        if (event.message.isScheduledMessage) {
            setUi()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Billing gets the result first. The picker check below runs whether or not billing
        // handled it.
        if(!bp.handleActivityResult(requestCode,resultCode,data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
        if(requestCode==SELECT_CONVERSATION){
            if(resultCode== Activity.RESULT_OK){
                // data!! throws if an OK result has no intent. Only the first selected id is used;
                // any others are ignored.
                val chatId = data!!.getStringArrayListExtra("sended_users")
                if(chatId.isNotEmpty()){
                    startActivity(SendAssistantActivity.getIntent(this,chatId[0]))
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Removes the exit transition, matching the no-animation starts used for navigation.
        overridePendingTransition(0, 0)
    }

    override fun onDestroy() {
        // Releases the billing connection before the activity is destroyed.
        if (bp != null) {
            bp.release()
        }
        super.onDestroy()
    }

    companion object {
        val TAB_TYPE = 0
        var SETTINGS_TYPE = 1
            private set

        /**
         * Builds an intent whose "type" extra is read back by the `type` property.
         */
        fun getIntent(context: Context, type: Int): Intent {
            val intent = Intent(context, AssistantActivity::class.java)
            intent.putExtra("type", type)
            return intent
        }
    }

}
