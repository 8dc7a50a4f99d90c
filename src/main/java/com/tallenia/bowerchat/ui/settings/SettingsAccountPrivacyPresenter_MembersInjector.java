/*
 * Injects an auth manager, REST API and XMPP client into a SettingsAccountPrivacyPresenter that
 * has already been constructed. The constructor and create only store the three providers. When
 * injectMembers runs, it reads each provider once, in the order the fields are declared, and hands
 * each value to a static setter that writes the matching presenter field.
 */
package com.tallenia.bowerchat.ui.settings;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.network.RestApi;
import com.tallenia.bowerchat.network.xmpp.XmppClient;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SettingsAccountPrivacyPresenter_MembersInjector implements MembersInjector<SettingsAccountPrivacyPresenter> {
  private final Provider<AuthManager> authManagerProvider;

  private final Provider<RestApi> apiProvider;

  private final Provider<XmppClient> xmppClientProvider;

  public SettingsAccountPrivacyPresenter_MembersInjector(
      Provider<AuthManager> authManagerProvider,
      Provider<RestApi> apiProvider,
      Provider<XmppClient> xmppClientProvider) {
    this.authManagerProvider = authManagerProvider;
    this.apiProvider = apiProvider;
    this.xmppClientProvider = xmppClientProvider;
  }

  public static MembersInjector<SettingsAccountPrivacyPresenter> create(
      Provider<AuthManager> authManagerProvider,
      Provider<RestApi> apiProvider,
      Provider<XmppClient> xmppClientProvider) {
    return new SettingsAccountPrivacyPresenter_MembersInjector(
        authManagerProvider, apiProvider, xmppClientProvider);
  }

  @Override
  public void injectMembers(SettingsAccountPrivacyPresenter instance) {
    // A provider that returns null leaves that field null, since no setter checks its argument; a
    // provider that throws leaves the later fields unassigned.
    injectAuthManager(instance, authManagerProvider.get());
    injectApi(instance, apiProvider.get());
    injectXmppClient(instance, xmppClientProvider.get());
  }

  public static void injectAuthManager(SettingsAccountPrivacyPresenter instance,
      AuthManager authManager) {
    instance.authManager = authManager;
  }

  /**
   * Usable on its own, for instance to give the presenter a different RestApi without touching the
   * other two fields.
   */
  public static void injectApi(SettingsAccountPrivacyPresenter instance, RestApi api) {
    instance.api = api;
  }

  public static void injectXmppClient(SettingsAccountPrivacyPresenter instance,
      XmppClient xmppClient) {
    instance.xmppClient = xmppClient;
  }
}
