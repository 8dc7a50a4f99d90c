/*
 * Supplies a FirstRegisterProfilePresenter with its REST client, auth manager, XMPP client and
 * XMPP sender by writing the presenter's fields straight from four providers. The constructor and
 * create only capture the providers and resolve nothing. Values are fetched only inside
 * injectMembers, so a presenter gets whatever each provider returns at that moment. The four
 * static setters are what injectMembers calls, one per field, and each can also be called on its
 * own to set a single dependency without touching the others.
 */
package com.tallenia.bowerchat.ui.first_register_profile;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.network.RestApi;
import com.tallenia.bowerchat.network.xmpp.XmppClient;
import com.tallenia.bowerchat.network.xmpp.XmppSender;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
  "unchecked",
  "rawtypes"
})
public final class FirstRegisterProfilePresenter_MembersInjector implements MembersInjector<FirstRegisterProfilePresenter> {
  private final Provider<RestApi> restApiProvider;

  private final Provider<AuthManager> authManagerProvider;

  private final Provider<XmppClient> xmppClientProvider;

  private final Provider<XmppSender> xmppSenderProvider;

  // The arguments keep a fixed order of REST API, auth manager, XMPP client, XMPP sender. The
  // providers are stored as given and are not called here, so a provider that would fail does so
  // only later, inside injectMembers.
  public FirstRegisterProfilePresenter_MembersInjector(Provider<RestApi> restApiProvider,
      Provider<AuthManager> authManagerProvider, Provider<XmppClient> xmppClientProvider,
      Provider<XmppSender> xmppSenderProvider) {
    this.restApiProvider = restApiProvider;
    this.authManagerProvider = authManagerProvider;
    this.xmppClientProvider = xmppClientProvider;
    this.xmppSenderProvider = xmppSenderProvider;
  }

  public static MembersInjector<FirstRegisterProfilePresenter> create(
      Provider<RestApi> restApiProvider, Provider<AuthManager> authManagerProvider,
      Provider<XmppClient> xmppClientProvider, Provider<XmppSender> xmppSenderProvider) {
    return new FirstRegisterProfilePresenter_MembersInjector(restApiProvider, authManagerProvider, xmppClientProvider, xmppSenderProvider);
  }

  @Override
  public void injectMembers(FirstRegisterProfilePresenter instance) {
    // Each dependency is fetched and assigned in the order the fields are declared. If a
    // provider's get() throws, the fields before it stay set and the ones after it stay unset.
    injectRestApi(instance, restApiProvider.get());
    injectAuthManager(instance, authManagerProvider.get());
    injectXmppClient(instance, xmppClientProvider.get());
    injectXmppSender(instance, xmppSenderProvider.get());
  }

  // The setter is a plain field write with no null check, so a null restApi is stored as is, and
  // calling it again replaces the earlier value.
  public static void injectRestApi(FirstRegisterProfilePresenter instance, RestApi restApi) {
    instance.restApi = restApi;
  }

  public static void injectAuthManager(FirstRegisterProfilePresenter instance,
      AuthManager authManager) {
    instance.authManager = authManager;
  }

  public static void injectXmppClient(FirstRegisterProfilePresenter instance,
      XmppClient xmppClient) {
    instance.xmppClient = xmppClient;
  }

  public static void injectXmppSender(FirstRegisterProfilePresenter instance,
      XmppSender xmppSender) {
    instance.xmppSender = xmppSender;
  }
}
