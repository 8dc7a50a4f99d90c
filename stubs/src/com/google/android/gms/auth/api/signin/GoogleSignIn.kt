// Stand-in for play-services-auth's GoogleSignIn (com.google.android.gms.auth.api.signin), a sign-in service that needs the Play services host: the device's Google account (AccountManager) is the signed-in one, and the system's account picker is the sign-in screen.
package com.google.android.gms.auth.api.signin

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    const val ACCOUNT_TYPE = "com.google"

    fun getLastSignedInAccount(context: Context?): GoogleSignInAccount? =
        context?.let { AccountManager.get(it).getAccountsByType(ACCOUNT_TYPE).firstOrNull() }?.let { GoogleSignInAccount(it) }

    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient()

    /** The account the picker returned, as its result extras name it. */
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val name = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
            ?: return Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))
        return Tasks.forResult(GoogleSignInAccount(Account(name, data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE) ?: ACCOUNT_TYPE)))
    }
}
