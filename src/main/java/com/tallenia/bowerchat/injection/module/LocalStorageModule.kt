/*
 * Supplies AuthManager and BowerDatabase from the graph's Context. With @Reusable, Dagger may
 * cache either value, but one instance per component is not guaranteed.
 */
package com.tallenia.bowerchat.injection.module

import android.content.Context

import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase

import dagger.Module
import dagger.Provides
import dagger.Reusable

import kotlin.jvm.JvmStatic

@Module
object LocalStorageModule {

    @Provides
    @JvmStatic
    @Reusable
    internal fun provideAuthManager(context: Context): AuthManager {
        return AuthManager(context)
    }

    @Provides
    @JvmStatic
    @Reusable
    internal fun provideBowerDatabase(context: Context): BowerDatabase {
        // The !! turns a null from getInstance into a NullPointerException during injection.
        return BowerDatabase.getInstance(context)!!
    }

}
