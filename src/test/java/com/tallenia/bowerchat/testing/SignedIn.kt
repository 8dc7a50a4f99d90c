package com.tallenia.bowerchat.testing

import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.database.AuthManager

/**
 * Stores what OtpPresenter (token, number) and FirstRegisterProfilePresenter (the user from
 * user/v1/get_user_info) store, so the app starts signed in as [phone].
 */
fun signIn(app: BaseApplication, phone: String, token: String) {
    val auth = AuthManager(app)
    auth.setToken(token)
    auth.setPhoneNumber(phone)
    auth.setUser(app.api.getUserInformationSync(Servers.jid(phone), token, "YOUR_API_KEY").execute().body()!!.result)
}
