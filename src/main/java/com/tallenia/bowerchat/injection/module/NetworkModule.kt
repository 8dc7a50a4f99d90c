/*
 * Builds the network side of the graph. A single Retrofit client produces RestApi. RestApi,
 * together with AuthManager, BowerDatabase and the shared EventBus, feeds the XMPP chain of packet
 * builder, client, sender and receiver. It also feeds the WorkerFactory and FileDownloader.
 * Retrofit and the WorkerFactory are scoped per component instance, while the remaining bindings
 * are @Reusable.
 */
package com.tallenia.bowerchat.injection.module

import android.content.Context

import androidx.work.WorkerFactory

import com.facebook.stetho.okhttp3.StethoInterceptor
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.network.FileDownloader
import com.tallenia.bowerchat.network.RestApi
import com.tallenia.bowerchat.network.ServerSettings
import com.tallenia.bowerchat.network.xmpp.XmppClient
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import com.tallenia.bowerchat.network.xmpp.XmppReceiver
import com.tallenia.bowerchat.network.xmpp.XmppSender
import com.tallenia.bowerchat.utils.DaggerWorkerFactory
import com.tallenia.bowerchat.utils.EasyDns

import dagger.Module
import dagger.Provides
import dagger.Reusable

import io.reactivex.schedulers.Schedulers

import javax.inject.Singleton

import kotlin.jvm.JvmStatic

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import org.greenrobot.eventbus.EventBus

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

@Module
object NetworkModule {

    @Provides
    @Reusable
    @JvmStatic
    internal fun provideRestApi(retrofit: Retrofit): RestApi {
        return retrofit.create(RestApi::class.java)
    }

    /**
     * WorkManager calls a WorkerFactory to create workers. This one is handed the REST, event-bus,
     * auth and database objects it needs to do so.
     */
    @Provides
    @Singleton
    fun workerFactory(
            restApi: RestApi,
            eventBus: EventBus,
            authManager: AuthManager,
            database: BowerDatabase): WorkerFactory {
        return DaggerWorkerFactory(restApi, eventBus, authManager, database)
    }

    @Provides
    @Singleton
    @JvmStatic
    internal fun provideRetrofitInterface(): Retrofit {
        val logging = HttpLoggingInterceptor()
        // BODY level logs headers and full bodies of every call. The interceptor is attached only
        // when Constants.RETROFIT_LOG is set.
        logging.level = HttpLoggingInterceptor.Level.BODY

        // Platform default certificate and hostname verification apply
        val builder = OkHttpClient.Builder()

        if (Constants.RETROFIT_LOG) builder.addInterceptor(logging)

        // Every request resolves hosts through EasyDns. A network
        // interceptor sees requests as actually sent, after redirects and with the headers OkHttp
        // adds.
        val client = builder
                .dns(EasyDns())
                .addNetworkInterceptor(StethoInterceptor())
                .build()

        val retrofit = Retrofit.Builder()
                .baseUrl(ServerSettings.url("https://messenger.example/api/"))
                .client(client)
                .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .build()

        return retrofit
    }

    @Provides
    @Reusable
    @JvmStatic
    internal fun provideXmppClient(authManager: AuthManager, api: RestApi, xmppPacketBuilder: XmppPacketBuilder, database: BowerDatabase): XmppClient {
        // The client comes from XmppClient.getInstance, so that factory, not @Reusable, decides
        // how many clients exist.
        return XmppClient.getInstance(authManager, api, xmppPacketBuilder, database)
    }

    @Provides
    @Reusable
    @JvmStatic
    internal fun provideXmppPacketBuilder(authManager: AuthManager): XmppPacketBuilder {
        return XmppPacketBuilder(authManager)
    }

    @Provides
    @Reusable
    @JvmStatic
    internal fun provideXmppSender(xmppClient: XmppClient, restApi: RestApi, eventbus: EventBus, database: BowerDatabase, xmppPacketBuilder: XmppPacketBuilder, authManager: AuthManager): XmppSender {
        return XmppSender(xmppClient, restApi, eventbus, database, xmppPacketBuilder, authManager)
    }

    @Provides
    @Reusable
    @JvmStatic
    internal fun provideEventBus(): EventBus {
        // getDefault returns the process-wide default bus. Every component therefore posts to and
        // receives from the same bus.
        return EventBus.getDefault()
    }

    @Provides
    @Reusable
    @JvmStatic
    internal fun provideXmppReceiver(xmppSender: XmppSender, xmppClient: XmppClient, eventbus: EventBus, bowerDatabase: BowerDatabase, xmppPacketBuilder: XmppPacketBuilder, restApi: RestApi): XmppReceiver {
        // The !! raises a NullPointerException during injection if getInstance returns null.
        return XmppReceiver.getInstance(xmppSender, xmppClient, eventbus, bowerDatabase, xmppPacketBuilder, restApi)!!
    }

    @Provides
    @Reusable
    @JvmStatic
    internal fun provideFileDownloader(context: Context, bowerDatabase: BowerDatabase, xmppSender: XmppSender) : FileDownloader {
        return FileDownloader.getInstance(context, xmppSender)
    }

}
