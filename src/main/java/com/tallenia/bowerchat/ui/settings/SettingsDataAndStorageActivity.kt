/*
 * Shows data and storage settings. onCreate sets the layout, title and back button, asks the
 * presenter for initial values, and forwards taps on the mobile and Wi-Fi rows to the presenter.
 * updateVals receives the three display strings and applies them through runOnUiThread, so the
 * presenter may call it from any thread.
 */
package com.tallenia.bowerchat.ui.settings

import android.os.Bundle
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import kotlinx.android.synthetic.main.settings_data_and_storage_activity.*

class SettingsDataAndStorageActivity : BaseActivity<SettingsDataAndStoragePresenter>(), SettingsDataAndStorageView {

    override fun instantiatePresenter(): SettingsDataAndStoragePresenter {
        return SettingsDataAndStoragePresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_data_and_storage_activity)

        showTitle(getString(R.string.data_and_storage))
        showBackButton()

        // Must follow setContentView, because updateVals writes into views from this layout.
        presenter.initVals()

        mobile_network.setOnClickListener {
            presenter.changeMobileNetworkSettings()
        }

        wifi_network.setOnClickListener {
            presenter.changeWifiNetworkSettings()
        }
    }

    override fun updateVals(storageSizeString: String, mobileVals: String, wifiVals: String) {
        runOnUiThread {
            total_storage_usage.text = storageSizeString
            mobile_network_val.text = mobileVals
            wifi_network_val.text = wifiVals
        }
    }
}
