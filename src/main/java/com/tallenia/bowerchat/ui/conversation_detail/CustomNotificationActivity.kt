/*
 * Edits per-conversation notification settings for the conversation given in the "conversation_id"
 * extra. Tone, vibration and light rows pass their clicks to the presenter, and the update methods
 * redraw their labels from CustomNotificationHelper, posting to the UI thread so they can be
 * called from any thread. High priority is stored as soon as its box changes, while the master
 * "enable" box is stored only in onPause. Going back returns the conversation id to the caller
 * with RESULT_OK.
 */
package com.tallenia.bowerchat.ui.conversation_detail

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.service.CustomNotificationHelper

class CustomNotificationActivity : BaseActivity<CustomNotificationPresenter>(), CustomNotificationView {

    var conversationId: String? = null

    override fun instantiatePresenter(): CustomNotificationPresenter {
        return CustomNotificationPresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.custom_notification_activity)

        conversationId = intent.getStringExtra("conversation_id")
        val title = getString(R.string.custom_notifications)
        showTitle(title)
        showBackButton()

        updateToneName()
        updateVibrateName()
        updateNotificationLightName()


        findViewById<LinearLayout>(R.id.notification_tone).setOnClickListener {
            // The cast throws if the activity was started without the extra.
            presenter.notificationToneClicked(conversationId as String)
        }
        findViewById<LinearLayout>(R.id.vibrate).setOnClickListener {
            presenter.vibrateClicked(conversationId as String)
        }
        findViewById<LinearLayout>(R.id.light).setOnClickListener {
            presenter.lightClicked(conversationId as String)
        }

        // The whole row toggles the checkbox, which fires the listener registered below and stores
        // the change.
        findViewById<LinearLayout>(R.id.priority_notifications).setOnClickListener {
            val chkHighPrio = findViewById<CheckBox>(R.id.use_high_priority_notifications)
            if (chkHighPrio.isChecked)
                chkHighPrio.isChecked = false
            else chkHighPrio.isChecked = true
        }

        // This listener is registered before the stored state is applied. Restoring a checked box
        // therefore also hides the disabler overlay through it.
        findViewById<CheckBox>(R.id.enable).setOnCheckedChangeListener { compoundButton, b ->
            if (b)
                findViewById<View>(R.id.disabler).visibility = View.GONE
            else
                findViewById<View>(R.id.disabler).visibility = View.VISIBLE
        }
        conversationId?.let {
            if (CustomNotificationHelper.isCustomNotificationEnabled(conversationId!!)) {
                findViewById<CheckBox>(R.id.enable).isChecked = true
                findViewById<View>(R.id.disabler).visibility = View.GONE
            }
        }
        // Unlike the let-guarded lines, this !! throws when the extra is missing.
        if (CustomNotificationHelper.isHighPriorityEnabled(conversationId!!)) findViewById<CheckBox>(R.id.use_high_priority_notifications).isChecked = true
        // This listener is registered after the stored state is applied above, so restoring a
        // checked box does not store the jid again.
        findViewById<CheckBox>(R.id.use_high_priority_notifications).setOnCheckedChangeListener { compoundButton, b ->
            if (b) CustomNotificationHelper.enableHighPriority(conversationId!!)
            else CustomNotificationHelper.disableHighPriority(conversationId!!)

        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every item reports as handled; only the home button does anything.
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return true
        }
    }

    /**
     * ConversationDetailActivity reads "conversationId" from this result to refresh its "enabled"
     * marker.
     */
    override fun onBackPressed() {
        val returnIntent = Intent()
        returnIntent.putExtra("conversationId", this.conversationId)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    override fun updateToneName() {
        runOnUiThread {
            // The default tone label is set first and replaced only when a custom tone is stored.
            findViewById<TextView>(R.id.notification_tone_val).text = getString(R.string.default_tone)
            conversationId?.let {
                val selectionUri = CustomNotificationHelper.getCustomTone(conversationId!!)
                if (selectionUri != null) findViewById<TextView>(R.id.notification_tone_val).text = selectionUri.name.toString()
            }
        }
    }

    override fun updateVibrateName() {
        runOnUiThread {
            conversationId?.let {
                val vibIndex = CustomNotificationHelper.getVibrateIndex(conversationId!!)

                // The stored index selects an entry of vibrate_options, so it must lie within that
                // array.
                if (vibIndex != null) findViewById<TextView>(R.id.vibrate_val).text = resources.getStringArray(R.array.vibrate_options)[vibIndex]
            }
        }
    }

    override fun updateNotificationLightName() {
        runOnUiThread {
            conversationId?.let {
                val vibIndex = CustomNotificationHelper.getNotificationLightIndex(conversationId!!)

                // The stored index picks an entry of notification_light_options and must lie
                // within it.
                if (vibIndex != null) findViewById<TextView>(R.id.light_val).text = resources.getStringArray(R.array.notification_light_options)[vibIndex]
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Runs on every pause, including when leaving for a picker. A checked box enables custom
        // notifications only if they are not already enabled, while an unchecked box always
        // disables them.
        if (findViewById<CheckBox>(R.id.enable).isChecked) {
            conversationId?.let {
                if (!CustomNotificationHelper.isCustomNotificationEnabled(it)) CustomNotificationHelper.enableCustomNotification(conversationId!!)
            }
        } else {
            conversationId?.let {
                CustomNotificationHelper.disableCustomNotification(conversationId!!)
            }
        }
    }

    companion object {

        /**
         * The id goes under "conversation_id", the key onCreate reads.
         */
        fun getIntent(starterActivity: Context, it: String): Intent {

            return Intent(starterActivity, CustomNotificationActivity::class.java).apply {
                putExtra("conversation_id", it)
            }
        }
    }
}
