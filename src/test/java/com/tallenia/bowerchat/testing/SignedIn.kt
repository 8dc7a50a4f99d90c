package com.tallenia.bowerchat.testing

import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.model.User
import org.robolectric.RuntimeEnvironment

class Account(val phone: String, val token: String) {
    val jid get() = Servers.jid(phone)
}

/**
 * Signs a new account up on the servers and into the app, as the sign-in screens leave it
 * (OtpPresenter stores the number and token, FirstRegisterProfilePresenter the server's user).
 */
fun signIn(name: String = "Ann", phone: String = Servers.newPhone()): Account {
    val token = Servers.register(phone, name)
    val authManager = AuthManager(RuntimeEnvironment.getApplication())
    authManager.setPhoneNumber(phone)
    authManager.setToken(token)
    authManager.appOpened()
    authManager.recoverBackupShown()
    val info = Servers.post("user/v1/get_user_info", mapOf("j_id" to Servers.jid(phone)), token)
    authManager.setUser(authManager.moshi.adapter(User::class.java).fromJson(info.getJSONObject("result").toString()))
    return Account(phone, token)
}
