// Stand-in for play-services-auth-base's GoogleAuthUtil (com.google.android.gms.auth), whose tokens come from the Play services host: GoogleAccountCredential gets a token for a Google account of the device.
package com.google.android.gms.auth

import android.accounts.AccountManager
import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignIn
import java.util.UUID

object GoogleAuthUtil {
    // The same account and scope always get the same token
    @JvmStatic
    fun getToken(context: Context, accountName: String, scope: String): String {
        if (AccountManager.get(context).getAccountsByType(GoogleSignIn.ACCOUNT_TYPE).none { it.name == accountName }) throw GoogleAuthException("BadUsername")
        return UUID.nameUUIDFromBytes("$accountName $scope".toByteArray()).toString()
    }

    @JvmStatic
    fun clearToken(context: Context, token: String) {}
}
