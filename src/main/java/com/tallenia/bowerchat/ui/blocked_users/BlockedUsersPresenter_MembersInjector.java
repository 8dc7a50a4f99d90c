/*
 * Fills the injectable fields of a BlockedUsersPresenter that already exists, following Dagger's
 * MembersInjector contract, instead of building the presenter itself. The constructor and create
 * keep five providers. injectMembers asks each provider for a value only when it runs, then passes
 * the value to the matching static inject method, which writes it straight into the presenter's
 * field. Those static methods also let a caller set a single field without any provider. Nothing
 * is checked, so a second injectMembers call overwrites every field with new provider results.
 */
package com.tallenia.bowerchat.ui.blocked_users;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.database.BowerDatabase;
import com.tallenia.bowerchat.network.RestApi;
import com.tallenia.bowerchat.network.xmpp.XmppClient;
import com.tallenia.bowerchat.network.xmpp.XmppSender;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets database, authManager, api, xmppClient and xmppSender on a BlockedUsersPresenter.
 */
public final class BlockedUsersPresenter_MembersInjector implements MembersInjector<BlockedUsersPresenter> {
  /**
   * Providers are kept rather than values, so nothing is fetched at construction and each
   * injection asks again.
   */
  private final Provider<BowerDatabase> databaseProvider;

  private final Provider<AuthManager> authManagerProvider;

  private final Provider<RestApi> apiProvider;

  private final Provider<XmppClient> xmppClientProvider;

  private final Provider<XmppSender> xmppSenderProvider;

  public BlockedUsersPresenter_MembersInjector(Provider<BowerDatabase> databaseProvider, Provider<AuthManager> authManagerProvider, Provider<RestApi> apiProvider, Provider<XmppClient> xmppClientProvider, Provider<XmppSender> xmppSenderProvider) {
    this.databaseProvider = databaseProvider;
    this.authManagerProvider = authManagerProvider;
    this.apiProvider = apiProvider;
    this.xmppClientProvider = xmppClientProvider;
    this.xmppSenderProvider = xmppSenderProvider;
  }

  public static MembersInjector<BlockedUsersPresenter> create(Provider<BowerDatabase> databaseProvider, Provider<AuthManager> authManagerProvider, Provider<RestApi> apiProvider, Provider<XmppClient> xmppClientProvider, Provider<XmppSender> xmppSenderProvider) {
    return new BlockedUsersPresenter_MembersInjector(databaseProvider, authManagerProvider, apiProvider, xmppClientProvider, xmppSenderProvider);
  }

  /**
   * The presenter must already be constructed. If a provider's get throws, the fields before it
   * stay set and the ones after it are left as they were.
   */
  @Override
  public void injectMembers(BlockedUsersPresenter instance) {
    injectDatabase(instance, databaseProvider.get());
    injectAuthManager(instance, authManagerProvider.get());
    injectApi(instance, apiProvider.get());
    injectXmppClient(instance, xmppClientProvider.get());
    injectXmppSender(instance, xmppSenderProvider.get());
  }

  /**
   * This is a plain field write, so the field must be reachable from this package, and a null
   * argument is stored unchanged.
   */
  public static void injectDatabase(BlockedUsersPresenter instance, BowerDatabase database) {
    instance.database = database;
  }

  public static void injectAuthManager(BlockedUsersPresenter instance, AuthManager authManager) {
    instance.authManager = authManager;
  }

  public static void injectApi(BlockedUsersPresenter instance, RestApi api) {
    instance.api = api;
  }

  public static void injectXmppClient(BlockedUsersPresenter instance, XmppClient xmppClient) {
    instance.xmppClient = xmppClient;
  }

  public static void injectXmppSender(BlockedUsersPresenter instance, XmppSender xmppSender) {
    instance.xmppSender = xmppSender;
  }
}
