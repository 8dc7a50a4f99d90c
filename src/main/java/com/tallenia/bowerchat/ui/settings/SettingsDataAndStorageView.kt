/*
 * Contract through which the presenter sends the storage size and both auto-download summaries.
 */
package com.tallenia.bowerchat.ui.settings

import com.tallenia.bowerchat.base.BaseView

interface SettingsDataAndStorageView: BaseView {
    fun updateVals(storageSizeString: String, mobileVals: String, wifiVals: String);
}
