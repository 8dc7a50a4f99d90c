/*
 * Dagger component for the listed service, receiver and monitor classes, which are injected
 * without any view. The Context given to baseContext feeds LocalStorageModule and NetworkModule.
 * Each inject overload then fills one class's @Inject members with the XMPP, REST, database and
 * event-bus objects built from that Context.
 */
package com.tallenia.bowerchat.injection.component

import android.content.Context

import com.tallenia.bowerchat.injection.ChatScope
import com.tallenia.bowerchat.injection.module.LocalStorageModule
import com.tallenia.bowerchat.injection.module.NetworkModule
import com.tallenia.bowerchat.network.xmpp.video.VideDownScaleForgroundService
import com.tallenia.bowerchat.service.BowerMessagingService
import com.tallenia.bowerchat.service.BowerUploadReceiver
import com.tallenia.bowerchat.service.ConnectionStateMonitor
import com.tallenia.bowerchat.service.ConnectivityReceiver
import com.tallenia.bowerchat.service.ContactListFetchIntentService
import com.tallenia.bowerchat.service.ReplyMessageService
import com.tallenia.bowerchat.service.UpdateContactsIntentService
import com.tallenia.bowerchat.service.XmppService

import dagger.BindsInstance
import dagger.Component

import javax.inject.Singleton

@Singleton
@ChatScope
@Component(modules = [(NetworkModule::class), (LocalStorageModule::class)])
interface ServiceInjector {

    /**
     * Overloads are matched by declared type. A class not listed here cannot be injected through
     * this component and needs its own method added.
     */
    fun inject(xmppService: XmppService)
    fun inject(uploadReceiver: BowerUploadReceiver)
    fun inject(uploadService: BowerMessagingService)
    fun inject(replyMessageService: ReplyMessageService)
    fun inject(service: VideDownScaleForgroundService)
    fun inject(connectionStateMonitor: ConnectionStateMonitor)
    fun inject(contactListFetchIntentService: ContactListFetchIntentService)
    fun inject(connectivityReceiver: ConnectivityReceiver)
    fun inject(updateContactsIntentService: UpdateContactsIntentService)

    @Component.Builder
    interface Builder {
        // Required: build() fails if no Context was bound. AuthManager, BowerDatabase and
        // FileDownloader each take one.
        @BindsInstance
        fun baseContext(context: Context): Builder
        fun networkModule(networkModule: NetworkModule?): Builder
        fun localStorageModule(localStorageModule: LocalStorageModule?): Builder
        fun build(): ServiceInjector
    }
}
