/*
 * Turns a Retrofit instance into the RestApi by passing the Retrofit from the held provider to
 * NetworkModule.provideRestApi$app_release, which must not return null. Every get() asks the
 * provider for Retrofit again and calls the module method again, and this class keeps neither
 * object.
 */
package com.tallenia.bowerchat.injection.module;

import com.tallenia.bowerchat.network.RestApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

/**
 * Rest API provider
 */
public final class NetworkModule_ProvideRestApi$app_releaseFactory implements Factory<RestApi> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideRestApi$app_releaseFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public RestApi get() {
    return provideInstance(retrofitProvider);
  }

  public static RestApi provideInstance(Provider<Retrofit> retrofitProvider) {
    // An exception thrown while the provider builds Retrofit leaves get() unchanged, before the
    // module method is reached.
    return proxyProvideRestApi$app_release(retrofitProvider.get());
  }

  public static NetworkModule_ProvideRestApi$app_releaseFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideRestApi$app_releaseFactory(retrofitProvider);
  }

  /**
   * Proxies {@link com.tallenia.bowerchat.injection.module.NetworkModule#provideRestApi$app_release(Retrofit)}.
   */
  public static RestApi proxyProvideRestApi$app_release(Retrofit retrofit) {
    return Preconditions.checkNotNull(
        NetworkModule.provideRestApi$app_release(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
