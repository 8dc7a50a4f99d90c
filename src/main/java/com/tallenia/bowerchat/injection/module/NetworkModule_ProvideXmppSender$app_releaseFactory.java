/*
 * Assembles the XmppSender from six dependencies, the XmppClient, the RestApi, the EventBus, the
 * BowerDatabase, the XmppPacketBuilder and the AuthManager, which it passes to
 * NetworkModule.provideXmppSender$app_release. It needs the same collaborators as the receiver
 * factory, except that an AuthManager takes the place of the sender. The constructor and create()
 * store only providers. Each get() resolves all six through provideInstance and calls the module
 * again, and a null result raises a NullPointerException.
 */
package com.tallenia.bowerchat.injection.module;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.database.BowerDatabase;
import com.tallenia.bowerchat.network.RestApi;
import com.tallenia.bowerchat.network.xmpp.XmppClient;
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder;
import com.tallenia.bowerchat.network.xmpp.XmppSender;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.greenrobot.eventbus.EventBus;

public final class NetworkModule_ProvideXmppSender$app_releaseFactory implements Factory<XmppSender> {
  private final Provider<XmppClient> xmppClientProvider;

  private final Provider<RestApi> restApiProvider;

  private final Provider<EventBus> eventbusProvider;

  private final Provider<BowerDatabase> databaseProvider;

  private final Provider<XmppPacketBuilder> xmppPacketBuilderProvider;

  private final Provider<AuthManager> authManagerProvider;

  /**
   * The six provider types are distinct, so swapping two arguments here or in create() is a
   * compile error, not a wrong wiring that goes unnoticed.
   */
  public NetworkModule_ProvideXmppSender$app_releaseFactory(
      Provider<XmppClient> xmppClientProvider, Provider<RestApi> restApiProvider,
      Provider<EventBus> eventbusProvider, Provider<BowerDatabase> databaseProvider,
      Provider<XmppPacketBuilder> xmppPacketBuilderProvider,
      Provider<AuthManager> authManagerProvider) {
    this.xmppClientProvider = xmppClientProvider;
    this.restApiProvider = restApiProvider;
    this.eventbusProvider = eventbusProvider;
    this.databaseProvider = databaseProvider;
    this.xmppPacketBuilderProvider = xmppPacketBuilderProvider;
    this.authManagerProvider = authManagerProvider;
  }

  @Override
  public XmppSender get() {
    return provideInstance(xmppClientProvider, restApiProvider, eventbusProvider, databaseProvider, xmppPacketBuilderProvider, authManagerProvider);
  }

  public static XmppSender provideInstance(Provider<XmppClient> xmppClientProvider,
      Provider<RestApi> restApiProvider, Provider<EventBus> eventbusProvider,
      Provider<BowerDatabase> databaseProvider,
      Provider<XmppPacketBuilder> xmppPacketBuilderProvider,
      Provider<AuthManager> authManagerProvider) {
    // Resolution follows the argument list: the client first, then the RestApi, the event bus, the
    // database, the packet builder, and the AuthManager last. A throw from any provider skips the
    // rest and the module call.
    return proxyProvideXmppSender$app_release(xmppClientProvider.get(), restApiProvider.get(), eventbusProvider.get(), databaseProvider.get(), xmppPacketBuilderProvider.get(), authManagerProvider.get());
  }

  public static NetworkModule_ProvideXmppSender$app_releaseFactory create(
      Provider<XmppClient> xmppClientProvider, Provider<RestApi> restApiProvider,
      Provider<EventBus> eventbusProvider, Provider<BowerDatabase> databaseProvider,
      Provider<XmppPacketBuilder> xmppPacketBuilderProvider,
      Provider<AuthManager> authManagerProvider) {
    return new NetworkModule_ProvideXmppSender$app_releaseFactory(xmppClientProvider, restApiProvider, eventbusProvider, databaseProvider, xmppPacketBuilderProvider, authManagerProvider);
  }

  /**
   * Proxies {@link com.tallenia.bowerchat.injection.module.NetworkModule#provideXmppSender$app_release(XmppClient, RestApi, EventBus, BowerDatabase, XmppPacketBuilder, AuthManager)}.
   */
  public static XmppSender proxyProvideXmppSender$app_release(XmppClient xmppClient,
      RestApi restApi, EventBus eventBus, BowerDatabase db,
      XmppPacketBuilder xmppPacketBuilder, AuthManager authManager) {
    // The arguments go through in the module method's order. The names restApi and db here name
    // the same values as the restApiProvider and databaseProvider fields.
    return Preconditions.checkNotNull(
        NetworkModule.provideXmppSender$app_release(xmppClient, restApi, eventBus, db, xmppPacketBuilder, authManager), "Cannot return null from a non-@Nullable @Provides method");
  }
}
