/*
 * Sets the REST API and auth manager fields of an AuthPresenter after it is constructed. Each
 * injectMembers call draws one value from each held provider.
 */
package com.tallenia.bowerchat.ui.auth;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.network.RestApi;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AuthPresenter_MembersInjector implements MembersInjector<AuthPresenter> {
  private final Provider<RestApi> restApiProvider;

  private final Provider<AuthManager> authManagerProvider;

  public AuthPresenter_MembersInjector(Provider<RestApi> restApiProvider,
      Provider<AuthManager> authManagerProvider) {
    this.restApiProvider = restApiProvider;
    this.authManagerProvider = authManagerProvider;
  }

  public static MembersInjector<AuthPresenter> create(Provider<RestApi> restApiProvider,
      Provider<AuthManager> authManagerProvider) {
    return new AuthPresenter_MembersInjector(restApiProvider, authManagerProvider);
  }

  /**
   * The REST API is assigned before the auth manager. A null instance throws only after the REST
   * API provider's get has already run.
   */
  @Override
  public void injectMembers(AuthPresenter instance) {
    injectRestApi(instance, restApiProvider.get());
    injectAuthManager(instance, authManagerProvider.get());
  }

  public static void injectRestApi(AuthPresenter instance, RestApi restApi) {
    instance.restApi = restApi;
  }

  /**
   * A static direct write with no null check, callable without the providers.
   */
  public static void injectAuthManager(AuthPresenter instance, AuthManager authManager) {
    instance.authManager = authManager;
  }
}
