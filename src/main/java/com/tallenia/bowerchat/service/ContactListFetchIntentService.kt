/*
 * Keeps the local friend list in step with the device contacts and the server. On creation it
 * either shows a permission toast or starts a background job. That job first deletes stored
 * friends that no longer match any device contact. It then sends all contact numbers to the REST
 * API and stores the returned users that match a contact. Numbers are compared as digit-only
 * strings, by equality or suffix, skipping the owner's own number and anything of nine characters
 * or fewer. A ContactListUpdatedEvent is posted after each completed matching pass.
 */
package com.tallenia.bowerchat.service

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.tomash.androidcontacts.contactgetter.main.contactsGetter.ContactsGetterBuilder
import com.tonyodev.fetch2core.isNetworkAvailable
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.events.ContactListUpdatedEvent
import com.tallenia.bowerchat.model.User
import com.tallenia.bowerchat.network.RestApi
import com.tallenia.bowerchat.network.xmpp.getContactName
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class ContactListFetchIntentService : BaseIntentService("contactlistfetchservice") {

  override fun onHandleIntent(workIntent: Intent?) {
    super.onHandleIntent(workIntent)
  }

  @Inject
  lateinit var restApi: RestApi

  @Inject
  lateinit var database: BowerDatabase

  @Inject
  lateinit var authManager: AuthManager

  var disposable = CompositeDisposable()

  override fun onCreate() {
    super.onCreate()
    // Runtime permission checks only apply from Android M. Earlier versions go straight to the
    // else branch.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
      Handler(Looper.getMainLooper()).post {
        Toast.makeText(
          this,
          resources.getString(R.string.bower_need_access),
          Toast.LENGTH_SHORT
        ).show()
      }
    } else {
      removeRemovedContacts(this)
    }
  }

  /**
   * Runs on the IO dispatcher because the DAO calls, contact queries and the later blocking
   * network call are all synchronous.
   */
  private fun removeRemovedContacts(context: Context) = GlobalScope.launch(Dispatchers.IO) {
    val friendUsers = database.userDao().getUsersSync(AuthManager.getJid(context))
    for (user in friendUsers) {
      // An empty result means no device contact still has this number, so the stored friend is
      // deleted.
      val contacts = ContactsGetterBuilder(context).withPhoneLike(user.phoneNumber).buildList()
      if(contacts.isEmpty()) {
        database.userDao().delete(user)
      }
    }
    // Fetching runs only after pruning, so re-added friends are not deleted in the same pass.
    fetchUserList()
  }

  private fun fetchUserList() {

    if (isNetworkAvailable()) {
      try {
        val list = getContacts()
        var numbers = ""

        // All contact numbers joined with "|" as separator
        list.forEach { contact ->
          contact.phoneList.forEach { phone ->
            numbers += cleanPhoneNumber(phone.mainData)
            numbers += "|"
          }
        }

        // Example: numbers "+1 (555) 010-2000" and "555-0300" build "15550102000|5550300|", and
        // this trims the trailing bar.
        if (numbers.endsWith("|")) numbers = numbers.substring(0, numbers.length - 1)

        // The blocking execute() is acceptable here only because it runs on the IO coroutine. Any
        // exception is caught and printed below.
        val response = restApi.getUserListSync(
          numbers,
          authManager.token,
          "YOUR_CLIENT_KEY"
        ).execute()

        response?.let {
          if (response.isSuccessful) {
            val result = response.body()?.result
            result?.let {
              findBowerUsers(response.body()!!.result.user!!)
            }
          }
        }
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }

  private fun findBowerUsers(users: List<User>) {
    val list = getContacts()
    list.forEach { contact ->
      try {
        // An exception stops the remaining numbers of this contact only; the other contacts are
        // still checked.
        contact.phoneList.forEach { phone ->
          val cleanNumber = cleanPhoneNumber(phone.mainData)
          val result = isBowerUser(users, cleanNumber)
          if (result.first) {
            val name = getContactName(this, cleanNumber)
            onBowerUserFound(result.second!!, name)
          }
        }
      } catch (ignore: Exception) { }
    }
    // Posted once every contact has been checked, whether or not any friend was found.
    EventBus.getDefault().post(ContactListUpdatedEvent())
  }

  /**
   * Counts characters, so callers pass cleaned numbers: "5550102000" (10) passes, "555010200" (9)
   * fails.
   */
  fun isValidPhoneNumber(phone: String) = phone.length > 9

  private fun onBowerUserFound(user: User, name: String) {
    val bowerUser = user.toFriendUser(user.JID, name, true)
    // The server user's own number must also be longer than nine characters before the friend row
    // is saved.
    if(isValidPhoneNumber(user.phoneNumber!!)) {
      database.userDao().insertUserSync(bowerUser)
    }
  }

  private fun getContacts() = ContactsGetterBuilder(this).allFields().buildList()

  private fun isBowerUser(users: List<User>, phone: String): Pair<Boolean, User?> {
    if(!isValidPhoneNumber(phone)) return Pair(false, null)
    // The owner's own number is never treated as a friend.
    if (AuthManager.getPhoneNumber(this) == phone) {
      Log.d("FRIEND_USER", "users number ignored...")
      return Pair(false, null)
    }
    try {
      // Matches by suffix in either direction, so a server phone "15550102000" matches a local
      // "5550102000" and the reverse.
      val user = users.firstOrNull { it.phoneNumber != null && (it.phone.endsWith(phone) || it.phoneNumber == phone || phone.endsWith(it.phone)) }
      return if (user != null && isValidPhoneNumber(user.phoneNumber!!)) {
        Pair(true, user)
      } else Pair(false, null)
    } catch (ignore: java.lang.IllegalArgumentException) { }
    return Pair(false, null)
  }
}
