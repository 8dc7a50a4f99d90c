package com.tallenia.bowerchat.ui.settings

import com.tallenia.bowerchat.base.BaseView
import com.tallenia.bowerchat.model.User

/**
 * setUser is called from an IO-dispatcher coroutine, not the main thread.
 */
interface SettingsView : BaseView {
    fun setUser(user: User)
}
