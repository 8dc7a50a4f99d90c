// Stand-in for play-services-auth's GoogleSignInAccount (com.google.android.gms.auth.api.signin): a signed-in Google account of the device.
package com.google.android.gms.auth.api.signin

import android.accounts.Account

class GoogleSignInAccount(val account: Account) {
    val email: String get() = account.name
}
