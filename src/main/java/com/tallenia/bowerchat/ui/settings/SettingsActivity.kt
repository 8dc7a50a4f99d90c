/*
 * Hosts the settings hub: a bottom navigation bar that switches to the conversations or assistant
 * screens, and a list of rows that each open a settings sub-screen, the contact picker or the
 * terms page. The presenter made in instantiatePresenter is asked in onResume to load the user and
 * refresh the unread count. User data comes back through setUser, which posts its view work to the
 * UI thread. Unread counts arrive as EventBus events, received only between onStart and onStop.
 * Contacts picked for invites return through onActivityResult and go to the presenter's
 * sendInvite.
 */
package com.tallenia.bowerchat.ui.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.wafflecopter.multicontactpicker.ContactResult
import com.wafflecopter.multicontactpicker.LimitColumn
import com.wafflecopter.multicontactpicker.MultiContactPicker
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.events.UnreadCountUpdateEvent
import com.tallenia.bowerchat.model.User
import com.tallenia.bowerchat.ui.about_bower.AboutBowerActivity
import com.tallenia.bowerchat.ui.archived_conversations.ArchivedActivity
import com.tallenia.bowerchat.ui.assistant.AssistantActivity
import com.tallenia.bowerchat.ui.chat_backups.ChatBackupsActivity
import com.tallenia.bowerchat.ui.conversation.ConversationsActivity
import com.tallenia.bowerchat.ui.edit_status.EditStatusActivity
import com.tallenia.bowerchat.ui.favorite_messages.FavoriteMessagesActivity
import com.tallenia.bowerchat.ui.first_register_profile.FirstRegisterProfileActivity
import com.tallenia.bowerchat.ui.reminder.ReminderMessagesActivity
import com.tallenia.bowerchat.ui.webview.WebViewActivity
import com.tallenia.bowerchat.utils.CustomTabHelper

