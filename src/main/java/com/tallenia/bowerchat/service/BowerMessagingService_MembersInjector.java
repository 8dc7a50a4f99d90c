/*
 * Sets five dependencies on a BowerMessagingService instance: database, AuthManager, RestApi,
 * XmppSender and XmppReceiver, each from its own provider. The injector keeps the providers and
 * resolves them only when injectMembers runs. The target's fields are assigned directly, so they
 * must be reachable from this package and not final.
 */
package com.tallenia.bowerchat.service;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.database.BowerDatabase;
import com.tallenia.bowerchat.network.RestApi;
import com.tallenia.bowerchat.network.xmpp.XmppReceiver;
import com.tallenia.bowerchat.network.xmpp.XmppSender;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BowerMessagingService_MembersInjector
        implements MembersInjector<BowerMessagingService> {
  private final Provider<BowerDatabase> databaseProvider;

  private final Provider<AuthManager> authManagerProvider;

  private final Provider<RestApi> apiProvider;

  private final Provider<XmppSender> xmppSenderProvider;

  private final Provider<XmppReceiver> xmppReceiverProvider;

  public BowerMessagingService_MembersInjector(
      Provider<BowerDatabase> databaseProvider,
      Provider<AuthManager> authManagerProvider,
      Provider<RestApi> apiProvider,
      Provider<XmppSender> xmppSenderProvider,
      Provider<XmppReceiver> xmppReceiverProvider) {
    this.databaseProvider = databaseProvider;
    this.authManagerProvider = authManagerProvider;
    this.apiProvider = apiProvider;
    this.xmppSenderProvider = xmppSenderProvider;
    this.xmppReceiverProvider = xmppReceiverProvider;
  }

  /**
   * Static factory that only wraps the constructor, with the same argument order.
   */
  public static MembersInjector<BowerMessagingService> create(
      Provider<BowerDatabase> databaseProvider,
      Provider<AuthManager> authManagerProvider,
      Provider<RestApi> apiProvider,
      Provider<XmppSender> xmppSenderProvider,
      Provider<XmppReceiver> xmppReceiverProvider) {
    return new BowerMessagingService_MembersInjector(
        databaseProvider, authManagerProvider, apiProvider, xmppSenderProvider, xmppReceiverProvider);
  }

  @Override
  public void injectMembers(BowerMessagingService instance) {
    // Each provider is asked once per injection, in this fixed order. Whether repeated calls share
    // instances is up to the providers.
    injectDatabase(instance, databaseProvider.get());
    injectAuthManager(instance, authManagerProvider.get());
    injectApi(instance, apiProvider.get());
    injectXmppSender(instance, xmppSenderProvider.get());
    injectXmppReceiver(instance, xmppReceiverProvider.get());
  }

  /**
   * The static setters each assign one field. They can be called on their own, without an
   * injector, for example to set a single dependency.
   */
  public static void injectDatabase(
      BowerMessagingService instance, BowerDatabase database) {
    instance.database = database;
  }

  public static void injectAuthManager(
      BowerMessagingService instance, AuthManager authManager) {
    instance.authManager = authManager;
  }

  public static void injectApi(
      BowerMessagingService instance, RestApi api) {
    instance.api = api;
  }

  public static void injectXmppSender(
      BowerMessagingService instance, XmppSender xmppSender) {
    instance.xmppSender = xmppSender;
  }

  public static void injectXmppReceiver(
      BowerMessagingService instance, XmppReceiver xmppReceiver) {
    instance.xmppReceiver = xmppReceiver;
  }
}
