package com.tallenia.bowerchat.testing

import android.provider.ContactsContract
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.model.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowContentResolver

/**
 * A new user on the servers whom the signed-in user knows: a device contact named [name], and the
 * FriendUser row the contact sync stores from the server's answer. Returns the friend's account.
 */
fun addFriend(name: String): Account {
    val friend = account(name)
    val app = RuntimeEnvironment.getApplication()
    (ShadowContentResolver.getProvider(ContactsContract.Contacts.CONTENT_URI) as? DeviceContacts ?: DeviceContacts.install(app)).add(name, friend.phone)
    val authManager = AuthManager(app)
    val info = Servers.post("user/v1/get_user_info", mapOf("j_id" to friend.jid), authManager.token)
    val user = authManager.moshi.adapter(User::class.java).fromJson(info.getJSONObject("result").toString())!!
    runBlocking(Dispatchers.IO) { BowerDatabase.getInstance(app)!!.userDao().insertUserSync(user.toFriendUser(friend.jid, true)) }
    return friend
}
