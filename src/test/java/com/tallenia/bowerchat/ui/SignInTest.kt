package com.tallenia.bowerchat.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.lamudi.phonefield.PhoneInputLayout
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.service.XmppService
import com.tallenia.bowerchat.testing.AppTestRunner
import com.tallenia.bowerchat.testing.Servers
import com.tallenia.bowerchat.testing.follow
import com.tallenia.bowerchat.testing.startedBy
import com.tallenia.bowerchat.testing.waitUntil
import com.tallenia.bowerchat.ui.auth.AuthActivity
import com.tallenia.bowerchat.ui.chat_backups.RecoverChatBackupsActivity
import com.tallenia.bowerchat.ui.conversation.ConversationsActivity
import com.tallenia.bowerchat.ui.first_register_profile.FirstRegisterProfileActivity
import com.tallenia.bowerchat.ui.otp.OtpActivity
import com.tallenia.bowerchat.ui.splash.SplashActivity
import `in`.aabhasjindal.otptextview.OtpTextView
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

        // A wrong code keeps the user here with the code's own error
        val code = Servers.lastCode(phone)
        enterCode(otp, if (code == "000000") "111111" else "000000")
        waitUntil(what = "the wrong code error") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.wrong_otp) }
        assertEquals(null, startedBy(otp.get()))

        enterCode(otp, code)
        waitUntil(what = "RecoverChatBackupsActivity") { startedBy(otp.get()) == RecoverChatBackupsActivity::class.java.name }
        // The system starts the XMPP service OtpActivity asked for
        val service = Robolectric.buildService(XmppService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        waitUntil(what = "the XMPP login") { service.xmppClient.connection.isAuthenticated }
        assertEquals(Servers.jid(phone), service.xmppClient.connection.user.asBareJid().toString())

        // The Google sign-in for Drive backups is declined: the profile comes next
        val recover = follow(otp)
        val signIn = shadowOf(recover.get()).nextStartedActivityForResult
        shadowOf(recover.get()).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null)
        val profile = follow(recover)
        assertEquals(FirstRegisterProfileActivity::class.java, profile.get().javaClass)
        profile.get().findViewById<EditText>(R.id.name).setText("Ann Lee")
        profile.get().findViewById<Button>(R.id.center).performClick()
        waitUntil(what = "ConversationsActivity") { startedBy(profile.get()) == ConversationsActivity::class.java.name }

        val user = Servers.post("user/v1/get_user_info", mapOf("j_id" to Servers.jid(phone)), service.authManager.token)
        assertTrue(user.getBoolean("success"))
        assertEquals("Ann Lee", user.getJSONObject("result").getString("name"))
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
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS, Manifest.permission.CAMERA)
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
