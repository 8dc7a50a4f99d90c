package com.tallenia.bowerchat.testing

import android.content.Intent
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.model.User
import com.tallenia.bowerchat.service.XmppService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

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

/** Another user, signed up on the servers only (a peer's account). */
fun account(name: String, phone: String = Servers.newPhone()) = Account(phone, Servers.register(phone, name))

/**
 * Starts the XMPP connection as OtpActivity does once the user is signed in, playing the host that
 * runs the service the app asked for; returns when the app is logged in to prosody.
 */
fun startXmpp(): XmppService {
    val app = RuntimeEnvironment.getApplication()
    app.startService(Intent(app, XmppService::class.java))
    val service = Robolectric.buildService(XmppService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 0).get()
    waitUntil(what = "XMPP login") { service.xmppClient.connection.isAuthenticated }
    return service
}
