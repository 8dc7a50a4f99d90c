/*
 * Populates a NewGroupPresenter with a database, REST API, auth manager and XMPP client. The
 * injector stores four providers when it is built. Each injectMembers call pulls a value from
 * every provider and writes it into the presenter through per-field static setters. Those setters
 * assign fields directly, which requires the presenter's fields to be visible within this package.
 */
package com.tallenia.bowerchat.ui.new_group;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.database.BowerDatabase;
import com.tallenia.bowerchat.network.RestApi;
import com.tallenia.bowerchat.network.xmpp.XmppClient;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class NewGroupPresenter_MembersInjector implements MembersInjector<NewGroupPresenter> {
  private final Provider<BowerDatabase> databaseProvider;

  private final Provider<RestApi> restApiProvider;

  private final Provider<AuthManager> authManagerProvider;

  private final Provider<XmppClient> xmppClientProvider;

  // The argument order is database, REST API, auth manager, XMPP client. Swapping two same-typed
  // positions cannot compile, since the four provider types all differ.
  public NewGroupPresenter_MembersInjector(Provider<BowerDatabase> databaseProvider,
      Provider<RestApi> restApiProvider, Provider<AuthManager> authManagerProvider,
      Provider<XmppClient> xmppClientProvider) {
    this.databaseProvider = databaseProvider;
    this.restApiProvider = restApiProvider;
    this.authManagerProvider = authManagerProvider;
    this.xmppClientProvider = xmppClientProvider;
  }

  public static MembersInjector<NewGroupPresenter> create(Provider<BowerDatabase> databaseProvider,
      Provider<RestApi> restApiProvider, Provider<AuthManager> authManagerProvider,
      Provider<XmppClient> xmppClientProvider) {
    return new NewGroupPresenter_MembersInjector(databaseProvider, restApiProvider, authManagerProvider, xmppClientProvider);
  }

  // The four fields are set in a fixed order. A provider that throws leaves the earlier fields
  // assigned and the later ones untouched.
  @Override
  public void injectMembers(NewGroupPresenter instance) {
    injectDatabase(instance, databaseProvider.get());
    injectRestApi(instance, restApiProvider.get());
    injectAuthManager(instance, authManagerProvider.get());
    injectXmppClient(instance, xmppClientProvider.get());
  }

  // Direct assignment with no checks: a null database is stored as given.
  public static void injectDatabase(NewGroupPresenter instance, BowerDatabase database) {
    instance.database = database;
  }

  public static void injectRestApi(NewGroupPresenter instance, RestApi restApi) {
    instance.restApi = restApi;
  }

  public static void injectAuthManager(NewGroupPresenter instance, AuthManager authManager) {
    instance.authManager = authManager;
  }

  public static void injectXmppClient(NewGroupPresenter instance, XmppClient xmppClient) {
    instance.xmppClient = xmppClient;
  }
}
