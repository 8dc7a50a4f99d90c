// Stand-in for play-services-auth's GoogleSignInClient (com.google.android.gms.auth.api.signin): signing in is picking a Google account of the device.
package com.google.android.gms.auth.api.signin

import android.accounts.AccountManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInClient {
    val signInIntent = AccountManager.newChooseAccountIntent(null, null, arrayOf(GoogleSignIn.ACCOUNT_TYPE), null, null, null, null)

    // The device keeps its account; there is no session of this app's to end
    fun signOut(): Task<Void> = Tasks.forResult(null)
}
