/*
 * Declares the screen's operations that the presenter calls: search-state toggles, found and
 * not-found panels, progress hiding, and onward navigation.
 */
package com.tallenia.bowerchat.ui.chat_backups

import com.tallenia.bowerchat.base.BaseView

interface RecoverChatBackupsView : BaseView {
    fun hideSearching()
    fun showFound(expStr: String, timeStr: String, sizeStr: String)
    fun hideFound()
    fun showNotFound()
    fun hideNotFound()
    fun goToFirstRegisterProfileActivity()
    fun hideProgressButton()
}
