/*
 * Builds one shared set of chat networking and storage objects from a single Android Context and
 * hands them to the app's services and receivers. The Builder collects the Context, and build()
 * refuses to run without it. The constructor then wires one Dagger provider per object, in
 * dependency order. Each provider keeps its first result, so every component passed to any inject
 * method of the same injector gets the same RestApi, AuthManager, BowerDatabase, XMPP objects and
 * FileDownloader. Nothing is built up front: objects are created on the first get(), which the
 * inject methods trigger field by field.
 */
package com.tallenia.bowerchat.injection.component;

import android.content.Context;

import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.database.BowerDatabase;
import com.tallenia.bowerchat.injection.module.LocalStorageModule;
import com.tallenia.bowerchat.injection.module.LocalStorageModule_ProvideAuthManager$app_releaseFactory;
import com.tallenia.bowerchat.injection.module.LocalStorageModule_ProvideBowerDatabase$app_releaseFactory;
import com.tallenia.bowerchat.injection.module.NetworkModule;
import com.tallenia.bowerchat.injection.module.NetworkModule_ProvideEventBus$app_releaseFactory;
import com.tallenia.bowerchat.injection.module.NetworkModule_ProvideFileDownloader$app_releaseFactory;
import com.tallenia.bowerchat.injection.module.NetworkModule_ProvideRestApi$app_releaseFactory;
import com.tallenia.bowerchat.injection.module.NetworkModule_ProvideRetrofitInterface$app_releaseFactory;
import com.tallenia.bowerchat.injection.module.NetworkModule_ProvideXmppClient$app_releaseFactory;
import com.tallenia.bowerchat.injection.module.NetworkModule_ProvideXmppPacketBuilder$app_releaseFactory;
import com.tallenia.bowerchat.injection.module.NetworkModule_ProvideXmppReceiver$app_releaseFactory;
import com.tallenia.bowerchat.injection.module.NetworkModule_ProvideXmppSender$app_releaseFactory;
import com.tallenia.bowerchat.network.FileDownloader;
import com.tallenia.bowerchat.network.RestApi;
import com.tallenia.bowerchat.network.xmpp.XmppClient;
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder;
import com.tallenia.bowerchat.network.xmpp.XmppReceiver;
import com.tallenia.bowerchat.network.xmpp.XmppSender;
import com.tallenia.bowerchat.network.xmpp.video.VideDownScaleForgroundService;
import com.tallenia.bowerchat.network.xmpp.video.VideDownScaleForgroundService_MembersInjector;
import com.tallenia.bowerchat.service.BowerMessagingService;
import com.tallenia.bowerchat.service.BowerMessagingService_MembersInjector;
import com.tallenia.bowerchat.service.BowerUploadReceiver;
import com.tallenia.bowerchat.service.BowerUploadReceiver_MembersInjector;
import com.tallenia.bowerchat.service.ConnectionStateMonitor;
import com.tallenia.bowerchat.service.ConnectionStateMonitor_MembersInjector;
import com.tallenia.bowerchat.service.ConnectivityReceiver;
import com.tallenia.bowerchat.service.ConnectivityReceiver_MembersInjector;
import com.tallenia.bowerchat.service.ContactListFetchIntentService;
import com.tallenia.bowerchat.service.ContactListFetchIntentService_MembersInjector;
import com.tallenia.bowerchat.service.ReplyMessageService;
import com.tallenia.bowerchat.service.ReplyMessageService_MembersInjector;
import com.tallenia.bowerchat.service.UpdateContactsIntentService;
import com.tallenia.bowerchat.service.UpdateContactsIntentService_MembersInjector;
import com.tallenia.bowerchat.service.XmppService;
import com.tallenia.bowerchat.service.XmppService_MembersInjector;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import dagger.internal.SingleCheck;

import javax.inject.Provider;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Retrofit;

/**
 * Holds one provider per injectable type; the fields are written once in initialize and only read
 * afterwards.
 */
public final class DaggerServiceInjector implements ServiceInjector {
  private Provider<RestApi> provideRestApi$app_releaseProvider;

  private Provider<Retrofit> provideRetrofitInterface$app_releaseProvider;

  private Provider<AuthManager> provideAuthManager$app_releaseProvider;

  private Provider<BowerDatabase> provideBowerDatabase$app_releaseProvider;

  private Provider<XmppPacketBuilder> provideXmppPacketBuilder$app_releaseProvider;

  /**
   * Wraps the Context given to the Builder; it is the only input not produced by a module and is
   * the root for AuthManager, BowerDatabase and FileDownloader.
   */
  private Provider<Context> baseContextProvider;

