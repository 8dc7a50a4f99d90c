/*
 * Dagger members injector that fills five fields of an already built ConversationDetailPresenter:
 * database, xmppSender, xmppClient, authManager and api. It holds one Provider per field, set by
 * the constructor or the static create factory, and calls them only inside injectMembers, one
 * after another in that order. Each value is written by a static setter that assigns the field
 * directly, so the presenter keeps those fields non-private.
 */
package com.tallenia.bowerchat.ui.conversation_detail;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.database.BowerDatabase;
import com.tallenia.bowerchat.network.RestApi;
import com.tallenia.bowerchat.network.xmpp.XmppClient;
import com.tallenia.bowerchat.network.xmpp.XmppSender;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ConversationDetailPresenter_MembersInjector implements MembersInjector<ConversationDetailPresenter> {
  private final Provider<BowerDatabase> databaseProvider;

  private final Provider<XmppSender> xmppSenderProvider;

  private final Provider<XmppClient> xmppClientProvider;

  private final Provider<AuthManager> authManagerProvider;

  private final Provider<RestApi> apiProvider;

  public ConversationDetailPresenter_MembersInjector(Provider<BowerDatabase> databaseProvider,
      Provider<XmppSender> xmppSenderProvider, Provider<XmppClient> xmppClientProvider,
      Provider<AuthManager> authManagerProvider, Provider<RestApi> apiProvider) {
    this.databaseProvider = databaseProvider;
    this.xmppSenderProvider = xmppSenderProvider;
    this.xmppClientProvider = xmppClientProvider;
    this.authManagerProvider = authManagerProvider;
    this.apiProvider = apiProvider;
  }

  /**
   * Returns the injector typed as the MembersInjector interface, with providers taken in the order
   * database, xmppSender, xmppClient, authManager, api.
   */
  public static MembersInjector<ConversationDetailPresenter> create(
      Provider<BowerDatabase> databaseProvider, Provider<XmppSender> xmppSenderProvider,
      Provider<XmppClient> xmppClientProvider, Provider<AuthManager> authManagerProvider,
      Provider<RestApi> apiProvider) {
    return new ConversationDetailPresenter_MembersInjector(databaseProvider, xmppSenderProvider, xmppClientProvider, authManagerProvider, apiProvider);
  }

  @Override
  public void injectMembers(ConversationDetailPresenter instance) {
    // Runs each get and assignment in sequence, so an exception from a later provider leaves the
    // earlier fields of the presenter already set.
    injectDatabase(instance, databaseProvider.get());
    injectXmppSender(instance, xmppSenderProvider.get());
    injectXmppClient(instance, xmppClientProvider.get());
    injectAuthManager(instance, authManagerProvider.get());
    injectApi(instance, apiProvider.get());
  }

  public static void injectDatabase(ConversationDetailPresenter instance, BowerDatabase database) {
    instance.database = database;
  }

  public static void injectXmppSender(ConversationDetailPresenter instance, XmppSender xmppSender) {
    instance.xmppSender = xmppSender;
  }

  /**
   * This presenter receives both an xmppClient and an xmppSender, as separate fields from separate
   * providers.
   */
  public static void injectXmppClient(ConversationDetailPresenter instance, XmppClient xmppClient) {
    instance.xmppClient = xmppClient;
  }

  public static void injectAuthManager(ConversationDetailPresenter instance,
      AuthManager authManager) {
    instance.authManager = authManager;
  }

  public static void injectApi(ConversationDetailPresenter instance, RestApi api) {
    instance.api = api;
  }
}
