/*
 * Sets BaseApplication's injected fields. It holds one Provider per field from construction. When
 * injectMembers runs, it asks each provider for a value in a fixed order and writes that value
 * through the matching static inject method. The static methods each assign one field and can be
 * called on their own. create builds the same object as the constructor.
 */
package com.tallenia.bowerchat;

import androidx.work.WorkerFactory;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.database.BowerDatabase;
import com.tallenia.bowerchat.network.RestApi;
import com.tallenia.bowerchat.network.xmpp.XmppSender;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets the application's xmppSender, database, api, authManager and workerFactory fields.
 */
public final class BaseApplication_MembersInjector implements MembersInjector<BaseApplication> {
  /**
   * Providers are kept rather than values, so nothing is obtained until injectMembers runs;
   * whether get() returns a shared or a new object depends on the provider.
   */
  private final Provider<XmppSender> xmppSenderProvider;

  private final Provider<BowerDatabase> databaseProvider;

  private final Provider<RestApi> apiProvider;

  private final Provider<AuthManager> authManagerProvider;

  private final Provider<WorkerFactory> workerFactoryProvider;

  public BaseApplication_MembersInjector(Provider<XmppSender> xmppSenderProvider,
      Provider<BowerDatabase> databaseProvider, Provider<RestApi> apiProvider,
      Provider<AuthManager> authManagerProvider, Provider<WorkerFactory> workerFactoryProvider) {
    this.xmppSenderProvider = xmppSenderProvider;
    this.databaseProvider = databaseProvider;
    this.apiProvider = apiProvider;
    this.authManagerProvider = authManagerProvider;
    this.workerFactoryProvider = workerFactoryProvider;
  }

  public static MembersInjector<BaseApplication> create(Provider<XmppSender> xmppSenderProvider,
      Provider<BowerDatabase> databaseProvider, Provider<RestApi> apiProvider,
      Provider<AuthManager> authManagerProvider, Provider<WorkerFactory> workerFactoryProvider) {
    return new BaseApplication_MembersInjector(xmppSenderProvider, databaseProvider, apiProvider, authManagerProvider, workerFactoryProvider);
  }

  @Override
  public void injectMembers(BaseApplication instance) {
    // Fields are set one after another; if a provider throws, the fields after it stay
    // uninitialised.
    injectXmppSender(instance, xmppSenderProvider.get());
    injectDatabase(instance, databaseProvider.get());
    injectApi(instance, apiProvider.get());
    injectAuthManager(instance, authManagerProvider.get());
    injectWorkerFactory(instance, workerFactoryProvider.get());
  }

  public static void injectXmppSender(BaseApplication instance, XmppSender xmppSender) {
    // A direct field write works because Kotlin exposes a lateinit property's backing field with
    // the property's visibility, here public.
    instance.xmppSender = xmppSender;
  }

  public static void injectDatabase(BaseApplication instance, BowerDatabase database) {
    instance.database = database;
  }

  public static void injectApi(BaseApplication instance, RestApi api) {
    instance.api = api;
  }

  public static void injectAuthManager(BaseApplication instance, AuthManager authManager) {
    instance.authManager = authManager;
  }

  public static void injectWorkerFactory(BaseApplication instance, WorkerFactory workerFactory) {
    instance.workerFactory = workerFactory;
  }
}
