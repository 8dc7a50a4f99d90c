/*
 * Builds the application's object graph and injects five of its objects into BaseApplication. A
 * Builder must receive a NetworkModule and a Context before build. initialize then wires one
 * Provider per type, passing each factory the providers it depends on. Apart from the context,
 * each provider is wrapped in SingleCheck or DoubleCheck, so a type is built on its first get and
 * later gets reuse that instance. inject calls get on five of these providers and sets the results
 * on BaseApplication's fields.
 */
package com.tallenia.bowerchat.injection.component;

import android.content.Context;

import androidx.work.WorkerFactory;

import com.tallenia.bowerchat.BaseApplication;
import com.tallenia.bowerchat.BaseApplication_MembersInjector;
import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.database.BowerDatabase;
import com.tallenia.bowerchat.injection.module.LocalStorageModule;
import com.tallenia.bowerchat.injection.module.LocalStorageModule_ProvideAuthManager$app_releaseFactory;
import com.tallenia.bowerchat.injection.module.LocalStorageModule_ProvideBowerDatabase$app_releaseFactory;
import com.tallenia.bowerchat.injection.module.NetworkModule;
import com.tallenia.bowerchat.injection.module.NetworkModule_ProvideEventBus$app_releaseFactory;
import com.tallenia.bowerchat.injection.module.NetworkModule_ProvideRestApi$app_releaseFactory;
import com.tallenia.bowerchat.injection.module.NetworkModule_ProvideRetrofitInterface$app_releaseFactory;
import com.tallenia.bowerchat.injection.module.NetworkModule_ProvideXmppClient$app_releaseFactory;
import com.tallenia.bowerchat.injection.module.NetworkModule_ProvideXmppPacketBuilder$app_releaseFactory;
import com.tallenia.bowerchat.injection.module.NetworkModule_ProvideXmppSender$app_releaseFactory;
import com.tallenia.bowerchat.injection.module.NetworkModule_WorkerFactoryFactory;
import com.tallenia.bowerchat.network.RestApi;
import com.tallenia.bowerchat.network.xmpp.XmppClient;
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder;
import com.tallenia.bowerchat.network.xmpp.XmppSender;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import dagger.internal.SingleCheck;

import javax.inject.Provider;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Retrofit;

@SuppressWarnings("unchecked")
public final class DaggerApplicationInjector implements ApplicationInjector {
  /**
   * Wraps the Context passed to the builder; get returns that same object and builds nothing.
   */
  private Provider<Context> baseContextProvider;

  private Provider<AuthManager> authManagerProvider;

  private Provider<Retrofit> retrofitProvider;

  private Provider<RestApi> restApiProvider;

  private Provider<XmppPacketBuilder> xmppPacketBuilderProvider;

  private Provider<BowerDatabase> bowerDatabaseProvider;

  private Provider<XmppClient> xmppClientProvider;

  private Provider<EventBus> eventBusProvider;

  private Provider<XmppSender> xmppSenderProvider;

  private Provider<WorkerFactory> workerFactoryProvider;

  /**
   * The constructor is private and is reached only through Builder.build, after its null checks.
   */
  private DaggerApplicationInjector(Builder builder) {

    initialize(builder);
  }

  public static ApplicationInjector.Builder builder() {
    return new Builder();
  }

  /**
   * Assignment order matters because each factory receives providers that must already be set. For
   * example, xmppClientProvider takes the auth manager, REST API, packet builder and database
   * providers, so those four are assigned above it. Moving a line above its dependencies would
   * pass null providers to that factory.
   */
  private void initialize(final Builder builder) {
    this.baseContextProvider = InstanceFactory.create(builder.baseContext);
    this.authManagerProvider = SingleCheck.provider(LocalStorageModule_ProvideAuthManager$app_releaseFactory.create(baseContextProvider));
    // DoubleCheck locks, so concurrent first calls still build one Retrofit. SingleCheck, used for
    // most of the other providers, does not lock, and its factory may run more than once under
    // concurrent first calls.
    this.retrofitProvider = DoubleCheck.provider(NetworkModule_ProvideRetrofitInterface$app_releaseFactory.create());
    this.restApiProvider = SingleCheck.provider(NetworkModule_ProvideRestApi$app_releaseFactory.create(retrofitProvider));
    this.xmppPacketBuilderProvider = SingleCheck.provider(NetworkModule_ProvideXmppPacketBuilder$app_releaseFactory.create(authManagerProvider));
    this.bowerDatabaseProvider = SingleCheck.provider(LocalStorageModule_ProvideBowerDatabase$app_releaseFactory.create(baseContextProvider));
    this.xmppClientProvider = SingleCheck.provider(NetworkModule_ProvideXmppClient$app_releaseFactory.create(authManagerProvider, restApiProvider, xmppPacketBuilderProvider, bowerDatabaseProvider));
    this.eventBusProvider = SingleCheck.provider(NetworkModule_ProvideEventBus$app_releaseFactory.create());
    this.xmppSenderProvider = SingleCheck.provider(NetworkModule_ProvideXmppSender$app_releaseFactory.create(xmppClientProvider, restApiProvider, eventBusProvider, bowerDatabaseProvider, xmppPacketBuilderProvider, authManagerProvider));
    // Only this factory receives a module instance, which is why build requires networkModule.
    this.workerFactoryProvider = DoubleCheck.provider(NetworkModule_WorkerFactoryFactory.create(builder.networkModule, restApiProvider, eventBusProvider, authManagerProvider, bowerDatabaseProvider));

  }

  @Override
  public void inject(BaseApplication baseApplication) {
    injectBaseApplication(baseApplication);
  }

  /**
   * The first get on xmppSenderProvider also builds anything it depends on that has not been built
   * yet, including XmppClient, RestApi, Retrofit and EventBus. The later gets in this method then
   * reuse the cached instances.
   */
  private BaseApplication injectBaseApplication(BaseApplication instance) {
    BaseApplication_MembersInjector.injectXmppSender(instance, xmppSenderProvider.get());
    BaseApplication_MembersInjector.injectDatabase(instance, bowerDatabaseProvider.get());
    BaseApplication_MembersInjector.injectApi(instance, restApiProvider.get());
    BaseApplication_MembersInjector.injectAuthManager(instance, authManagerProvider.get());
    BaseApplication_MembersInjector.injectWorkerFactory(instance, workerFactoryProvider.get());
    return instance;
  }

  /**
   * Collects the two required inputs; build validates them and passes the Builder to the
   * constructor.
   */
  private static final class Builder implements ApplicationInjector.Builder {
    private NetworkModule networkModule;

    private Context baseContext;

    @Override
    public ApplicationInjector build() {
      // Both inputs are checked here, so a missing one fails when build is called rather than at
      // first injection.
      if (networkModule == null) {
      throw new IllegalStateException(NetworkModule.class.getCanonicalName() + " must be set");
    }
    if (baseContext == null) {
      throw new IllegalStateException(Context.class.getCanonicalName() + " must be set");
    }
      return new DaggerApplicationInjector(this);
    }

    @Override
    public Builder localStorageModule(LocalStorageModule localStorageModule) {
      return this;
    }

    @Override
    public Builder networkModule(NetworkModule networkModule) {
      // checkNotNull throws NullPointerException on null, so a null module fails at this call
      // instead of at build.
      this.networkModule = Preconditions.checkNotNull(networkModule);
      return this;
    }

    @Override
    public Builder baseContext(Context context) {
      this.baseContext = Preconditions.checkNotNull(context);
      return this;
    }
  }
}
