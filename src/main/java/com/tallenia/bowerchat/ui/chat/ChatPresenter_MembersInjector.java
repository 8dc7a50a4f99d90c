/*
 * Sets the five dependencies of an already constructed ChatPresenter under Dagger's
 * MembersInjector contract. The providers are captured once, and each injectMembers call fetches a
 * value from every provider at that moment and routes it through a public static setter that
 * assigns the presenter's field directly. The static setters can also be called one at a time, for
 * example to put a single dependency in place by hand. Injecting the same presenter twice replaces
 * all five fields.
 */
package com.tallenia.bowerchat.ui.chat;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.database.BowerDatabase;
import com.tallenia.bowerchat.network.RestApi;
import com.tallenia.bowerchat.network.xmpp.XmppClient;
import com.tallenia.bowerchat.network.xmpp.XmppSender;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets database, authManager, restApi, xmppSender and xmppClient on a ChatPresenter.
 */
public final class ChatPresenter_MembersInjector implements MembersInjector<ChatPresenter> {
  /**
   * Each provider is asked once per injectMembers call and never during construction.
   */
  private final Provider<BowerDatabase> databaseProvider;

  private final Provider<AuthManager> authManagerProvider;

  private final Provider<RestApi> restApiProvider;

  private final Provider<XmppSender> xmppSenderProvider;

  private final Provider<XmppClient> xmppClientProvider;

  public ChatPresenter_MembersInjector(Provider<BowerDatabase> databaseProvider, Provider<AuthManager> authManagerProvider, Provider<RestApi> restApiProvider, Provider<XmppSender> xmppSenderProvider, Provider<XmppClient> xmppClientProvider) {
    this.databaseProvider = databaseProvider;
    this.authManagerProvider = authManagerProvider;
    this.restApiProvider = restApiProvider;
    this.xmppSenderProvider = xmppSenderProvider;
    this.xmppClientProvider = xmppClientProvider;
  }

  public static MembersInjector<ChatPresenter> create(Provider<BowerDatabase> databaseProvider, Provider<AuthManager> authManagerProvider, Provider<RestApi> restApiProvider, Provider<XmppSender> xmppSenderProvider, Provider<XmppClient> xmppClientProvider) {
    return new ChatPresenter_MembersInjector(databaseProvider, authManagerProvider, restApiProvider, xmppSenderProvider, xmppClientProvider);
  }

  /**
   * The assignment order is database, authManager, restApi, xmppSender, xmppClient. An exception
   * from one provider leaves the later fields untouched.
   */
  @Override
  public void injectMembers(ChatPresenter instance) {
    injectDatabase(instance, databaseProvider.get());
    injectAuthManager(instance, authManagerProvider.get());
    injectRestApi(instance, restApiProvider.get());
    injectXmppSender(instance, xmppSenderProvider.get());
    injectXmppClient(instance, xmppClientProvider.get());
  }

  /**
   * The value is written to the field directly with no null check, so whatever the caller passes
   * ends up on the presenter.
   */
  public static void injectDatabase(ChatPresenter instance, BowerDatabase database) {
    instance.database = database;
  }

  public static void injectAuthManager(ChatPresenter instance, AuthManager authManager) {
    instance.authManager = authManager;
  }

  public static void injectRestApi(ChatPresenter instance, RestApi restApi) {
    instance.restApi = restApi;
  }

  public static void injectXmppSender(ChatPresenter instance, XmppSender xmppSender) {
    instance.xmppSender = xmppSender;
  }

  public static void injectXmppClient(ChatPresenter instance, XmppClient xmppClient) {
    instance.xmppClient = xmppClient;
  }
}
