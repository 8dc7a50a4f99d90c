/*
 * Supplies an UpdateContactsIntentService with a RestApi, an AuthManager and a database. The
 * providers are only stored at construction. Each injectMembers call asks each one once, in that
 * order, and assigns the results directly into the service, whose fields must therefore be
 * reachable from this package and not final.
 */
package com.tallenia.bowerchat.service;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.database.BowerDatabase;
import com.tallenia.bowerchat.network.RestApi;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class UpdateContactsIntentService_MembersInjector
        implements MembersInjector<UpdateContactsIntentService> {
  private final Provider<RestApi> restApiProvider;

  private final Provider<AuthManager> authManagerProvider;

  private final Provider<BowerDatabase> databaseProvider;

  public UpdateContactsIntentService_MembersInjector(
      Provider<RestApi> restApiProvider,
      Provider<AuthManager> authManagerProvider,
      Provider<BowerDatabase> databaseProvider) {
    this.restApiProvider = restApiProvider;
    this.authManagerProvider = authManagerProvider;
    this.databaseProvider = databaseProvider;
  }

  /**
   * Static factory that only calls the constructor.
   */
  public static MembersInjector<UpdateContactsIntentService> create(
      Provider<RestApi> restApiProvider,
      Provider<AuthManager> authManagerProvider,
      Provider<BowerDatabase> databaseProvider) {
    return new UpdateContactsIntentService_MembersInjector(
        restApiProvider, authManagerProvider, databaseProvider);
  }

  @Override
  public void injectMembers(UpdateContactsIntentService instance) {
    injectRestApi(instance, restApiProvider.get());
    injectAuthManager(instance, authManagerProvider.get());
    injectDatabase(instance, databaseProvider.get());
  }

  /**
   * The static setters each assign one field and need no injector instance.
   */
  public static void injectRestApi(
      UpdateContactsIntentService instance, RestApi restApi) {
    instance.restApi = restApi;
  }

  public static void injectAuthManager(
      UpdateContactsIntentService instance, AuthManager authManager) {
    instance.authManager = authManager;
  }

  public static void injectDatabase(
      UpdateContactsIntentService instance, BowerDatabase database) {
    instance.database = database;
  }
}
