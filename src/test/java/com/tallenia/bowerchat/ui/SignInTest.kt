package com.tallenia.bowerchat.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.core.widget.doAfterTextChanged
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.lamudi.phonefield.PhoneInputLayout
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.service.XmppService
import com.tallenia.bowerchat.testing.AppTestRunner
import com.tallenia.bowerchat.testing.Servers
import com.tallenia.bowerchat.testing.answer
import com.tallenia.bowerchat.testing.follow
import com.tallenia.bowerchat.testing.grantPermissions
import com.tallenia.bowerchat.testing.pngFile
import com.tallenia.bowerchat.testing.startedBy
import com.tallenia.bowerchat.testing.systemPicks
import com.tallenia.bowerchat.testing.waitUntil
import com.tallenia.bowerchat.ui.auth.AuthActivity
import com.tallenia.bowerchat.ui.chat_backups.RecoverChatBackupsActivity
import com.tallenia.bowerchat.ui.conversation.ConversationsActivity
import com.tallenia.bowerchat.ui.first_register_profile.FirstRegisterProfileActivity
import com.tallenia.bowerchat.ui.otp.OtpActivity
import com.tallenia.bowerchat.ui.splash.SplashActivity
import com.tallenia.bowerchat.utils.ImagePickerActivity
import `in`.aabhasjindal.otptextview.OtpTextView
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class SignInTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun newUserSignsInSetsANameAndComesOnline() {
        // A mobile number as typed in the default country (Turkey), which the app puts in international form
        val local = "532" + Servers.newPhone().takeLast(7)
        val phone = "90$local"
        val auth = openAuth()
        typeNumber(auth, local)
        // This host has no Google Play services: the SMS retriever's own dialog says so, the user
        // goes back, and the retriever's task fails, after which the code is requested all the same
        waitUntil(what = "the Play services dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().cancel()
        waitUntil(what = "OtpActivity") { startedBy(auth.get()) == OtpActivity::class.java.name }
        val otp = follow(auth)

        // Play services hands over an older SMS: its code fills the screen, and a wrong code keeps the user here with its own error
        val code = Servers.lastCode(phone)
        val wrong = if (code == "123456") "654321" else "123456"
        val filled = ArrayList<String>().also { list -> otp.get().findViewById<OtpTextView>(R.id.otp_view).doAfterTextChanged { list.add("$it") } }
        app.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your verification code is $wrong"))
        waitUntil(what = "the wrong code error") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.wrong_otp) }
        assertEquals(wrong, filled.first())
        assertEquals(null, startedBy(otp.get()))

        // The resend buttons count the seconds down, then ask again, here for a call
        val call = otp.get().findViewById<Button>(R.id.countdown_call)
        assertTrue(call.text.toString(), call.text.matches(Regex("0:1[0-5]")))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        call.performClick()
        waitUntil(what = "the code by call") { Servers.outbox(phone).last().optString("type") == "call" }
        enterCode(otp, Servers.lastCode(phone))
        waitUntil(what = "RecoverChatBackupsActivity") { startedBy(otp.get()) == RecoverChatBackupsActivity::class.java.name }
        // The system starts the XMPP service OtpActivity asked for
        val service = Robolectric.buildService(XmppService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        waitUntil(what = "the XMPP login") { service.xmppClient.connection.isAuthenticated }
        assertEquals(Servers.jid(phone), service.xmppClient.connection.user.asBareJid().toString())

        // Backups: the user picks no Google account (the Drive replacement is one for every
        // account, so whether it holds a backup is up to other tests), and the profile comes next
        val recover = follow(otp)
        val picker = shadowOf(recover.get()).nextStartedActivityForResult
        shadowOf(recover.get()).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        val profile = follow(recover)
        assertEquals(FirstRegisterProfileActivity::class.java, profile.get().javaClass)
        profile.get().findViewById<EditText>(R.id.name).setText("Ann Lee")
        profile.get().findViewById<Button>(R.id.center).performClick()
        waitUntil(what = "ConversationsActivity") { startedBy(profile.get()) == ConversationsActivity::class.java.name }

        val user = Servers.post("user/v1/get_user_info", mapOf("j_id" to Servers.jid(phone)), service.authManager.token)
        assertTrue(user.getBoolean("success"))
        assertEquals("Ann Lee", user.getJSONObject("result").getString("name"))
        assertEquals(ConversationsActivity::class.java, follow(profile).get().javaClass)
    }

    @Test
    fun profilePhotoIsUploadedAndSet() {
        val phone = Servers.newPhone()
        Servers.post("user/v1/send_verification", mapOf("j_id" to Servers.jid(phone), "phone_number" to phone, "type" to "sms"))
        val token = Servers.post("user/v1/check_verification", mapOf("j_id" to Servers.jid(phone),
            "code" to Servers.lastCode(phone), "phone_number" to phone)).getString("token")
        // Verified, backups already offered, no profile yet: the start goes to the profile
        AuthManager(app).run { appOpened(); setPhoneNumber(phone); setToken(token); recoverBackupShown() }
        grantPermissions()
        val profile = follow(Robolectric.buildActivity(SplashActivity::class.java).setup())
        assertEquals(FirstRegisterProfileActivity::class.java, profile.get().javaClass)

        // A camera permission request that comes back cancelled (no results) goes no further
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        profile.get().findViewById<View>(R.id.profile_image).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        profile.get().onRequestPermissionsResult(shadowOf(profile.get()).lastRequestedPermission.requestCode, arrayOf(), IntArray(0))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, startedBy(profile.get()))

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        profile.get().findViewById<View>(R.id.profile_image).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 1, 1)
        answer(profile.get(), ImagePickerActivity::class.java) { systemPicks(it, pngFile("me.png", Color.BLUE)) }
        profile.get().findViewById<EditText>(R.id.name).setText("Bo")
        profile.get().findViewById<Button>(R.id.center).performClick()

        // The photo is uploaded and becomes the user's picture on the server
        var url = ""
        waitUntil(what = "the profile picture") {
            url = Servers.post("user/v1/get_user_info", mapOf("j_id" to Servers.jid(phone)), token)
                .getJSONObject("result").optString("profilePictureURL")
            url.startsWith(Servers.ROOT + "files/")
        }
        assertTrue(URL(url).readBytes().isNotEmpty())
        assertEquals(url, AuthManager(app).user.profilePictureURL)
    }

    @Test
    fun anInvalidNumberStaysOnAuthWithTheError() {
        val auth = openAuth()
        typeNumber(auth, "")
        assertEquals("Please input a valid phone number.", ShadowToast.getTextOfLatestToast())
        typeNumber(auth, "12")
        assertEquals("Please input a valid phone number.", ShadowToast.getTextOfLatestToast())
        assertEquals(null, startedBy(auth.get()))
    }

    /** The first run from the launcher: intro, permissions granted, on to the number screen. */
    private fun openAuth(): ActivityController<Activity> {
        grantPermissions()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        splash.get().findViewById<Button>(R.id.button2).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return follow(splash).also { assertEquals(AuthActivity::class.java, it.get().javaClass) }
    }

    private fun typeNumber(auth: ActivityController<Activity>, number: String) {
        (auth.get().findViewById<PhoneInputLayout>(R.id.phone_input_layout).getChildAt(0) as EditText).setText(number)
        auth.get().findViewById<Button>(R.id.button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun enterCode(otp: ActivityController<Activity>, code: String) {
        otp.get().findViewById<OtpTextView>(R.id.otp_view).setText(code)
    }
}
