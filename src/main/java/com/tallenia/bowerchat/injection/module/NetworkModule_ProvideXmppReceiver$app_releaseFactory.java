/*
 * Assembles the XmppReceiver from six dependencies, the XmppSender, the XmppClient, the EventBus,
 * the BowerDatabase, the XmppPacketBuilder and the RestApi, which it passes to
 * NetworkModule.provideXmppReceiver$app_release. The constructor and create() only keep the six
 * providers. get() delegates to the static provideInstance, which queries each provider once per
 * call and hands the values on. A null result from the module raises a NullPointerException with
 * the quoted message, and no receiver is cached by this class.
 */
package com.tallenia.bowerchat.injection.module;

import com.tallenia.bowerchat.database.BowerDatabase;
import com.tallenia.bowerchat.network.RestApi;
import com.tallenia.bowerchat.network.xmpp.XmppClient;
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder;
import com.tallenia.bowerchat.network.xmpp.XmppReceiver;
import com.tallenia.bowerchat.network.xmpp.XmppSender;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.greenrobot.eventbus.EventBus;

public final class NetworkModule_ProvideXmppReceiver$app_releaseFactory implements Factory<XmppReceiver> {
  private final Provider<XmppSender> xmppSenderProvider;

  private final Provider<XmppClient> xmppClientProvider;

  private final Provider<EventBus> eventbusProvider;

  private final Provider<BowerDatabase> bowerDatabaseProvider;

  private final Provider<XmppPacketBuilder> xmppPacketBuilderProvider;

  private final Provider<RestApi> restApiProvider;

  /**
   * All six parameter types differ, so the compiler rejects any provider passed in the wrong
   * position here or in create().
   */
  public NetworkModule_ProvideXmppReceiver$app_releaseFactory(
      Provider<XmppSender> xmppSenderProvider, Provider<XmppClient> xmppClientProvider,
      Provider<EventBus> eventbusProvider, Provider<BowerDatabase> bowerDatabaseProvider,
      Provider<XmppPacketBuilder> xmppPacketBuilderProvider,
      Provider<RestApi> restApiProvider) {
    this.xmppSenderProvider = xmppSenderProvider;
    this.xmppClientProvider = xmppClientProvider;
    this.eventbusProvider = eventbusProvider;
    this.bowerDatabaseProvider = bowerDatabaseProvider;
    this.xmppPacketBuilderProvider = xmppPacketBuilderProvider;
    this.restApiProvider = restApiProvider;
  }

  @Override
  public XmppReceiver get() {
    return provideInstance(xmppSenderProvider, xmppClientProvider, eventbusProvider, bowerDatabaseProvider, xmppPacketBuilderProvider, restApiProvider);
  }

  public static XmppReceiver provideInstance(Provider<XmppSender> xmppSenderProvider,
      Provider<XmppClient> xmppClientProvider, Provider<EventBus> eventbusProvider,
      Provider<BowerDatabase> bowerDatabaseProvider,
      Provider<XmppPacketBuilder> xmppPacketBuilderProvider,
      Provider<RestApi> restApiProvider) {
    // Providers are resolved in argument order: the sender, the client, the event bus, the
    // database, the packet builder, then the RestApi. An exception from any of them ends the call
    // before the later ones run and before the module method is reached.
    return proxyProvideXmppReceiver$app_release(xmppSenderProvider.get(), xmppClientProvider.get(), eventbusProvider.get(), bowerDatabaseProvider.get(), xmppPacketBuilderProvider.get(), restApiProvider.get());
  }

  public static NetworkModule_ProvideXmppReceiver$app_releaseFactory create(
      Provider<XmppSender> xmppSenderProvider, Provider<XmppClient> xmppClientProvider,
      Provider<EventBus> eventbusProvider, Provider<BowerDatabase> bowerDatabaseProvider,
      Provider<XmppPacketBuilder> xmppPacketBuilderProvider,
      Provider<RestApi> restApiProvider) {
    return new NetworkModule_ProvideXmppReceiver$app_releaseFactory(xmppSenderProvider, xmppClientProvider, eventbusProvider, bowerDatabaseProvider, xmppPacketBuilderProvider, restApiProvider);
  }

  /**
   * Proxies {@link com.tallenia.bowerchat.injection.module.NetworkModule#provideXmppReceiver$app_release(XmppSender, XmppClient, EventBus, BowerDatabase, XmppPacketBuilder, RestApi)}.
   */
  public static XmppReceiver proxyProvideXmppReceiver$app_release(XmppSender xmppSender,
      XmppClient xmppClient, EventBus eventBus, BowerDatabase db,
      XmppPacketBuilder xmppPacketBuilder, RestApi api) {
    // The argument order matches the module signature named in the Javadoc. The parameter names
    // eventBus, db and api differ from the field names but carry the same values.
    return Preconditions.checkNotNull(
        NetworkModule.provideXmppReceiver$app_release(xmppSender, xmppClient, eventBus, db, xmppPacketBuilder, api), "Cannot return null from a non-@Nullable @Provides method");
  }
}
