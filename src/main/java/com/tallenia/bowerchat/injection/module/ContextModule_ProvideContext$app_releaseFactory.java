/*
 * Supplies a Context to the injection graph by asking its BaseView provider for a view and passing
 * that view to ContextModule.provideContext$app_release, which must not return null. get() and the
 * static provideInstance follow the same path, so code that holds only the provider can call
 * either one. Nothing is cached, so each get() reaches the module method again.
 */
package com.tallenia.bowerchat.injection.module;

import android.content.Context;

import com.tallenia.bowerchat.base.BaseView;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ContextModule_ProvideContext$app_releaseFactory implements Factory<Context> {
  /**
   * The view it returns at call time is the only input to the module method.
   */
  private final Provider<BaseView> baseViewProvider;

  public ContextModule_ProvideContext$app_releaseFactory(Provider<BaseView> baseViewProvider) {
    this.baseViewProvider = baseViewProvider;
  }

  @Override
  public Context get() {
    return provideInstance(baseViewProvider);
  }

  public static Context provideInstance(Provider<BaseView> baseViewProvider) {
    return proxyProvideContext$app_release(baseViewProvider.get());
  }

  public static ContextModule_ProvideContext$app_releaseFactory create(
      Provider<BaseView> baseViewProvider) {
    return new ContextModule_ProvideContext$app_releaseFactory(baseViewProvider);
  }

  /**
   * Proxies {@link com.tallenia.bowerchat.injection.module.ContextModule#provideContext$app_release(BaseView)}.
   */
  public static Context proxyProvideContext$app_release(BaseView baseView) {
    return Preconditions.checkNotNull(
        ContextModule.provideContext$app_release(baseView),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
