/*
 * Syncs device contacts with the server when the service is created. It reads every phone number
 * from the device contacts, joins them with '|', sends them to the REST API and compares each
 * returned user with the matching friend stored locally. For each match it rewrites status,
 * last-seen time and profile picture in the database, clearing a field when the server's matching
 * flag equals 2, and notes whether that friend's visible state flipped. Friends whose state
 * flipped are re-read from the database and posted together in one ConnectionPrivacyStatusChanged
 * event. The work runs in a background coroutine started from onCreate.
 */
package com.tallenia.bowerchat.service

import android.content.Context
import android.content.Intent
import android.text.TextUtils

import com.tomash.androidcontacts.contactgetter.entity.ContactData
import com.tomash.androidcontacts.contactgetter.main.contactsGetter.ContactsGetterBuilder
import com.tallenia.bowerchat.network.xmpp.isNetworkAvailable
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.events.ConnectionPrivacyStatusChanged
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.network.RestApi

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus

class UpdateContactsIntentService: BaseIntentService("UpdateContacts") {
    @Inject
    lateinit var restApi: RestApi

    @Inject
    lateinit var authManager: AuthManager

    @Inject
    lateinit var database: BowerDatabase

    override fun onHandleIntent(intent: Intent?) {
        super.onHandleIntent(intent)
    }

    override fun onCreate() {
        super.onCreate()
        updateContacts(this)
    }

    /**
     * Loads device contacts with every field filled in through ContactsGetterBuilder; only each
     * contact's phoneList is read below.
     */
    private fun getContacts(): List<ContactData> {
        return ContactsGetterBuilder(this)
            .allFields()
            .buildList()
    }

    private fun updateContacts(context: Context) = GlobalScope.launch(Dispatchers.IO) {
        // Nothing is queried or updated when isNetworkAvailable reports no connection.
        if(isNetworkAvailable(this@UpdateContactsIntentService)) {
            try {
                val contacts = getContacts()
                // Builds a '|'-separated list of cleaned numbers. For example, contacts with
                // numbers A and B, C give 'A|B|C|', and the trailing separator is then removed; a
                // device with no numbers sends an empty string.
                var str = ""
                contacts.forEach { contact ->
                    contact.phoneList.forEach {
                        str += cleanPhoneNumber(it.mainData)
                        str += "|"
                    }
                }
                if (str.endsWith("|")) {
                    str = str.substring(0, str.length - 1)
                }

                val response = restApi.getUserListSync(str, authManager.token, "YOUR_API_KEY").execute()
                if (response.isSuccessful) {
                    val body = response.body()
                    if(body != null) {
                        // The user list is force-unwrapped; a null list throws and lands in the
                        // catch below, so no row is updated.
                        val friendsList = body.result.user!!
                        // Only friends already stored for the current user's jid are considered:
                        // server users with no local row are ignored, and on duplicate jIds the
                        // first server entry wins.
                        val friendsInDB = database.userDao().getUsersSync(AuthManager.getJid(context))
                        val hm = hashMapOf<String, FriendUser>()
                        friendsInDB.forEach { friendInDB ->
                            friendsList.firstOrNull { it.jId == friendInDB.jid }?.let { responseFriend ->

                                var shouldRaiseEvent = if(TextUtils.isEmpty(friendInDB.status)) {
                                    // An event is needed when the status changes visibility. A
                                    // stored empty status becomes visible when the server sends a
                                    // non-empty status whose showStatus is not 2, and a stored
                                    // status disappears when the server's status is empty or
                                    // flagged 2.
                                    !(TextUtils.isEmpty(responseFriend.status) || responseFriend.showStatus == 2)
                                } else {
                                    TextUtils.isEmpty(responseFriend.status) || responseFriend.showStatus == 2
                                }

                                // The stored value follows the same rule, so the next run compares
                                // against what was last shown rather than against the raw server
                                // value.
                                if(responseFriend.showStatus != 2) {
                                    database.userDao().updateUserStatus(friendInDB.jid, responseFriend.status)

                                } else {
                                    database.userDao().updateUserStatus(friendInDB.jid, "")
                                }

                                // A stored lastSeen of 0 counts as hidden. For example, stored 0
                                // with lastSeenEnabled 1 gives true, and a stored non-zero time
                                // with lastSeenEnabled 2 also gives true.
                                val lastSeenTime = when(friendInDB.lastSeen == 0L) {
                                    true ->  {
                                        responseFriend.lastSeenEnabled != 2
                                    }
                                    false -> {
                                        responseFriend.lastSeenEnabled == 2
                                    }
                                }

                                // ORed with the earlier result so that a status change is not lost
                                // by this assignment.
                                shouldRaiseEvent = lastSeenTime || shouldRaiseEvent

                                if(responseFriend.lastSeenEnabled != 2) {
                                    // lastSeen is force-unwrapped whenever the flag is not 2.
                                    database.userDao().updateUserLastSeen(friendInDB.jid, responseFriend.lastSeen!!)
                                } else {
                                    database.userDao().updateUserLastSeen(friendInDB.jid, 0L)
                                }

                                if(TextUtils.isEmpty(friendInDB.profilePictureURL)) {
                                    // Same flip test for the profile picture, ORed into the
                                    // running result.
                                    shouldRaiseEvent = (!TextUtils.isEmpty(responseFriend.profilePictureURL) && responseFriend.showProfilePicture != 2) || shouldRaiseEvent
                                } else {
                                    shouldRaiseEvent = (TextUtils.isEmpty(responseFriend.profilePictureURL) || responseFriend.showProfilePicture == 2) || shouldRaiseEvent
                                }

                                if(responseFriend.showProfilePicture != 2) {
                                    database.userDao().updateUserProfilePicture(friendInDB.jid, responseFriend.profilePictureURL ?: "")
                                } else {
                                    database.userDao().updateUserProfilePicture(friendInDB.jid, "")
                                }

                                if (shouldRaiseEvent) {
                                    // The row is re-read after all three updates so that the event
                                    // carries the stored values, keyed by jid.
                                    hm[friendInDB.jid] = database.userDao().getUserByJidSync(friendInDB.jid)
                                }
                            }
                        }
                        // At most one event is posted per run, and none when no friend changed.
                        if(hm.size > 0) {
                            EventBus.getDefault().post(ConnectionPrivacyStatusChanged(hm))
                        }
                    }
                }
            } catch (ex: Exception) {

            }
        }
    }

}