  private Provider<XmppClient> provideXmppClient$app_releaseProvider;

  private Provider<EventBus> provideEventBus$app_releaseProvider;

  private Provider<XmppSender> provideXmppSender$app_releaseProvider;

  private Provider<XmppReceiver> provideXmppReceiver$app_releaseProvider;

  private Provider<FileDownloader> provideFileDownloader$app_releaseProvider;

  /**
   * Private so that instances come only from Builder.build(), which has already checked that the
   * Context is set.
   */
  private DaggerServiceInjector(Builder builder) {
    initialize(builder);
  }

  /**
   * Callers must set baseContext before build(); networkModule and localStorageModule may be
   * skipped.
   */
  public static ServiceInjector.Builder builder() {
    return new Builder();
  }

  /**
   * Order matters: a factory keeps the provider references it receives here. Each provider must
   * therefore be assigned before it is passed on, or a null reference would be captured and fail
   * on the first get(). The chain runs Retrofit to RestApi, Context to AuthManager and
   * BowerDatabase, then PacketBuilder, XmppClient, EventBus, XmppSender, and finally XmppReceiver
   * and FileDownloader.
   */
  private void initialize(final Builder builder) {
    // DoubleCheck memoizes with a lock, so Retrofit is built at most once even if several threads
    // ask for it at the same time.
    this.provideRetrofitInterface$app_releaseProvider =
        DoubleCheck.provider(
            NetworkModule_ProvideRetrofitInterface$app_releaseFactory.create());
    // SingleCheck stores the first value without locking. Two threads that ask before any value
    // exists may each build one, but after that every call returns the stored instance.
    this.provideRestApi$app_releaseProvider =
        SingleCheck.provider(
            NetworkModule_ProvideRestApi$app_releaseFactory.create(
                provideRetrofitInterface$app_releaseProvider));
    // InstanceFactory simply returns the given Context on every get(); nothing is created.
    this.baseContextProvider = InstanceFactory.create(builder.baseContext);
    this.provideAuthManager$app_releaseProvider =
        SingleCheck.provider(
            LocalStorageModule_ProvideAuthManager$app_releaseFactory.create(
                baseContextProvider));
    this.provideBowerDatabase$app_releaseProvider =
        SingleCheck.provider(
            LocalStorageModule_ProvideBowerDatabase$app_releaseFactory.create(
                baseContextProvider));
    // The packet builder depends only on AuthManager, so it shares the one AuthManager instance
    // with every other consumer.
    this.provideXmppPacketBuilder$app_releaseProvider =
        SingleCheck.provider(
            NetworkModule_ProvideXmppPacketBuilder$app_releaseFactory.create(
                provideAuthManager$app_releaseProvider));
    // The first get() here can set off a cascade. For example, when XmppService is the first
    // component injected, asking for XmppClient builds Retrofit, RestApi, AuthManager,
    // XmppPacketBuilder and BowerDatabase. Every later request reuses those cached objects.
    this.provideXmppClient$app_releaseProvider =
        SingleCheck.provider(
            NetworkModule_ProvideXmppClient$app_releaseFactory.create(
                provideAuthManager$app_releaseProvider,
                provideRestApi$app_releaseProvider,
                provideXmppPacketBuilder$app_releaseProvider,
                provideBowerDatabase$app_releaseProvider));
    // EventBus is never handed to a component directly; it reaches them only through XmppSender
    // and XmppReceiver.
    this.provideEventBus$app_releaseProvider =
        SingleCheck.provider(
            NetworkModule_ProvideEventBus$app_releaseFactory.create());
    // XmppSender takes six shared dependencies, so its first get() also builds any of them that do
    // not exist yet.
    this.provideXmppSender$app_releaseProvider =
        SingleCheck.provider(
            NetworkModule_ProvideXmppSender$app_releaseFactory.create(
                provideXmppClient$app_releaseProvider,
                provideRestApi$app_releaseProvider,
                provideEventBus$app_releaseProvider,
                provideBowerDatabase$app_releaseProvider,
                provideXmppPacketBuilder$app_releaseProvider,
                provideAuthManager$app_releaseProvider));
    // The receiver depends on the sender, which is why the sender provider must be assigned first.
    this.provideXmppReceiver$app_releaseProvider =
        SingleCheck.provider(
            NetworkModule_ProvideXmppReceiver$app_releaseFactory.create(
                provideXmppSender$app_releaseProvider,
                provideXmppClient$app_releaseProvider,
                provideEventBus$app_releaseProvider,
                provideBowerDatabase$app_releaseProvider,
                provideXmppPacketBuilder$app_releaseProvider,
                provideRestApi$app_releaseProvider));
    // FileDownloader depends on XmppSender as well as the Context and the database, so its
    // assignment has to come after the sender's.
    this.provideFileDownloader$app_releaseProvider =
        SingleCheck.provider(
            NetworkModule_ProvideFileDownloader$app_releaseFactory.create(
                baseContextProvider,
                provideBowerDatabase$app_releaseProvider,
                provideXmppSender$app_releaseProvider));
  }

