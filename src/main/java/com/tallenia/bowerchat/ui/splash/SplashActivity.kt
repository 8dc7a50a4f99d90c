/*
 * Acts as the splash screen's view for SplashPresenter. onCreate registers with EventBus and asks
 * the presenter to route. The presenter then either calls an open method, which starts the next
 * screen and finishes this one, or sets the layout and later shows the first-open intro. The
 * intro's button leads to a permission dialog, and granting the permissions runs routing again.
 * openConversation only enqueues a background fetch, and the move to conversations happens when a
 * UserBlockedUpdateEvent is received.
 */
package com.tallenia.bowerchat.ui.splash

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.View
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkRequest
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.livinglifetechway.quickpermissions_kotlin.runWithPermissions
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.events.UserBlockedUpdateEvent
import com.tallenia.bowerchat.ui.auth.AuthActivity
import com.tallenia.bowerchat.ui.chat_backups.RecoverChatBackupsActivity
import com.tallenia.bowerchat.ui.conversation.ConversationsActivity
import com.tallenia.bowerchat.ui.first_register_profile.FirstRegisterProfileActivity
import com.tallenia.bowerchat.ui.otp.OtpActivity
import com.tallenia.bowerchat.ui.webview.WebViewActivity
import com.tallenia.bowerchat.utils.BlockedUsersApiFetchWorker
import com.tallenia.bowerchat.utils.CustomTabHelper
import kotlinx.android.synthetic.main.activity_splash.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SplashActivity : BaseActivity<SplashPresenter>(), SplashView {

    override fun showFirstOpenView() {
        progressBar.visibility = View.GONE;
        // Slides the logo up 200 pixels over two seconds while the text, button and agreement link
        // fade in from fully transparent.
        imageView2.animate().translationY(-200.0f).setDuration(2000).start()
        textView.visibility = View.VISIBLE;
        textView.alpha = 0f
        textView.animate().alphaBy(0f).alpha(1.0f).setDuration(2000).start()
        button2.visibility = View.VISIBLE;
        button2.alpha = 0f
        button2.animate().alphaBy(0f).alpha(1.0f).setDuration(2000).start()
        textView2.visibility = View.VISIBLE;
        textView2.alpha = 0f
        // Tapping the agreement text opens the terms page through openPrivacy.
        textView2.text = Html.fromHtml(getString(R.string.user_agreement))
        textView2.setOnClickListener({
            openPrivacy()
        })
        textView2.animate().alphaBy(0f).alpha(1.0f).setDuration(2000).start()
        button2.setOnClickListener({
            showRequestPermissionDialog()
        })
    }

    /**
     * Reached from the intro button. The dialog has an empty title and only a positive action,
     * which starts the permission request.
     */
    override fun showRequestPermissionDialog() {
        val builder = MaterialStyledDialog.Builder(this)
                .setTitle("")
                .setDescription(getString(R.string.bower_need_access))
                .setIcon(R.drawable.ic_perm_phone_msg_black_24dp)
                .setPositiveText(getString(R.string.continue_next))
                .withIconAnimation(false)
                .onPositive { dialog, which ->
                    requestPermission()
                }

        builder.show()
    }

    /**
     * The block runs once all three permissions are granted, so routing never resumes without
     * them.
     */
    private fun requestPermission() = runWithPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE) {
        // appOpened runs before routing again because the presenter only leaves the intro when
        // isFirstOpen is false and permissions are granted.
        presenter.authManager.appOpened()

        presenter.onViewCreated()
    }

    override fun openAuthActivty() {
        val intent = Intent(this, AuthActivity::class.java)
        startActivity(intent);
        finish()
    }

    /**
     * The OTP screen gets the stored number under the "phone_number" key.
     */
    override fun openOtpActivty(phoneNumber: String) {
        val intent = Intent(this, OtpActivity::class.java)
        intent.putExtra("phone_number", phoneNumber)
        startActivity(intent)
        finish()
    }

    override fun instantiatePresenter(): SplashPresenter {
        return SplashPresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering before routing lets a UserBlockedUpdateEvent that follows the fetch enqueued
        // by openConversation reach this activity.
        EventBus.getDefault().register(this)
        presenter.onViewCreated()

    }

    /**
     * Called by the presenter only on the intro path, so the other routes leave without inflating
     * this layout.
     */
    override fun forceSetContentView() {
        setContentView(R.layout.activity_splash)
    }

    /**
     * Opens the terms URL in a Custom Tab when CustomTabHelper names a package to use. When it
     * returns null, it opens WebViewActivity with the same URL under "url".
     */
    fun openPrivacy() {
        val builder = CustomTabsIntent.Builder()
        val toolbarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        builder.setToolbarColor(toolbarColor)
        builder.setShowTitle(false)
        builder.addDefaultShareMenuItem()
        val customTabsIntent = builder.build()
        val customTabHelper = CustomTabHelper()
        val packageName = customTabHelper.getPackageNameToUse(this, getString(R.string.terms_and_condition_url))
        if (packageName == null) {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("url", getString(R.string.terms_and_condition_url))
            startActivity(intent)
        } else {
            customTabsIntent.intent.setPackage(packageName)
            customTabsIntent.launchUrl(this, Uri.parse(getString(R.string.terms_and_condition_url)))
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.onResume()
    }

    /**
     * The only place the splash moves on to ConversationsActivity. It runs on the main thread
     * because it starts an activity and finishes this one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserBlockedUpdateEvent(event: UserBlockedUpdateEvent) {
        startActivity(Intent(this, ConversationsActivity::class.java))
        finish()
    }

    override fun onDestroy() {
        // Pairs with the register in onCreate, so the bus stops delivering events to this activity
        // once it is destroyed.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun openConversation() {
        // Unlike the other open methods, this neither starts an activity nor finishes, and each
        // call enqueues a new one-time request.
        val getContactWorkRequest: WorkRequest = OneTimeWorkRequest.Builder(BlockedUsersApiFetchWorker::class.java)
                .build()
        WorkManager.getInstance(this).enqueue(getContactWorkRequest)
    }

    override fun openFirstRegistraion() {

        startActivity(Intent(this, FirstRegisterProfileActivity::class.java))
        finish()
    }

    override fun openRecoverBackup() {
        startActivity(Intent(this, RecoverChatBackupsActivity::class.java))
        finish()
    }
}
