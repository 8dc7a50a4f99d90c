/*
 * Completes an AssistantMessaageInfoPresenter after construction by writing four fields: database,
 * auth manager, XMPP sender and REST API. The providers are held for the injector's lifetime, and
 * each is asked once per injectMembers call. Injecting two presenters therefore calls get twice on
 * every provider.
 */
package com.tallenia.bowerchat.ui.assistant;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.database.BowerDatabase;
import com.tallenia.bowerchat.network.RestApi;
import com.tallenia.bowerchat.network.xmpp.XmppSender;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AssistantMessaageInfoPresenter_MembersInjector implements MembersInjector<AssistantMessaageInfoPresenter> {
  private final Provider<BowerDatabase> databaseProvider;

  private final Provider<AuthManager> authManagerProvider;

  private final Provider<XmppSender> xmppSenderProvider;

  private final Provider<RestApi> restApiProvider;

  public AssistantMessaageInfoPresenter_MembersInjector(Provider<BowerDatabase> databaseProvider,
      Provider<AuthManager> authManagerProvider, Provider<XmppSender> xmppSenderProvider,
      Provider<RestApi> restApiProvider) {
    this.databaseProvider = databaseProvider;
    this.authManagerProvider = authManagerProvider;
    this.xmppSenderProvider = xmppSenderProvider;
    this.restApiProvider = restApiProvider;
  }

  /**
   * Equivalent to the constructor. No provider is called here, so nothing is resolved until
   * injectMembers runs.
   */
  public static MembersInjector<AssistantMessaageInfoPresenter> create(
      Provider<BowerDatabase> databaseProvider, Provider<AuthManager> authManagerProvider,
      Provider<XmppSender> xmppSenderProvider, Provider<RestApi> restApiProvider) {
    return new AssistantMessaageInfoPresenter_MembersInjector(databaseProvider, authManagerProvider, xmppSenderProvider, restApiProvider);
  }

  /**
   * Runs the four setters in a fixed order. A failing get leaves the earlier fields set and the
   * later ones untouched. A null instance throws at the first assignment, after the database
   * provider has already been called.
   */
  @Override
  public void injectMembers(AssistantMessaageInfoPresenter instance) {
    injectDatabase(instance, databaseProvider.get());
    injectAuthManager(instance, authManagerProvider.get());
    injectXmppSender(instance, xmppSenderProvider.get());
    injectRestApi(instance, restApiProvider.get());
  }

  public static void injectDatabase(AssistantMessaageInfoPresenter instance,
      BowerDatabase database) {
    instance.database = database;
  }

  public static void injectAuthManager(AssistantMessaageInfoPresenter instance,
      AuthManager authManager) {
    instance.authManager = authManager;
  }

  public static void injectXmppSender(AssistantMessaageInfoPresenter instance,
      XmppSender xmppSender) {
    instance.xmppSender = xmppSender;
  }

  /**
   * Like the other setters, this writes the field directly and accepts null.
   */
  public static void injectRestApi(AssistantMessaageInfoPresenter instance, RestApi restApi) {
    instance.restApi = restApi;
  }
}
