/*
 * Supplies the WorkManager WorkerFactory by calling workerFactory on a held NetworkModule, passing
 * the RestApi, EventBus, AuthManager and BowerDatabase from four providers. Unlike the other
 * factories here, the module method is an instance method, so the module object must be given at
 * construction and is kept for every call. A null result raises a NullPointerException, and each
 * get() resolves the providers again and calls the module again.
 */
package com.tallenia.bowerchat.injection.module;

import androidx.work.WorkerFactory;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.database.BowerDatabase;
import com.tallenia.bowerchat.network.RestApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.greenrobot.eventbus.EventBus;

public final class NetworkModule_WorkerFactoryFactory implements Factory<WorkerFactory> {
  /**
   * Stored directly and not behind a Provider, because workerFactory is invoked on this exact
   * object. Any state it holds is shared by every get().
   */
  private final NetworkModule module;

  private final Provider<RestApi> restApiProvider;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<AuthManager> authManagerProvider;

  private final Provider<BowerDatabase> databaseProvider;

  public NetworkModule_WorkerFactoryFactory(NetworkModule module,
      Provider<RestApi> restApiProvider, Provider<EventBus> eventBusProvider,
      Provider<AuthManager> authManagerProvider, Provider<BowerDatabase> databaseProvider) {
    this.module = module;
    this.restApiProvider = restApiProvider;
    this.eventBusProvider = eventBusProvider;
    this.authManagerProvider = authManagerProvider;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public WorkerFactory get() {
    return provideInstance(module, restApiProvider, eventBusProvider, authManagerProvider, databaseProvider);
  }

  public static WorkerFactory provideInstance(NetworkModule module,
      Provider<RestApi> restApiProvider, Provider<EventBus> eventBusProvider,
      Provider<AuthManager> authManagerProvider, Provider<BowerDatabase> databaseProvider) {
    return proxyWorkerFactory(module, restApiProvider.get(), eventBusProvider.get(), authManagerProvider.get(), databaseProvider.get());
  }

  public static NetworkModule_WorkerFactoryFactory create(NetworkModule module,
      Provider<RestApi> restApiProvider, Provider<EventBus> eventBusProvider,
      Provider<AuthManager> authManagerProvider, Provider<BowerDatabase> databaseProvider) {
    return new NetworkModule_WorkerFactoryFactory(module, restApiProvider, eventBusProvider, authManagerProvider, databaseProvider);
  }

  /**
   * The module is passed in as instance because workerFactory is not static. Callers that already
   * have the module and resolved values can use this and skip the providers.
   */
  public static WorkerFactory proxyWorkerFactory(NetworkModule instance, RestApi restApi,
      EventBus eventBus, AuthManager authManager, BowerDatabase db) {
    return Preconditions.checkNotNull(
        instance.workerFactory(restApi, eventBus, authManager, db), "Cannot return null from a non-@Nullable @Provides method");
  }
}
