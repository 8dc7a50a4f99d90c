/*
 * Builds the summary text for the data and storage settings screen and lets the user choose which
 * media types auto-download on mobile network and on Wi-Fi. initVals reads the two stored sets of
 * index strings from authManager, turns each index into a label from data_type_options, and passes
 * the joined labels and the media folder size to the view. Each change method opens a multi-choice
 * dialog whose boxes are pre-checked from the stored set. On confirm, the matching update method
 * turns the checked flags back into index strings, stores them on an IO coroutine, and then calls
 * initVals so the summary shows the new choice.
 */
package com.tallenia.bowerchat.ui.settings

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BasePresenter
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.network.RestApi
import com.tallenia.bowerchat.network.xmpp.XmppClient
import com.tallenia.bowerchat.utils.BowerFileUtils
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SettingsDataAndStoragePresenter(view: SettingsDataAndStorageView) : BasePresenter<SettingsDataAndStorageView>(view) {

    @Inject
    lateinit var api: RestApi

    @Inject
    lateinit var authManager: AuthManager

    @Inject
    lateinit var xmppClient: XmppClient

    /**
     * The position of each label in this array is the value that is stored, so the stored index
     * "2" is shown as dataOptions[2].
     */
    val dataOptions = view.getContext().resources.getStringArray(R.array.data_type_options)
    /**
     * This size is computed once, when the presenter is constructed, so later initVals calls keep
     * showing the same size.
     */
    val storageSizeString = BowerFileUtils.getFolderFileSizeString(File(Constants.getMediaFolder()))

     fun initVals() {
        val mobileBuilder = StringBuilder()
        val mobileNetworkAutoDownloads = authManager.mobileNetworkAutoDownloads
        // This holds the separator written before each label: it is blank for the first label and
        // ", " after that, so three entries give "A, B, C" with no trailing comma.
        var empty = ""
        if (mobileNetworkAutoDownloads != null) {
            for (index in mobileNetworkAutoDownloads) {
                // Stored values are index strings such as "0" to "3", and toInt throws on an entry
                // that is not numeric.
                val i = index.toInt()
                mobileBuilder.append(empty)
                mobileBuilder.append(dataOptions[i])
                empty = ", "
            }
        }
        // Both a null set and an empty set leave the builder empty, so the screen shows the "none"
        // string.
        if (mobileBuilder.isEmpty()) {
            mobileBuilder.append(view.getContext().getString(R.string.none))
        } else if (mobileNetworkAutoDownloads != null) {
            // When the set holds four stored indices, the joined list is replaced by the single
            // "all medias" string.
            if (mobileNetworkAutoDownloads.size == 4) {
                mobileBuilder.clear()
                mobileBuilder.append(view.getContext().getString(R.string.all_medias))
            }
        }

        val wifiBuilder = StringBuilder()
        val wifiNetworkAutoDownloads = authManager.wifiNetworkAutoDownloads
        empty = ""
        if (wifiNetworkAutoDownloads != null) {
            for (index in wifiNetworkAutoDownloads) {
                val i = index.toInt()
                wifiBuilder.append(empty)
                wifiBuilder.append(dataOptions[i])
                empty = ", "
            }
        }
        if (wifiBuilder.isEmpty()) {
            wifiBuilder.append(view.getContext().getString(R.string.none))
        } else if (wifiNetworkAutoDownloads != null) {
            if (wifiNetworkAutoDownloads.size == 4) {
                wifiBuilder.clear()
                wifiBuilder.append(view.getContext().getString(R.string.all_medias))
            }
        }

        view.updateVals(storageSizeString, mobileBuilder.toString(), wifiBuilder.toString())
    }

     fun changeMobileNetworkSettings() {
        val mobileNetworkAutoDownloads = authManager.mobileNetworkAutoDownloads
        // The array holds one flag per dialog row, four in all, matching the indices "0" to "3"
        // that are checked below.
        var arrayChecked = booleanArrayOf(false, false, false, false)
        if (mobileNetworkAutoDownloads != null) {
            arrayChecked = booleanArrayOf(
                mobileNetworkAutoDownloads.contains("0"),
                mobileNetworkAutoDownloads.contains("1"),
                mobileNetworkAutoDownloads.contains("2"),
                mobileNetworkAutoDownloads.contains("3")
            )
        }
        // This cast needs the view to be an Activity. The dialog changes arrayChecked in place,
        // and the button hands the final flags to the update method.
        AlertDialog.Builder(view as Activity)
            .setTitle(R.string.when_using_mobile_network)
            .setMultiChoiceItems(R.array.data_type_options, arrayChecked) { dialog, i, b ->
                arrayChecked[i] = b
            }
            .setNegativeButton(R.string.ok) { _, _ ->
                updateMobileNetworkSettings(arrayChecked)
            }.create().show()
    }

    /**
     * Example: the flags [true, false, true, false] become {"0", "2"}, and the LinkedHashSet keeps
     * them in ascending index order.
     */
    private fun updateMobileNetworkSettings(arrayChecked: BooleanArray) {
        // Selected options are stored as their indices in data_type_options
        val set = LinkedHashSet<String>()
        var i = 0
        for (b in arrayChecked) {
            if (b) {
                set.add(i.toString())
            }
            i++
        }

        // The set is stored before initVals runs, so initVals reads the new selection.
        GlobalScope.launch(Dispatchers.IO) {
            authManager.mobileNetworkAutoDownloads = set
            initVals()
        }
    }

     /**
      * This follows the same flow as the mobile dialog but reads and writes the Wi-Fi set.
      */
     fun changeWifiNetworkSettings() {
        val wifiNetworkAutoDownloads = authManager.wifiNetworkAutoDownloads
        var arrayChecked = booleanArrayOf(false, false, false, false)
        if (wifiNetworkAutoDownloads != null) {
            arrayChecked = booleanArrayOf(
                wifiNetworkAutoDownloads.contains("0"),
                wifiNetworkAutoDownloads.contains("1"),
                wifiNetworkAutoDownloads.contains("2"),
                wifiNetworkAutoDownloads.contains("3")
            )
        }
        AlertDialog.Builder(view as Activity)
            .setTitle(R.string.when_using_wifi)
            .setMultiChoiceItems(R.array.data_type_options, arrayChecked) { dialog, i, b ->
                arrayChecked[i] = b
            }
            .setNegativeButton(R.string.ok) { _, _ ->
                updateWifiNetworkSettings(arrayChecked)
            }.create().show()
    }

    /**
     * Example: the flags [false, true, true, true] are stored as {"1", "2", "3"}.
     */
    private fun updateWifiNetworkSettings(arrayChecked: BooleanArray) {
        // Selected options are stored as their indices in data_type_options
        val set = LinkedHashSet<String>()
        var i = 0
        for (b in arrayChecked) {
            if (b) {
                set.add(i.toString())
            }
            i++
        }

        // The set is stored before initVals runs, so the refreshed summary includes this change.
        GlobalScope.launch(Dispatchers.IO) {
            authManager.wifiNetworkAutoDownloads = set
            initVals()
        }
    }


}
