package com.tallenia.bowerchat.testing

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.model.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowContentResolver

/** The phone's address book as the host answers a phone lookup: a display name for a number. */
class DeviceContacts : ContentProvider() {
    companion object {
        val names = HashMap<String, String>()
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(ContactsContract.Data.DISPLAY_NAME)).apply { names[uri.lastPathSegment]?.let { addRow(arrayOf(it)) } }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/**
 * A new user on the servers whom the signed-in user knows: a device contact named [name], and the
 * FriendUser row the contact sync stores from the server's answer. Returns the friend's account.
 */
fun addFriend(name: String): Account {
    val phone = Servers.newPhone()
    val friend = Account(phone, Servers.register(phone, name))
    DeviceContacts.names[friend.phone] = name
    ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, DeviceContacts())
    val app = RuntimeEnvironment.getApplication()
    val authManager = AuthManager(app)
    val info = Servers.post("user/v1/get_user_info", mapOf("j_id" to friend.jid), authManager.token)
    val user = authManager.moshi.adapter(User::class.java).fromJson(info.getJSONObject("result").toString())!!
    runBlocking(Dispatchers.IO) { BowerDatabase.getInstance(app)!!.userDao().insertUserSync(user.toFriendUser(friend.jid, true)) }
    return friend
}
