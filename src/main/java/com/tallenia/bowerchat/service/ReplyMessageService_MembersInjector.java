/*
 * Supplies a ReplyMessageService with a RestApi, an AuthManager, a database and an XmppSender. The
 * four providers are held from construction, and nothing is resolved until injectMembers runs.
 * Each result is then stored directly into the service's matching field, so those fields must be
 * visible from this package and not final.
 */
package com.tallenia.bowerchat.service;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.database.BowerDatabase;
import com.tallenia.bowerchat.network.RestApi;
import com.tallenia.bowerchat.network.xmpp.XmppSender;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ReplyMessageService_MembersInjector
        implements MembersInjector<ReplyMessageService> {
  private final Provider<RestApi> restApiProvider;

  private final Provider<AuthManager> authManagerProvider;

  private final Provider<BowerDatabase> databaseProvider;

  private final Provider<XmppSender> xmppSenderProvider;

  public ReplyMessageService_MembersInjector(
      Provider<RestApi> restApiProvider,
      Provider<AuthManager> authManagerProvider,
      Provider<BowerDatabase> databaseProvider,
      Provider<XmppSender> xmppSenderProvider) {
    this.restApiProvider = restApiProvider;
    this.authManagerProvider = authManagerProvider;
    this.databaseProvider = databaseProvider;
    this.xmppSenderProvider = xmppSenderProvider;
  }

  /**
   * Static factory that forwards its four providers, in order, to the constructor.
   */
  public static MembersInjector<ReplyMessageService> create(
      Provider<RestApi> restApiProvider,
      Provider<AuthManager> authManagerProvider,
      Provider<BowerDatabase> databaseProvider,
      Provider<XmppSender> xmppSenderProvider) {
    return new ReplyMessageService_MembersInjector(
        restApiProvider, authManagerProvider, databaseProvider, xmppSenderProvider);
  }

  @Override
  public void injectMembers(ReplyMessageService instance) {
    // Resolves each provider once per call, in this order. Whether the same objects come back on
    // later calls depends on the providers.
    injectRestApi(instance, restApiProvider.get());
    injectAuthManager(instance, authManagerProvider.get());
    injectDatabase(instance, databaseProvider.get());
    injectXmppSender(instance, xmppSenderProvider.get());
  }

  /**
   * Each static setter writes one field and can be used without building an injector.
   */
  public static void injectRestApi(
      ReplyMessageService instance, RestApi restApi) {
    instance.restApi = restApi;
  }

  public static void injectAuthManager(
      ReplyMessageService instance, AuthManager authManager) {
    instance.authManager = authManager;
  }

  public static void injectDatabase(
      ReplyMessageService instance, BowerDatabase database) {
    instance.database = database;
  }

  public static void injectXmppSender(
      ReplyMessageService instance, XmppSender xmppSender) {
    instance.xmppSender = xmppSender;
  }
}
