/*
 * Populates a SettingsAccountPresenter with an auth manager, a REST API and an XMPP client. The
 * providers stored at construction are read only inside injectMembers, one get per provider per
 * call. Each result goes through a static setter that assigns the presenter's field.
 */
package com.tallenia.bowerchat.ui.settings;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.network.RestApi;
import com.tallenia.bowerchat.network.xmpp.XmppClient;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SettingsAccountPresenter_MembersInjector implements MembersInjector<SettingsAccountPresenter> {
  private final Provider<AuthManager> authManagerProvider;

  /**
   * Feeds the presenter's field named api; the setter injectApi uses the same short name, not
   * restApi.
   */
  private final Provider<RestApi> apiProvider;

  private final Provider<XmppClient> xmppClientProvider;

  public SettingsAccountPresenter_MembersInjector(
      Provider<AuthManager> authManagerProvider,
      Provider<RestApi> apiProvider,
      Provider<XmppClient> xmppClientProvider) {
    this.authManagerProvider = authManagerProvider;
    this.apiProvider = apiProvider;
    this.xmppClientProvider = xmppClientProvider;
  }

  public static MembersInjector<SettingsAccountPresenter> create(
      Provider<AuthManager> authManagerProvider,
      Provider<RestApi> apiProvider,
      Provider<XmppClient> xmppClientProvider) {
    return new SettingsAccountPresenter_MembersInjector(
        authManagerProvider, apiProvider, xmppClientProvider);
  }

  @Override
  public void injectMembers(SettingsAccountPresenter instance) {
    // Assignment runs auth manager, then API, then XMPP client; a provider that throws stops the
    // sequence there, leaving the later fields as they were.
    injectAuthManager(instance, authManagerProvider.get());
    injectApi(instance, apiProvider.get());
    injectXmppClient(instance, xmppClientProvider.get());
  }

  public static void injectAuthManager(SettingsAccountPresenter instance,
      AuthManager authManager) {
    instance.authManager = authManager;
  }

  /**
   * Static, so the REST API can be swapped on a presenter without going through the other
   * providers.
   */
  public static void injectApi(SettingsAccountPresenter instance, RestApi api) {
    instance.api = api;
  }

  public static void injectXmppClient(SettingsAccountPresenter instance,
      XmppClient xmppClient) {
    instance.xmppClient = xmppClient;
  }
}
