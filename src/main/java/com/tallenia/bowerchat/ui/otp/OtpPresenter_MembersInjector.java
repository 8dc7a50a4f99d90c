/*
 * Sets the auth manager, REST API and event bus fields of an OtpPresenter that already exists,
 * from providers handed in when this injector is built. The constructor and create only keep the
 * providers; nothing is fetched until injectMembers runs. Each injectMembers call asks every
 * provider once and passes the value to the matching static setter, which writes the presenter's
 * field directly.
 */
package com.tallenia.bowerchat.ui.otp;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.network.RestApi;

import dagger.MembersInjector;

import javax.inject.Provider;

import org.greenrobot.eventbus.EventBus;

public final class OtpPresenter_MembersInjector implements MembersInjector<OtpPresenter> {
  private final Provider<AuthManager> authManagerProvider;

  private final Provider<RestApi> restApiProvider;

  private final Provider<EventBus> eventBusProvider;

  public OtpPresenter_MembersInjector(
      Provider<AuthManager> authManagerProvider,
      Provider<RestApi> restApiProvider,
      Provider<EventBus> eventBusProvider) {
    this.authManagerProvider = authManagerProvider;
    this.restApiProvider = restApiProvider;
    this.eventBusProvider = eventBusProvider;
  }

  public static MembersInjector<OtpPresenter> create(
      Provider<AuthManager> authManagerProvider,
      Provider<RestApi> restApiProvider,
      Provider<EventBus> eventBusProvider) {
    return new OtpPresenter_MembersInjector(
        authManagerProvider, restApiProvider, eventBusProvider);
  }

  @Override
  public void injectMembers(OtpPresenter instance) {
    // Fetching and assigning alternate, so if a later provider throws, the auth manager is already
    // set and the remaining fields keep their old values.
    injectAuthManager(instance, authManagerProvider.get());
    injectRestApi(instance, restApiProvider.get());
    injectEventBus(instance, eventBusProvider.get());
  }

  /**
   * The setter reaches the field from this package, so the presenter's field must stay non-private
   * for this assignment to compile.
   */
  public static void injectAuthManager(OtpPresenter instance, AuthManager authManager) {
    instance.authManager = authManager;
  }

  public static void injectRestApi(OtpPresenter instance, RestApi restApi) {
    instance.restApi = restApi;
  }

  public static void injectEventBus(OtpPresenter instance, EventBus eventBus) {
    instance.eventBus = eventBus;
  }
}
