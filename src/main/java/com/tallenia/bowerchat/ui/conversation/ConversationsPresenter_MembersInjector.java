/*
 * Dagger members injector that fills five fields of an existing ConversationsPresenter: restApi,
 * authManager, database, xmppSender and xmppReceiver. Providers are stored at construction,
 * through either the constructor or the static create factory, and are only asked for values when
 * injectMembers runs. Values are fetched and assigned one at a time in the order listed. Each goes
 * through its own static setter that writes the field directly, so those fields must be
 * non-private.
 */
package com.tallenia.bowerchat.ui.conversation;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.database.BowerDatabase;
import com.tallenia.bowerchat.network.RestApi;
import com.tallenia.bowerchat.network.xmpp.XmppReceiver;
import com.tallenia.bowerchat.network.xmpp.XmppSender;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ConversationsPresenter_MembersInjector implements MembersInjector<ConversationsPresenter> {
  private final Provider<RestApi> restApiProvider;

  private final Provider<AuthManager> authManagerProvider;

  private final Provider<BowerDatabase> databaseProvider;

  private final Provider<XmppSender> xmppSenderProvider;

  private final Provider<XmppReceiver> xmppReceiverProvider;

  /**
   * Keeps the providers without calling them, so creating the injector does not build any
   * dependency.
   */
  public ConversationsPresenter_MembersInjector(Provider<RestApi> restApiProvider,
      Provider<AuthManager> authManagerProvider, Provider<BowerDatabase> databaseProvider,
      Provider<XmppSender> xmppSenderProvider, Provider<XmppReceiver> xmppReceiverProvider) {
    this.restApiProvider = restApiProvider;
    this.authManagerProvider = authManagerProvider;
    this.databaseProvider = databaseProvider;
    this.xmppSenderProvider = xmppSenderProvider;
    this.xmppReceiverProvider = xmppReceiverProvider;
  }

  public static MembersInjector<ConversationsPresenter> create(Provider<RestApi> restApiProvider,
      Provider<AuthManager> authManagerProvider, Provider<BowerDatabase> databaseProvider,
      Provider<XmppSender> xmppSenderProvider, Provider<XmppReceiver> xmppReceiverProvider) {
    return new ConversationsPresenter_MembersInjector(restApiProvider, authManagerProvider, databaseProvider, xmppSenderProvider, xmppReceiverProvider);
  }

  @Override
  public void injectMembers(ConversationsPresenter instance) {
    // The sending and receiving XMPP objects are injected as two separate fields, after the REST,
    // auth and database ones. If one get throws, fields set earlier in this method stay set and
    // later ones stay unset.
    injectRestApi(instance, restApiProvider.get());
    injectAuthManager(instance, authManagerProvider.get());
    injectDatabase(instance, databaseProvider.get());
    injectXmppSender(instance, xmppSenderProvider.get());
    injectXmppReceiver(instance, xmppReceiverProvider.get());
  }

  public static void injectRestApi(ConversationsPresenter instance, RestApi restApi) {
    instance.restApi = restApi;
  }

  public static void injectAuthManager(ConversationsPresenter instance, AuthManager authManager) {
    instance.authManager = authManager;
  }

  public static void injectDatabase(ConversationsPresenter instance, BowerDatabase database) {
    instance.database = database;
  }

  public static void injectXmppSender(ConversationsPresenter instance, XmppSender xmppSender) {
    instance.xmppSender = xmppSender;
  }

  public static void injectXmppReceiver(ConversationsPresenter instance, XmppReceiver xmppReceiver) {
    instance.xmppReceiver = xmppReceiver;
  }
}
