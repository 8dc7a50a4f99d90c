/*
 * Hands a SettingsDataAndStoragePresenter its auth manager, REST API and XMPP client. The
 * providers are captured once, at construction, and are not read until injectMembers.
 * injectMembers then calls get on each in turn and routes every result through a static setter.
 * Those setters assign the presenter's fields with no checks, so the presenter receives exactly
 * what each provider returns.
 */
package com.tallenia.bowerchat.ui.settings;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.network.RestApi;
import com.tallenia.bowerchat.network.xmpp.XmppClient;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SettingsDataAndStoragePresenter_MembersInjector implements MembersInjector<SettingsDataAndStoragePresenter> {
  private final Provider<AuthManager> authManagerProvider;

  private final Provider<RestApi> apiProvider;

  private final Provider<XmppClient> xmppClientProvider;

  public SettingsDataAndStoragePresenter_MembersInjector(
      Provider<AuthManager> authManagerProvider,
      Provider<RestApi> apiProvider,
      Provider<XmppClient> xmppClientProvider) {
    this.authManagerProvider = authManagerProvider;
    this.apiProvider = apiProvider;
    this.xmppClientProvider = xmppClientProvider;
  }

  public static MembersInjector<SettingsDataAndStoragePresenter> create(
      Provider<AuthManager> authManagerProvider,
      Provider<RestApi> apiProvider,
      Provider<XmppClient> xmppClientProvider) {
    return new SettingsDataAndStoragePresenter_MembersInjector(
        authManagerProvider, apiProvider, xmppClientProvider);
  }

  @Override
  public void injectMembers(SettingsDataAndStoragePresenter instance) {
    // Order is auth manager, API, XMPP client; if the API provider throws, the auth manager is set
    // but the XMPP client field is not.
    injectAuthManager(instance, authManagerProvider.get());
    injectApi(instance, apiProvider.get());
    injectXmppClient(instance, xmppClientProvider.get());
  }

  public static void injectAuthManager(SettingsDataAndStoragePresenter instance,
      AuthManager authManager) {
    instance.authManager = authManager;
  }

  public static void injectApi(SettingsDataAndStoragePresenter instance, RestApi api) {
    instance.api = api;
  }

  /**
   * Static and independent of the stored providers, so it can set the XMPP client alone on any
   * instance of the presenter.
   */
  public static void injectXmppClient(SettingsDataAndStoragePresenter instance,
      XmppClient xmppClient) {
    instance.xmppClient = xmppClient;
  }
}
