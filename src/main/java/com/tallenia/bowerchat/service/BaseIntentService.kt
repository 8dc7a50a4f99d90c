/*
 * Base IntentService that builds a Dagger service injector and, in onCreate, injects fields into
 * whichever of three known subclasses this instance is. onHandleIntent does nothing here, so each
 * subclass supplies its own work.
 */
package com.tallenia.bowerchat.service

import android.app.IntentService
import android.content.Intent
import com.tallenia.bowerchat.injection.component.DaggerServiceInjector
import com.tallenia.bowerchat.injection.component.ServiceInjector
import com.tallenia.bowerchat.injection.module.LocalStorageModule
import com.tallenia.bowerchat.injection.module.NetworkModule

open class BaseIntentService(serviceName: String) : IntentService(serviceName) {

  private val injector: ServiceInjector = DaggerServiceInjector.builder()
      .baseContext(this)
      .networkModule(NetworkModule)
      .localStorageModule(LocalStorageModule)
      .build()

  override fun onCreate() {
    super.onCreate()
    inject()
  }

  private fun inject() {
    // Each `is` check smart-casts this to the concrete type its inject overload takes; a subclass
    // missing from this chain gets no injection.
    if (this is ContactListFetchIntentService) injector.inject(this)
    else if (this is UpdateContactsIntentService) injector.inject(this)
    else if (this is ReplyMessageService) injector.inject(this)
  }

  override fun onHandleIntent(intent: Intent?) {

  }
}
