/*
 * Builds an AuthManager for injection: get() takes a Context from the held provider and hands it
 * to LocalStorageModule.provideAuthManager$app_release. The result passes through checkNotNull, so
 * a null from the module becomes a NullPointerException with the quoted message instead of
 * reaching the class being injected. No instance is kept here, and each get() runs the module
 * method again.
 */
package com.tallenia.bowerchat.injection.module;

import android.content.Context;

import com.tallenia.bowerchat.database.AuthManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LocalStorageModule_ProvideAuthManager$app_releaseFactory implements Factory<AuthManager> {
  private final Provider<Context> contextProvider;

  public LocalStorageModule_ProvideAuthManager$app_releaseFactory(
      Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AuthManager get() {
    return provideInstance(contextProvider);
  }

  public static AuthManager provideInstance(Provider<Context> contextProvider) {
    return proxyProvideAuthManager$app_release(contextProvider.get());
  }

  public static LocalStorageModule_ProvideAuthManager$app_releaseFactory create(
      Provider<Context> contextProvider) {
    return new LocalStorageModule_ProvideAuthManager$app_releaseFactory(contextProvider);
  }

  /**
   * Proxies {@link com.tallenia.bowerchat.injection.module.LocalStorageModule#provideAuthManager$app_release(Context)}.
   */
  public static AuthManager proxyProvideAuthManager$app_release(Context context) {
    // Any sharing of one AuthManager across calls is left to the module method, because this line
    // adds none.
    return Preconditions.checkNotNull(
        LocalStorageModule.provideAuthManager$app_release(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
