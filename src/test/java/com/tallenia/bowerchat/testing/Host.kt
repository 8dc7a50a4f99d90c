package com.tallenia.bowerchat.testing

import android.app.Application
import android.app.IntentService
import android.app.Service
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Runs each service the app has asked to start, as the host would, and returns their classes. */
@Suppress("UNCHECKED_CAST")
fun runStartedServices(app: Application): List<Class<*>> {
    val ran = ArrayList<Class<*>>()
    while (true) {
        val intent = shadowOf(app).nextStartedService ?: return ran
        val type = Class.forName(intent.component!!.className)
        if (IntentService::class.java.isAssignableFrom(type))
            Robolectric.buildIntentService(type as Class<IntentService>, intent).create().handleIntent()
        else
            Robolectric.buildService(type as Class<Service>, intent).create().startCommand(0, 1)
        ran.add(type)
    }
}
