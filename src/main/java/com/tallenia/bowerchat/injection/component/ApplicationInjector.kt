/*
 * Dagger component for the application object: inject fills BaseApplication's @Inject members from
 * NetworkModule and LocalStorageModule. Every binding in this graph that takes a Context uses the
 * one passed to baseContext.
 */
package com.tallenia.bowerchat.injection.component

import android.content.Context

import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.injection.ChatScope
import com.tallenia.bowerchat.injection.module.LocalStorageModule
import com.tallenia.bowerchat.injection.module.NetworkModule

import dagger.BindsInstance
import dagger.Component

import javax.inject.Singleton

@Singleton
@ChatScope
@Component(modules = [(NetworkModule::class), (LocalStorageModule::class)])
interface ApplicationInjector {

    fun inject(application: BaseApplication)

    @Component.Builder
    interface Builder {
        // This setter must be called before build(), because build() fails when a required bound
        // instance is missing.
        @BindsInstance
        fun baseContext(context: Context): Builder
        fun networkModule(networkModule: NetworkModule?): Builder
        fun localStorageModule(localStorageModule: LocalStorageModule?): Builder
        fun build(): ApplicationInjector
    }
}
