package com.tallenia.bowerchat.testing

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.media.RingtoneManager
import android.net.Uri
import android.provider.ContactsContract
import android.provider.MediaStore
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.model.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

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

/** The phone's notification sounds as the host's media provider lists them, each one playable. */
class DeviceSounds : ContentProvider() {
    companion object {
        val titles = listOf("Chime", "Pop")

        fun install() {
            ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, DeviceSounds())
            val app = RuntimeEnvironment.getApplication()
            titles.indices.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri(it)), ShadowMediaPlayer.MediaInfo(500, 0)) }
            RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION, uri(0))
        }

        fun uri(index: Int): Uri = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "$index")
    }

    // Notification sounds only; columns as asked: ids, titles, and the quoted content uri that RingtoneManager selects as a literal
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(projection).apply {
            if (uri.toString().startsWith(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString()) && selection!!.contains(MediaStore.Audio.AudioColumns.IS_NOTIFICATION))
                titles.forEachIndexed { i, title ->
                    addRow(projection!!.map { if (it == MediaStore.MediaColumns._ID) i else if (it.startsWith("\"")) it.trim('"') else title })
                }
        }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
