/*
 * Shows the notification settings screen with a single push-notification switch that is bound to
 * the presenter. The switch is checked when notifications are not blocked, and each toggle asks
 * the presenter to store the opposite as the block flag.
 */
package com.tallenia.bowerchat.ui.settings

import android.os.Bundle
import android.widget.Switch
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity

class SettingsNotificationsActivity : BaseActivity<SettingsNotificationsPresenter>(), SettingsNotificationsView {

    override fun instantiatePresenter(): SettingsNotificationsPresenter {
        return SettingsNotificationsPresenter(this);
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_notifications_activity)
        val title = getString(R.string.notification_management)
        showTitle(title)
        showBackButton()

        val notificationSwitch = findViewById<Switch>(R.id.notification_switch);
        // The state is set before the listener is attached, so this first assignment does not
        // write the setting back.
        notificationSwitch.isChecked = !presenter.isPushNotificationsBlocked()

        findViewById<Switch>(R.id.notification_switch).setOnCheckedChangeListener { _, isChecked ->
            presenter.updateNotificationSettings(isChecked)
        }
    }
}
