/*
 * View contract for choosing a chat background from a drawable id or path.
 */
package com.tallenia.bowerchat.ui.settings

import com.tallenia.bowerchat.base.BaseView

interface SettingsChatBackgroundView : BaseView {
    fun showProgress()
    fun initGrid()

    fun openPreview(resId: Int)
    fun openPreview(path: String)
}
