/*
 * Builds the BowerDatabase for injection: get() takes a Context from the held provider and passes
 * it to LocalStorageModule.provideBowerDatabase$app_release. checkNotNull turns a null result into
 * a NullPointerException with the quoted message. No database object is held by this class, and
 * each get() calls the module method again.
 */
package com.tallenia.bowerchat.injection.module;

import android.content.Context;

import com.tallenia.bowerchat.database.BowerDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LocalStorageModule_ProvideBowerDatabase$app_releaseFactory implements Factory<BowerDatabase> {
  private final Provider<Context> contextProvider;

  public LocalStorageModule_ProvideBowerDatabase$app_releaseFactory(
      Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public BowerDatabase get() {
    return provideInstance(contextProvider);
  }

  public static BowerDatabase provideInstance(Provider<Context> contextProvider) {
    // The Context is fetched here at call time and not in the constructor, so building the factory
    // does not need a Context to exist yet.
    return proxyProvideBowerDatabase$app_release(contextProvider.get());
  }

  public static LocalStorageModule_ProvideBowerDatabase$app_releaseFactory create(
      Provider<Context> contextProvider) {
    return new LocalStorageModule_ProvideBowerDatabase$app_releaseFactory(contextProvider);
  }

  /**
   * Proxies {@link com.tallenia.bowerchat.injection.module.LocalStorageModule#provideBowerDatabase$app_release(Context)}.
   */
  public static BowerDatabase proxyProvideBowerDatabase$app_release(Context context) {
    return Preconditions.checkNotNull(
        LocalStorageModule.provideBowerDatabase$app_release(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
