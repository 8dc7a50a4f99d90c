/*
 * Supplies Retrofit from NetworkModule.provideRetrofitInterface$app_release, which takes no
 * arguments, so the factory has no fields and create() returns one shared INSTANCE.
 */
package com.tallenia.bowerchat.injection.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import retrofit2.Retrofit;

/**
 * Retrofit provider
 */
public final class NetworkModule_ProvideRetrofitInterface$app_releaseFactory implements Factory<Retrofit> {
  private static final NetworkModule_ProvideRetrofitInterface$app_releaseFactory INSTANCE = new NetworkModule_ProvideRetrofitInterface$app_releaseFactory();

  @Override
  public Retrofit get() {
    return provideInstance();
  }

  public static Retrofit provideInstance() {
    return proxyProvideRetrofitInterface$app_release();
  }

  public static NetworkModule_ProvideRetrofitInterface$app_releaseFactory create() {
    return INSTANCE;
  }

  /**
   * Proxies {@link com.tallenia.bowerchat.injection.module.NetworkModule#provideRetrofitInterface$app_release()}.
   */
  public static Retrofit proxyProvideRetrofitInterface$app_release() {
    // Each call reaches the module method again. A null result fails here with a
    // NullPointerException instead of failing later in whatever code uses the Retrofit.
    return Preconditions.checkNotNull(
        NetworkModule.provideRetrofitInterface$app_release(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