  /**
   * Each public inject overload forwards to a private helper with the same target type. Java picks
   * the overload from the argument's static type.
   */
  @Override
  public void inject(ContactListFetchIntentService contactListFetchIntentService) {
    injectContactListFetchIntentService(contactListFetchIntentService);
  }

  @Override
  public void inject(XmppService xmppService) {
    injectXmppService(xmppService);
  }

  @Override
  public void inject(BowerMessagingService bowerMessagingService) {
    injectBowerMessagingService(bowerMessagingService);
  }

  @Override
  public void inject(BowerUploadReceiver bowerUploadReceiver) {
    injectBowerUploadReceiver(bowerUploadReceiver);
  }

  @Override
  public void inject(ConnectivityReceiver connectivityReceiver) {
    injectConnectivityReceiver(connectivityReceiver);
  }

  @Override
  public void inject(ConnectionStateMonitor connectionStateMonitor) {
    injectConnectionStateMonitor(connectionStateMonitor);
  }

  @Override
  public void inject(UpdateContactsIntentService updateContactsIntentService) {
    injectUpdateContactsIntentService(updateContactsIntentService);
  }

  @Override
  public void inject(VideDownScaleForgroundService videDownScaleForgroundService) {
    injectVideDownScaleForgroundService(videDownScaleForgroundService);
  }

  @Override
  public void inject(ReplyMessageService replyMessageService) {
    injectReplyMessageService(replyMessageService);
  }

  /**
   * Fills the fields through the members injector, one provider.get() per field. The value
   * returned by each private helper is not used by its inject overload.
   */
  private ContactListFetchIntentService injectContactListFetchIntentService(
      ContactListFetchIntentService instance) {
    ContactListFetchIntentService_MembersInjector.injectRestApi(
        instance, provideRestApi$app_releaseProvider.get());
    ContactListFetchIntentService_MembersInjector.injectAuthManager(
        instance, provideAuthManager$app_releaseProvider.get());
    ContactListFetchIntentService_MembersInjector.injectDatabase(
        instance, provideBowerDatabase$app_releaseProvider.get());
    return instance;
  }

  /**
   * XmppService receives the most dependencies: all seven module-built objects other than Retrofit
   * and EventBus. Whichever of its get() calls comes first may build most of the graph. XmppClient
   * is requested first here, and the later calls mostly return cached instances.
   */
  private XmppService injectXmppService(XmppService instance) {
    XmppService_MembersInjector.injectXmppClient(
        instance, provideXmppClient$app_releaseProvider.get());
    XmppService_MembersInjector.injectXmppSender(
        instance, provideXmppSender$app_releaseProvider.get());
    XmppService_MembersInjector.injectXmppReceiver(
        instance, provideXmppReceiver$app_releaseProvider.get());
    XmppService_MembersInjector.injectAuthManager(
        instance, provideAuthManager$app_releaseProvider.get());
    XmppService_MembersInjector.injectApi(
        instance, provideRestApi$app_releaseProvider.get());
    XmppService_MembersInjector.injectDatabase(
        instance, provideBowerDatabase$app_releaseProvider.get());
    XmppService_MembersInjector.injectFileDownloader(
        instance, provideFileDownloader$app_releaseProvider.get());
    return instance;
  }

  /**
   * Gets the same database, auth, API and XMPP sender and receiver instances that XmppService
   * holds, provided both are injected by the same injector.
   */
  private BowerMessagingService injectBowerMessagingService(BowerMessagingService instance) {
    BowerMessagingService_MembersInjector.injectDatabase(
        instance, provideBowerDatabase$app_releaseProvider.get());
    BowerMessagingService_MembersInjector.injectAuthManager(
        instance, provideAuthManager$app_releaseProvider.get());
    BowerMessagingService_MembersInjector.injectApi(
        instance, provideRestApi$app_releaseProvider.get());
    BowerMessagingService_MembersInjector.injectXmppSender(
        instance, provideXmppSender$app_releaseProvider.get());
    BowerMessagingService_MembersInjector.injectXmppReceiver(
        instance, provideXmppReceiver$app_releaseProvider.get());
    return instance;
  }

