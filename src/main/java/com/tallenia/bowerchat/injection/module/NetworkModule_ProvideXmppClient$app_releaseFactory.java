/*
 * Builds the XmppClient from four dependencies, the AuthManager, the RestApi, the
 * XmppPacketBuilder and the BowerDatabase, which it hands to
 * NetworkModule.provideXmppClient$app_release. The constructor and create() store only the
 * providers. get() and the static provideInstance resolve all four on each call, in that order,
 * and then pass them on. A null from the module method raises a NullPointerException, and nothing
 * is cached.
 */
package com.tallenia.bowerchat.injection.module;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.database.BowerDatabase;
import com.tallenia.bowerchat.network.RestApi;
import com.tallenia.bowerchat.network.xmpp.XmppClient;
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class NetworkModule_ProvideXmppClient$app_releaseFactory implements Factory<XmppClient> {
  private final Provider<AuthManager> authManagerProvider;

  private final Provider<RestApi> apiProvider;

  private final Provider<XmppPacketBuilder> xmppPacketBuilderProvider;

  private final Provider<BowerDatabase> databaseProvider;

  /**
   * The four provider types all differ, so passing providers in the wrong positions here or in
   * create() fails to compile instead of wiring the wrong dependency without notice.
   */
  public NetworkModule_ProvideXmppClient$app_releaseFactory(
      Provider<AuthManager> authManagerProvider, Provider<RestApi> apiProvider,
      Provider<XmppPacketBuilder> xmppPacketBuilderProvider,
      Provider<BowerDatabase> databaseProvider) {
    this.authManagerProvider = authManagerProvider;
    this.apiProvider = apiProvider;
    this.xmppPacketBuilderProvider = xmppPacketBuilderProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public XmppClient get() {
    return provideInstance(authManagerProvider, apiProvider, xmppPacketBuilderProvider, databaseProvider);
  }

  public static XmppClient provideInstance(Provider<AuthManager> authManagerProvider,
      Provider<RestApi> apiProvider, Provider<XmppPacketBuilder> xmppPacketBuilderProvider,
      Provider<BowerDatabase> databaseProvider) {
    // The AuthManager is fetched first and the database last. A throw from any provider stops the
    // later providers from being queried and keeps the module method from running.
    return proxyProvideXmppClient$app_release(authManagerProvider.get(), apiProvider.get(), xmppPacketBuilderProvider.get(), databaseProvider.get());
  }

  public static NetworkModule_ProvideXmppClient$app_releaseFactory create(
      Provider<AuthManager> authManagerProvider, Provider<RestApi> apiProvider,
      Provider<XmppPacketBuilder> xmppPacketBuilderProvider,
      Provider<BowerDatabase> databaseProvider) {
    return new NetworkModule_ProvideXmppClient$app_releaseFactory(authManagerProvider, apiProvider, xmppPacketBuilderProvider, databaseProvider);
  }

  /**
   * Proxies {@link com.tallenia.bowerchat.injection.module.NetworkModule#provideXmppClient$app_release(AuthManager, RestApi, XmppPacketBuilder, BowerDatabase)}.
   */
  public static XmppClient proxyProvideXmppClient$app_release(AuthManager authManager,
      RestApi api, XmppPacketBuilder xmppPacketBuilder, BowerDatabase db) {
    return Preconditions.checkNotNull(
        NetworkModule.provideXmppClient$app_release(authManager, api, xmppPacketBuilder, db), "Cannot return null from a non-@Nullable @Provides method");
  }
}
