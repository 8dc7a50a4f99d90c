/*
 * Equips a SettingsPresenter with an XMPP receiver, an auth manager and a REST API. Unlike the
 * settings screens that take an XMPP client, this injector carries a receiver, and it sets that
 * field first. injectMembers reads each stored provider once per call and passes the value to a
 * static setter that assigns the presenter's field.
 */
package com.tallenia.bowerchat.ui.settings;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.network.RestApi;
import com.tallenia.bowerchat.network.xmpp.XmppReceiver;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SettingsPresenter_MembersInjector implements MembersInjector<SettingsPresenter> {
  private final Provider<XmppReceiver> xmppReceiverProvider;

  private final Provider<AuthManager> authManagerProvider;

  private final Provider<RestApi> apiProvider;

  public SettingsPresenter_MembersInjector(
      Provider<XmppReceiver> xmppReceiverProvider,
      Provider<AuthManager> authManagerProvider,
      Provider<RestApi> apiProvider) {
    this.xmppReceiverProvider = xmppReceiverProvider;
    this.authManagerProvider = authManagerProvider;
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<SettingsPresenter> create(
      Provider<XmppReceiver> xmppReceiverProvider,
      Provider<AuthManager> authManagerProvider,
      Provider<RestApi> apiProvider) {
    return new SettingsPresenter_MembersInjector(
        xmppReceiverProvider, authManagerProvider, apiProvider);
  }

  @Override
  public void injectMembers(SettingsPresenter instance) {
    // Receiver, then auth manager, then API; a failure in a later provider leaves the receiver
    // already written.
    injectXmppReceiver(instance, xmppReceiverProvider.get());
    injectAuthManager(instance, authManagerProvider.get());
    injectApi(instance, apiProvider.get());
  }

  public static void injectXmppReceiver(SettingsPresenter instance, XmppReceiver xmppReceiver) {
    instance.xmppReceiver = xmppReceiver;
  }

  public static void injectAuthManager(SettingsPresenter instance, AuthManager authManager) {
    instance.authManager = authManager;
  }

  /**
   * Static and free of provider access, so the API field can be set on its own; the field must
   * stay non-private for this to compile.
   */
  public static void injectApi(SettingsPresenter instance, RestApi api) {
    instance.api = api;
  }
}