  /**
   * Needs only the database and the XMPP sender. Asking for the sender still builds XmppClient and
   * its dependencies if they do not exist yet.
   */
  private BowerUploadReceiver injectBowerUploadReceiver(BowerUploadReceiver instance) {
    BowerUploadReceiver_MembersInjector.injectDatabase(
        instance, provideBowerDatabase$app_releaseProvider.get());
    BowerUploadReceiver_MembersInjector.injectXmppSender(
        instance, provideXmppSender$app_releaseProvider.get());
    return instance;
  }

  /**
   * ConnectivityReceiver and ConnectionStateMonitor receive the same XmppSender and XmppClient
   * instances.
   */
  private ConnectivityReceiver injectConnectivityReceiver(ConnectivityReceiver instance) {
    ConnectivityReceiver_MembersInjector.injectXmppSender(
        instance, provideXmppSender$app_releaseProvider.get());
    ConnectivityReceiver_MembersInjector.injectXmppClient(
        instance, provideXmppClient$app_releaseProvider.get());
    return instance;
  }

  private ConnectionStateMonitor injectConnectionStateMonitor(ConnectionStateMonitor instance) {
    ConnectionStateMonitor_MembersInjector.injectXmppSender(
        instance, provideXmppSender$app_releaseProvider.get());
    ConnectionStateMonitor_MembersInjector.injectXmppClient(
        instance, provideXmppClient$app_releaseProvider.get());
    return instance;
  }

  /**
   * Gets the same three dependencies as ContactListFetchIntentService.
   */
  private UpdateContactsIntentService injectUpdateContactsIntentService(
      UpdateContactsIntentService instance) {
    UpdateContactsIntentService_MembersInjector.injectRestApi(
        instance, provideRestApi$app_releaseProvider.get());
    UpdateContactsIntentService_MembersInjector.injectAuthManager(
        instance, provideAuthManager$app_releaseProvider.get());
    UpdateContactsIntentService_MembersInjector.injectDatabase(
        instance, provideBowerDatabase$app_releaseProvider.get());
    return instance;
  }

  /**
   * Gets the database and the XMPP sender, like BowerUploadReceiver.
   */
  private VideDownScaleForgroundService injectVideDownScaleForgroundService(
      VideDownScaleForgroundService instance) {
    VideDownScaleForgroundService_MembersInjector.injectDatabase(
        instance, provideBowerDatabase$app_releaseProvider.get());
    VideDownScaleForgroundService_MembersInjector.injectXmppSender(
        instance, provideXmppSender$app_releaseProvider.get());
    return instance;
  }

  /**
   * Adds the XMPP sender to the REST, auth and database dependencies that the contact services
   * also receive.
   */
  private ReplyMessageService injectReplyMessageService(ReplyMessageService instance) {
    ReplyMessageService_MembersInjector.injectRestApi(
        instance, provideRestApi$app_releaseProvider.get());
    ReplyMessageService_MembersInjector.injectAuthManager(
        instance, provideAuthManager$app_releaseProvider.get());
    ReplyMessageService_MembersInjector.injectDatabase(
        instance, provideBowerDatabase$app_releaseProvider.get());
    ReplyMessageService_MembersInjector.injectXmppSender(
        instance, provideXmppSender$app_releaseProvider.get());
    return instance;
  }

  /**
   * Mutable and not synchronized; it is meant to be filled in and built by a single caller.
   */
  private static final class Builder implements ServiceInjector.Builder {
    private Context baseContext;

    private Builder() {}

    @Override
    public ServiceInjector build() {
      // Fails at build time rather than later at the first get() of a provider that depends on the
      // Context.
      if (baseContext == null) {
        throw new IllegalStateException(Context.class.getCanonicalName() + " must be set");
      }
      return new DaggerServiceInjector(this);
    }

    // The modules have no state, so they are accepted and ignored.
    @Override
    public Builder networkModule(NetworkModule networkModule) {
      return this;
    }

    @Override
    public Builder localStorageModule(LocalStorageModule localStorageModule) {
      return this;
    }

    @Override
    public Builder baseContext(Context baseContext) {
      // Dagger's Preconditions.checkNotNull throws NullPointerException for null, so a null
      // Context is rejected here and never reaches build().
      this.baseContext = Preconditions.checkNotNull(baseContext);
      return this;
    }
  }
}
