/*
 * Builds an XmppPacketBuilder from the AuthManager given by the held provider, through
 * NetworkModule.provideXmppPacketBuilder$app_release. It fails with a NullPointerException if the
 * module returns null. The AuthManager is resolved at each get(), not at construction, and no
 * builder is kept between calls.
 */
package com.tallenia.bowerchat.injection.module;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class NetworkModule_ProvideXmppPacketBuilder$app_releaseFactory implements Factory<XmppPacketBuilder> {
  private final Provider<AuthManager> authManagerProvider;

  public NetworkModule_ProvideXmppPacketBuilder$app_releaseFactory(
      Provider<AuthManager> authManagerProvider) {
    this.authManagerProvider = authManagerProvider;
  }

  @Override
  public XmppPacketBuilder get() {
    return provideInstance(authManagerProvider);
  }

  public static XmppPacketBuilder provideInstance(
      Provider<AuthManager> authManagerProvider) {
    // The AuthManager is read here at call time, so this factory can be built before any
    // AuthManager exists. Whatever the provider returns now is what the new builder receives.
    return proxyProvideXmppPacketBuilder$app_release(authManagerProvider.get());
  }

  public static NetworkModule_ProvideXmppPacketBuilder$app_releaseFactory create(
      Provider<AuthManager> authManagerProvider) {
    return new NetworkModule_ProvideXmppPacketBuilder$app_releaseFactory(authManagerProvider);
  }

  /**
   * Proxies {@link com.tallenia.bowerchat.injection.module.NetworkModule#provideXmppPacketBuilder$app_release(AuthManager)}.
   */
  public static XmppPacketBuilder proxyProvideXmppPacketBuilder$app_release(
      AuthManager authManager) {
    return Preconditions.checkNotNull(
        NetworkModule.provideXmppPacketBuilder$app_release(authManager), "Cannot return null from a non-@Nullable @Provides method");
  }
}
