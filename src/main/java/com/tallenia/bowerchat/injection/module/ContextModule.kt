/*
 * Turns the BaseView bound in PresenterInjector into a Context, and that Context into an
 * Application. Presenter graphs therefore need no Context of their own.
 */
package com.tallenia.bowerchat.injection.module

import android.app.Application
import android.content.Context

import com.tallenia.bowerchat.base.BaseView

import dagger.Module
import dagger.Provides

import kotlin.jvm.JvmStatic

@Module
object ContextModule {

    @Provides
    @JvmStatic
    internal fun provideContext(baseView: BaseView): Context {
        return baseView.getContext()
    }

    @Provides
    @JvmStatic
    internal fun provideApplication(context: Context): Application {
        // The cast throws ClassCastException if the application context is not an Application.
        return context.applicationContext as Application
    }
}
