/*
 * View callback that receives the sample messages built for the background preview.
 */
package com.tallenia.bowerchat.ui.settings

import com.tallenia.bowerchat.base.BaseView
import com.tallenia.bowerchat.model.room.LocalMessage

interface SettingsChatBackgroundPreviewView : BaseView {
    fun setMessaages(list: List<LocalMessage>)
}
