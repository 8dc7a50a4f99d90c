/*
 * Dagger members injector that fills four fields of an already constructed ContactListPresenter:
 * database, authManager, api and xmppClient. The providers are kept from construction and are only
 * asked for values when injectMembers runs, in that fixed order. Each value goes through its own
 * static setter. The setters assign the presenter's fields directly, so those fields must stay
 * visible to this package.
 */
package com.tallenia.bowerchat.ui.contact_list;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.database.BowerDatabase;
import com.tallenia.bowerchat.network.RestApi;
import com.tallenia.bowerchat.network.xmpp.XmppClient;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ContactListPresenter_MembersInjector implements MembersInjector<ContactListPresenter> {
  private final Provider<BowerDatabase> databaseProvider;

  private final Provider<AuthManager> authManagerProvider;

  private final Provider<RestApi> apiProvider;

  private final Provider<XmppClient> xmppClientProvider;

  public ContactListPresenter_MembersInjector(Provider<BowerDatabase> databaseProvider,
      Provider<AuthManager> authManagerProvider, Provider<RestApi> apiProvider,
      Provider<XmppClient> xmppClientProvider) {
    this.databaseProvider = databaseProvider;
    this.authManagerProvider = authManagerProvider;
    this.apiProvider = apiProvider;
    this.xmppClientProvider = xmppClientProvider;
  }

  public static MembersInjector<ContactListPresenter> create(
      Provider<BowerDatabase> databaseProvider, Provider<AuthManager> authManagerProvider,
      Provider<RestApi> apiProvider, Provider<XmppClient> xmppClientProvider) {
    return new ContactListPresenter_MembersInjector(databaseProvider, authManagerProvider, apiProvider, xmppClientProvider);
  }

  @Override
  public void injectMembers(ContactListPresenter instance) {
    // Each get happens at injection time, so a provider that builds its object lazily is not
    // touched until a presenter is injected.
    injectDatabase(instance, databaseProvider.get());
    injectAuthManager(instance, authManagerProvider.get());
    injectApi(instance, apiProvider.get());
    injectXmppClient(instance, xmppClientProvider.get());
  }

  public static void injectDatabase(ContactListPresenter instance, BowerDatabase database) {
    instance.database = database;
  }

  public static void injectAuthManager(ContactListPresenter instance, AuthManager authManager) {
    instance.authManager = authManager;
  }

  /**
   * Assigns without any check; whatever the provider returned lands in the field as is.
   */
  public static void injectApi(ContactListPresenter instance, RestApi api) {
    instance.api = api;
  }

  public static void injectXmppClient(ContactListPresenter instance, XmppClient xmppClient) {
    instance.xmppClient = xmppClient;
  }
}
