/*
 * Covers chat backup to Google Drive, restore on a wiped device, and the periodic backup schedule,
 * against test servers that answer Drive requests. googleAccountOnDevice adds a Google account to
 * the AccountManager shadow and grants GET_ACCOUNTS. driveFiles lists what the servers hold in
 * appDataFolder for that account's OAuth token. The first test backs up, wipes the database, the
 * base folder and the auth preferences, signs in again and restores. The second reads
 * WorkManager's stored work specs to check the schedule.
 */
package com.tallenia.bowerchat.ui.chat_backups

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.services.drive.DriveScopes
import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.model.room.Conversation
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import com.tallenia.bowerchat.testing.AppTestRunner
import com.tallenia.bowerchat.testing.Servers
import com.tallenia.bowerchat.testing.signIn
import com.tallenia.bowerchat.testing.waitUntil
import com.tallenia.bowerchat.ui.conversation.ConversationsActivity
import com.tallenia.bowerchat.ui.first_register_profile.FirstRegisterProfileActivity
import java.io.File
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class ChatBackupsTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The device has a Google account, and the app may see it. */
    private fun googleAccountOnDevice(phone: String, name: String = "ann"): Account {
        // The account name is built from name and phone; the type is com.google.
        val account = Account("$name.$phone@gmail.com", "com.google")
        shadowOf(AccountManager.get(app)).addAccount(account)
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS)
        return account
    }

    /** Names of the files called [name] in the Drive replacement's appDataFolder of [google], read with the token the app gets for it. */
    private fun driveFiles(name: String, google: Account): List<String> {
        // A Drive query for an exact file name, URL-encoded for the q parameter.
        val q = URLEncoder.encode("name = '$name'", "UTF-8")
        val connection = URL("${Servers.ROOT}drive/v3/files?spaces=appDataFolder&q=$q").openConnection()
        // Uses the same credential type and DRIVE_APPDATA scope as the app, so the listing sees
        // only what this account can see.
        val token = GoogleAccountCredential.usingOAuth2(app, setOf(DriveScopes.DRIVE_APPDATA)).setSelectedAccount(google).token
        connection.setRequestProperty("Authorization", "Bearer $token")
        // Takes the names from the response's files array; an empty array gives an empty list.
        val files = JSONObject(connection.getInputStream().bufferedReader().readText()).getJSONArray("files")
        return (0 until files.length()).map { files.getJSONObject(it).getString("name") }
    }

    @Test
    fun backUpNowThenRestoreAfterWipeBringsChatsAndMediaBack() {
        val ann = signIn("Ann")
        val google = googleAccountOnDevice(ann.phone)
        val bob = Servers.jid(Servers.newPhone())
        // The conversation id is set to the other party's jid, so the message belongs to the
        // conversation inserted next.
        val message = XmppPacketBuilder.createMessage("See you at noon", bob, ann.jid, MessageType.TEXT).apply { conversationId = bob }
        runBlocking(Dispatchers.IO) {
            val database = BowerDatabase.getInstance(app)!!
            database.messageDao().insertMessageSync(message)
            database.conversationDao().insertSync(Conversation(bob, arrayListOf(bob), message.messageTimeStamp, false, message.messageTimeStamp, true))
        }
        // A file in the media folder, so the media zip has something to restore.
        val photo = File(Constants.getMediaFolder(), "photo.jpg").apply { writeText("jpeg bytes") }

        // Back up now, with media
        val backups = Robolectric.buildActivity(ChatBackupsActivity::class.java).setup().get()
        // With media switched on, the backup also uploads the media zip.
        backups.findViewById<Switch>(R.id.media).isChecked = true
        backups.findViewById<Button>(R.id.chat_backups_backup_now).performClick()
        waitUntil(60000, "the backup") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.backup_success) }
        // Exactly one database file and one media zip, each under its constant name.
        assertEquals(listOf(Constants.db_file_name), driveFiles(Constants.db_file_name, google))
        assertEquals(listOf(Constants.media_zip_file_name), driveFiles(Constants.media_zip_file_name, google))
        // Another Google account on the same servers sees none of them
        assertEquals(listOf<String>(), driveFiles(Constants.db_file_name, googleAccountOnDevice(ann.phone, "bea")))

        // A new phone: no database, no settings, no Bower folder; the user signs in again
        BowerDatabase.INSTANCE!!.close()
        app.deleteDatabase(Constants.db_file_name)
        File(Constants.getBaseFolder()).deleteRecursively()
        // A leftover too small to be a backup (1 KB or less) leaves the restore to Drive
        File(Constants.getBackupsFolder() + Constants.db_file_name).writeBytes(ByteArray(1010))
        // Clears the auth_manager preferences.
        app.getSharedPreferences("auth_manager", 0).edit().clear().commit()
        // The same phone, so the same user signs in again.
        signIn("Ann", ann.phone)

        // After the code check: the Drive backup is found once the Google account is picked
        val recover = Robolectric.buildActivity(RecoverChatBackupsActivity::class.java).setup().get()
        // The recover screen asks for an account for a result; the reply names the Google account
        // used for the backup.
        val picker = shadowOf(recover).nextStartedActivityForResult
        shadowOf(recover).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, google.name).putExtra(AccountManager.KEY_ACCOUNT_TYPE, google.type))
        waitUntil(what = "the backup found") { recover.findViewById<View>(R.id.backup_found).visibility == View.VISIBLE }
        recover.findViewById<Button>(R.id.restore).performClick()
        // Runs two seconds of posted main-thread work before and after the restore finishes, so
        // the next screen gets started.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        waitUntil(what = "the restore") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.recover_success) }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        // After a restore the app continues to profile setup.
        assertEquals(FirstRegisterProfileActivity::class.java.name, shadowOf(recover).nextStartedActivity.component!!.className)
        // Media comes back on its own time, so the test waits up to 30 s for the file.
        waitUntil(30000, "the media") { photo.exists() }
        assertEquals("jpeg bytes", photo.readText())

        // The conversations list shows the chat again
        val conversations = Robolectric.buildActivity(ConversationsActivity::class.java).setup().get()
        waitUntil(what = "the chat in the list") { conversations.adapter!!.items.any { it.lastMessage?.content == "See you at noon" } }
    }

    @Test
    fun weeklyOverWifiSchedulesOnePeriodicBackupAndNeverCancelsIt() {
        val ann = signIn("Ann")
        googleAccountOnDevice(ann.phone)
        val backups = Robolectric.buildActivity(ChatBackupsActivity::class.java).setup().get()
        // Opens a settings row and clicks an item, by index, in the dialog it shows.
        fun choose(row: Int, item: Int) {
            backups.findViewById<View>(row).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, 0L)
        }
        val workManager = WorkManager.getInstance(app) as WorkManagerImpl
        // Stored work specs for the backup tag whose work is not finished.
        fun scheduled() = runBlocking(Dispatchers.IO) {
            workManager.getWorkInfosByTag("google_drive_backup_schedule").get()
                .filter { !it.state.isFinished }.map { workManager.workDatabase.workSpecDao().getWorkSpec(it.id.toString()) }
        }

        // Item 3 gives one periodic job with a seven-day interval.
        choose(R.id.schedule, 3)
        waitUntil(what = "the weekly backup") { scheduled().size == 1 }
        assertEquals(Duration.ofDays(7).toMillis(), scheduled().single().intervalDuration)
        // Wi-Fi only: the schedule is made again for unmetered networks
        choose(R.id.network, 0)
        // singleOrNull means the Wi-Fi only spec must be the only live one, not one beside the old
        // spec.
        waitUntil(what = "the Wi-Fi only backup") { scheduled().singleOrNull()?.constraints?.requiredNetworkType == NetworkType.UNMETERED }
        assertEquals(Duration.ofDays(7).toMillis(), scheduled().single().intervalDuration)

        // Item 0 leaves no unfinished work under the tag.
        choose(R.id.schedule, 0)
        waitUntil(what = "the schedule cancelled") { scheduled().isEmpty() }
    }
}
