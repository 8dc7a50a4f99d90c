/*
 * Fills the auth manager, REST API and XMPP client fields of a SettingsNotificationsPresenter
 * after it is built. create is a static shortcut to the constructor, and both just keep the three
 * providers. injectMembers pulls one value from each provider per call and assigns it through the
 * matching static setter. Because nothing is cached, repeated calls replace the fields with fresh
 * results from the providers.
 */
package com.tallenia.bowerchat.ui.settings;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.network.RestApi;
import com.tallenia.bowerchat.network.xmpp.XmppClient;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SettingsNotificationsPresenter_MembersInjector implements MembersInjector<SettingsNotificationsPresenter> {
  private final Provider<AuthManager> authManagerProvider;

  private final Provider<RestApi> apiProvider;

  private final Provider<XmppClient> xmppClientProvider;

  public SettingsNotificationsPresenter_MembersInjector(
      Provider<AuthManager> authManagerProvider,
      Provider<RestApi> apiProvider,
      Provider<XmppClient> xmppClientProvider) {
    this.authManagerProvider = authManagerProvider;
    this.apiProvider = apiProvider;
    this.xmppClientProvider = xmppClientProvider;
  }

  public static MembersInjector<SettingsNotificationsPresenter> create(
      Provider<AuthManager> authManagerProvider,
      Provider<RestApi> apiProvider,
      Provider<XmppClient> xmppClientProvider) {
    return new SettingsNotificationsPresenter_MembersInjector(
        authManagerProvider, apiProvider, xmppClientProvider);
  }

  @Override
  public void injectMembers(SettingsNotificationsPresenter instance) {
    // Values are fetched one at a time right before assignment, so a throwing provider leaves the
    // fields before it set and those after it unchanged.
    injectAuthManager(instance, authManagerProvider.get());
    injectApi(instance, apiProvider.get());
    injectXmppClient(instance, xmppClientProvider.get());
  }

  public static void injectAuthManager(SettingsNotificationsPresenter instance,
      AuthManager authManager) {
    instance.authManager = authManager;
  }

  /**
   * Writes the presenter's api field directly; a null argument is stored without complaint.
   */
  public static void injectApi(SettingsNotificationsPresenter instance, RestApi api) {
    instance.api = api;
  }

  public static void injectXmppClient(SettingsNotificationsPresenter instance,
      XmppClient xmppClient) {
    instance.xmppClient = xmppClient;
  }
}
