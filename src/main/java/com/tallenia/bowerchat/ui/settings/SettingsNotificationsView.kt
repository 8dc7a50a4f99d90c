/*
 * Contract for the notifications screen, which adds no members to BaseView.
 */
package com.tallenia.bowerchat.ui.settings

import com.tallenia.bowerchat.base.BaseView

interface SettingsNotificationsView: BaseView
