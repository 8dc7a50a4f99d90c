/*
 * Callbacks the chat backup presenter uses to update the screen with backup details, labels, media
 * state and button progress.
 */
package com.tallenia.bowerchat.ui.chat_backups

import com.tallenia.bowerchat.base.BaseView

interface ChatBackupsView : BaseView {

    fun updateLocalTextsBackupFound(backupStr: String, sizeStr: String)

    fun updateLocalTextsBackupNotFound(backupStr: String)

    fun updateEmail(emailStr: String)

    fun updateGoogleDriveTextsBackupFound(backupStr: String, sizeStr: String)

    fun updateGoogleDriveTextsBackupNotFound(backupStr: String)

    /**
     * Either argument may be empty, and the activity then keeps that label's current text.
     */
    fun updateBackupScheduleAndNetworkText(backupSchedule: String, network: String)

    fun updateMediaAndMediaSizeText(on: Boolean)

    fun hideProgressButton()
}
