/*
 * Base Service that builds a Dagger service injector and injects fields in onCreate. It returns
 * null from onBind, so subclasses are started rather than bound unless they override it.
 */
package com.tallenia.bowerchat.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.tallenia.bowerchat.injection.component.DaggerServiceInjector
import com.tallenia.bowerchat.injection.component.ServiceInjector
import com.tallenia.bowerchat.injection.module.LocalStorageModule
import com.tallenia.bowerchat.injection.module.NetworkModule

open class BaseService : Service() {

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
    // Only XmppService is injected; any other subclass keeps its injected fields unset.
    if (this is XmppService) injector.inject(this)
  }

  override fun onBind(intent: Intent?): IBinder? {
    return null
  }
}