import de.hdodenhof.circleimageview.CircleImageView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SettingsActivity : BaseActivity<SettingsPresenter>(), SettingsView {
    /**
     * Request code that ties the picker launched in inviteFriends to its result in
     * onActivityResult; the two uses must match.
     */
    private val CONTACT_PICKER_REQUEST = 235

    /**
     * Presenter for this view; later calls reach it through presenter!!, so it must already be set
     * when onResume and onActivityResult run.
     */
    override fun instantiatePresenter(): SettingsPresenter {
        return SettingsPresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The settings tab is marked selected before the listener below is attached, so this call
        // does not trigger the navigation handler.
        setContentView(R.layout.settings_activity)
        (findViewById<View>(R.id.bottom_navigation) as BottomNavigationView).setSelectedItemId(R.id.settings)
        ( findViewById<View>(R.id.bottom_navigation) as BottomNavigationView).setOnNavigationItemSelectedListener(object :
            BottomNavigationView.OnNavigationItemSelectedListener {
            // Settings has no branch, so tapping the current tab only returns true, which keeps
            // the tapped item shown as selected.
            override fun onNavigationItemSelected(it: MenuItem): Boolean {
                when (it.itemId) {
                    R.id.conversation -> {
                        // Switches tabs without finishing this activity, so it can come back to
                        // the front later; onResume then reselects the settings tab.
                        startActivityWithNoAnimation(
                            Intent(
                                this@SettingsActivity,
                                ConversationsActivity::class.java
                            )
                        )
                    }

                    // The premium tab builds a plain intent, while the assistant row below goes
                    // through AssistantActivity.getIntent with SETTINGS_TYPE.
                    R.id.premium -> {
                        startActivityWithNoAnimation(
                            Intent(
                                this@SettingsActivity,
                                AssistantActivity::class.java
                            )
                        )
                    }
                }

                return true
            }
        })

        // Each row that follows opens one sub-screen with a plain startActivity, leaving this
        // activity on the back stack.
        findViewById<LinearLayout>(R.id.account_management).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                startActivity(Intent(this@SettingsActivity, SettingsAccountActivity::class.java))
            }

        })

        findViewById<LinearLayout>(R.id.notifications_management).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                startActivity(
                    Intent(
                        this@SettingsActivity,
                        SettingsNotificationsActivity::class.java
                    )
                )
            }

        })

        findViewById<LinearLayout>(R.id.data_and_storage_management).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                startActivity(
                    Intent(
                        this@SettingsActivity,
                        SettingsDataAndStorageActivity::class.java
                    )
                )
            }

        })

        findViewById<LinearLayout>(R.id.about_bower).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                startActivity(Intent(this@SettingsActivity, AboutBowerActivity::class.java))
            }

        })

        findViewById<LinearLayout>(R.id.status_container).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                startActivity(Intent(this@SettingsActivity, EditStatusActivity::class.java))
            }

        })
        // Favorites uses the target's own getIntent factory instead of a bare class intent.
        findViewById<LinearLayout>(R.id.favorite_messages).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                startActivity(
                    FavoriteMessagesActivity.getIntent(this@SettingsActivity)
                )
            }

        })
        findViewById<LinearLayout>(R.id.invite_friends).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                inviteFriends()
            }

        })
        // Opens the same AssistantActivity as the premium tab, but passes
        // AssistantActivity.SETTINGS_TYPE.
        findViewById<LinearLayout>(R.id.assistant).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                startActivity(
                    AssistantActivity.getIntent(
                        this@SettingsActivity,
                        AssistantActivity.SETTINGS_TYPE
                    )
                )
            }

        })

        findViewById<LinearLayout>(R.id.reminder).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                startActivity(
                    ReminderMessagesActivity.getIntent(
                        this@SettingsActivity,
                        true
                    )
                )
            }

        })

        findViewById<LinearLayout>(R.id.chat_backgrounds).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                startActivity(
                    Intent(
                        this@SettingsActivity,
                        SettingsChatBackgroundActivity::class.java
                    )
                )
            }

        })

        // Opens the terms_and_condition_url page, in a custom tab when a suitable browser package
        // is found and otherwise in the in-app web view.
        findViewById<LinearLayout>(R.id.privacy_and_policy).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                val builder = CustomTabsIntent.Builder()
                builder.setToolbarColor(
                    ContextCompat.getColor(
                        this@SettingsActivity,
                        R.color.colorPrimary
                    )
                )
                builder.setShowTitle(false)
                builder.addDefaultShareMenuItem()
                val customTabsIntent = builder.build()
                val customTabHelper = CustomTabHelper()
                // The helper returns a package name for that URL or null; null selects the
                // WebViewActivity fallback, which reads the address from the "url" extra.
                val packageName = customTabHelper.getPackageNameToUse(
                    this@SettingsActivity,
                    getString(R.string.terms_and_condition_url)
                )
                if (packageName == null) {
                    val intent = Intent(this@SettingsActivity, WebViewActivity::class.java)
                    intent.putExtra("url", getString(R.string.terms_and_condition_url))
                    startActivity(intent)
                } else {
                    // Pinning the package makes launchUrl open in the browser the helper chose
                    // instead of leaving the choice to the system.
                    customTabsIntent.intent.setPackage(packageName)
                    customTabsIntent.launchUrl(
                        this@SettingsActivity,
                        Uri.parse(getString(R.string.terms_and_condition_url))
                    )
                }
            }

        })

        findViewById<LinearLayout>(R.id.archived_conversations).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                startActivity(Intent(this@SettingsActivity, ArchivedActivity::class.java))
            }

        })

        findViewById<LinearLayout>(R.id.back_up).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                startActivity(Intent(this@SettingsActivity, ChatBackupsActivity::class.java))
            }

        })
    }

    /**
     * Back goes to conversations, and finishAffinity then finishes every activity of this affinity
     * below it, so back from settings never returns to an older screen.
     */
    override fun onBackPressed() {
        startActivityWithNoAnimation(Intent(this, ConversationsActivity::class.java))
        finishAffinity()
    }


    /**
     * Shows the multi-contact picker, limited to the phone column and titled invite_contact; its
     * selection comes back to onActivityResult under CONTACT_PICKER_REQUEST.
     */
    private fun inviteFriends() {
        val multiContactPicker = MultiContactPicker.Builder(this)
            .theme(R.style.MultiContactPicker_Green)
            .setChoiceMode(0).searchIconColor(
                this.resources.getColor(R.color.white)
            )

            .handleColor(ContextCompat.getColor(this, R.color.colorPrimary))
            .bubbleColor(ContextCompat.getColor(this, R.color.colorPrimary))
            .limitToColumn(LimitColumn.PHONE).setTitleText(getString(R.string.invite_contact))
            .limitToColumn(LimitColumn.PHONE)
            .showPickerForResult(CONTACT_PICKER_REQUEST)
    }


    /**
     * Runs on every return to the screen, so changes made in sub-screens appear in the header, and
     * the unread badge is refreshed even when events went unseen while stopped. The tab is
     * reselected because a tap on another tab marked that item before this activity was left on
     * the back stack.
     */
    override fun onResume() {
        super.onResume()
        presenter!!.getUser()
        presenter!!.updateUnreadCountBadge()
        (findViewById<View>(R.id.bottom_navigation) as BottomNavigationView).setSelectedItemId(R.id.settings)
    }

    /**
     * Registration is paired with the unregister in onStop; events posted while the activity is
     * stopped are not delivered here.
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
     * MAIN_ORDERED delivers on the main thread, queued behind current work even when posted from
     * it, so the badge is only touched on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun updateUnreadBadge(unreadCountUpdateEvent: UnreadCountUpdateEvent) {
        // getOrCreateBadge creates the badge the first time. A count of 0 hides and clears it; a
        // count of 3 makes it visible with the number 3.
        if (unreadCountUpdateEvent.unreadCount == 0) {
            val badge = (findViewById<BottomNavigationView>(R.id.bottom_navigation))
                .getOrCreateBadge(R.id.conversation)
            badge.isVisible = false
            badge.clearNumber()
        } else {
            val badge = (findViewById<BottomNavigationView>(R.id.bottom_navigation))
                .getOrCreateBadge(R.id.conversation)
            badge.isVisible = true
            badge.number = unreadCountUpdateEvent.unreadCount
        }
    }


    /**
     * Can be called off the main thread, so all view work is posted with runOnUiThread.
     */
    override fun setUser(user: User) {
        runOnUiThread(object : Runnable {
            override fun run() {
                // The result can arrive after the activity is destroyed; Glide rejects loads for a
                // destroyed activity, so the update is dropped.
                if (isDestroyed){
                    return
                }
                Glide.with(this@SettingsActivity).load(user.profilePictureURL)
                    .placeholder(R.drawable.profile_placeholder)
                    .into(findViewById<CircleImageView>(R.id.profile_image))
                findViewById<TextView>(R.id.user_name).text = user.name
                // The phone number is read from AuthManager, not from the User object.
                findViewById<TextView>(R.id.phone_number).text =
                    AuthManager.getPhoneNumber(this@SettingsActivity)
                findViewById<TextView>(R.id.status).text = user.status



                // The profile header only becomes tappable once a user has been shown, and its
                // listener is set again on each setUser call.
                findViewById<LinearLayout>(R.id.profile_container).setOnClickListener(object :
                    View.OnClickListener {
                    override fun onClick(view: View) {
                        startActivity(
                            FirstRegisterProfileActivity.getIntent(
                                this@SettingsActivity, true
                            )
                        )
                    }

                })

            }

        })

    }

    /**
     * Only a successful picker result is forwarded; a cancel, or any other request code, is
     * ignored apart from the super call.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CONTACT_PICKER_REQUEST && resultCode == RESULT_OK) {
            val results: ArrayList<ContactResult> = MultiContactPicker.obtainResult(data)
            presenter!!.sendInvite(results)
        }
    }

    /**
     * Turns off the transition animation when this screen is left, matching the tab switches made
     * with startActivityWithNoAnimation.
     */
    override fun onPause() {
        super.onPause()
        overridePendingTransition(0,0)
    }


}
