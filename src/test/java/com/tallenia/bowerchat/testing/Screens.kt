package com.tallenia.bowerchat.testing

import android.Manifest
import android.app.Activity
import android.os.Looper
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Plays the system's part when [from] has started an activity, in the system's order: pauses [from]
 * if it finished itself, creates, starts and resumes the started one from its intent, then stops
 * and destroys [from] (so the app never has no started screen in between).
 */
fun follow(from: ActivityController<out Activity>): ActivityController<Activity> {
    val intent = shadowOf(from.get()).nextStartedActivity
    assertNotNull("${from.get().javaClass.simpleName} started no activity", intent)
    val finishing = from.get().isFinishing
    if (finishing) from.pause()
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(type, intent).setup().also {
        if (finishing) from.stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** The class name of the activity [from] started last, or null; the record stays for [follow]. */
fun startedBy(from: Activity): String? = shadowOf(from).peekNextStartedActivity()?.component?.className

/** The user grants what the start and the sign-in screens ask for (storage, contacts, phone, accounts, camera). */
fun grantPermissions() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS, Manifest.permission.CAMERA)
