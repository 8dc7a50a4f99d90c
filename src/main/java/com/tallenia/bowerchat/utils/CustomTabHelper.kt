package com.tallenia.bowerchat.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient

class CustomTabHelper {

    /**
     * A package that can open url in a Custom Tab, or null when no browser here supports them.
     */
    fun getPackageNameToUse(context: Context, url: String): String? {
        val browsers = context.packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse(url)), 0)
                .map { it.activityInfo.packageName }
        return CustomTabsClient.getPackageName(context, browsers, true)
    }
}
