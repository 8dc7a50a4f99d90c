/*
 * Supplies the EventBus from NetworkModule.provideEventBus$app_release, which takes no inputs, so
 * the factory holds no state and create() hands one shared INSTANCE to every caller.
 */
package com.tallenia.bowerchat.injection.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import org.greenrobot.eventbus.EventBus;

/**
 * Event Bus Provider
 */
public final class NetworkModule_ProvideEventBus$app_releaseFactory implements Factory<EventBus> {
  /**
   * A single object with no fields, which create() returns instead of making a new factory.
   */
  private static final NetworkModule_ProvideEventBus$app_releaseFactory INSTANCE = new NetworkModule_ProvideEventBus$app_releaseFactory();

  @Override
  public EventBus get() {
    return provideInstance();
  }

  public static EventBus provideInstance() {
    return proxyProvideEventBus$app_release();
  }

  public static NetworkModule_ProvideEventBus$app_releaseFactory create() {
    return INSTANCE;
  }

  /**
   * Proxies {@link com.tallenia.bowerchat.injection.module.NetworkModule#provideEventBus$app_release()}.
   */
  public static EventBus proxyProvideEventBus$app_release() {
    return Preconditions.checkNotNull(
        NetworkModule.provideEventBus$app_release(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
