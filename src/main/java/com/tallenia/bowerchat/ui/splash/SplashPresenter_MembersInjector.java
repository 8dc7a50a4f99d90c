/*
 * Sets restApi and authManager on a SplashPresenter that already exists, following Dagger's
 * MembersInjector contract. The two providers are asked only inside injectMembers, and each value
 * goes through a static setter that assigns the field directly. A repeated injection replaces both
 * fields.
 */
package com.tallenia.bowerchat.ui.splash;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.network.RestApi;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets restApi and authManager on a SplashPresenter.
 */
public final class SplashPresenter_MembersInjector implements MembersInjector<SplashPresenter> {
  private final Provider<RestApi> restApiProvider;

  private final Provider<AuthManager> authManagerProvider;

  public SplashPresenter_MembersInjector(Provider<RestApi> restApiProvider, Provider<AuthManager> authManagerProvider) {
    this.restApiProvider = restApiProvider;
    this.authManagerProvider = authManagerProvider;
  }

  public static MembersInjector<SplashPresenter> create(Provider<RestApi> restApiProvider, Provider<AuthManager> authManagerProvider) {
    return new SplashPresenter_MembersInjector(restApiProvider, authManagerProvider);
  }

  /**
   * restApi is set before authManager, so if the authManager provider throws, only restApi has
   * been replaced.
   */
  @Override
  public void injectMembers(SplashPresenter instance) {
    injectRestApi(instance, restApiProvider.get());
    injectAuthManager(instance, authManagerProvider.get());
  }

  public static void injectRestApi(SplashPresenter instance, RestApi restApi) {
    instance.restApi = restApi;
  }

  public static void injectAuthManager(SplashPresenter instance, AuthManager authManager) {
    instance.authManager = authManager;
  }
}
