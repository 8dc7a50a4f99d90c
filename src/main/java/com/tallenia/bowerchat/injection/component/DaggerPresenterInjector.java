/*
 * Wires the presenters behind the app's screens to one shared set of services: Retrofit, the REST
 * API, the auth manager, the local database, the event bus, and the XMPP packet builder, client,
 * sender and receiver. A caller sets a BaseView on the builder and calls build(), and the
 * constructor then runs initialize(), which links the provider fields in dependency order without
 * creating any service yet. Every provider except the context one caches its first result, so all
 * presenters injected through one component share the same service objects, while a second
 * component starts with empty caches. Each inject overload passes its presenter to a private
 * helper, which pulls the needed services from the providers and sets them through that
 * presenter's members injector. Two overloads set nothing.
 */
package com.tallenia.bowerchat.injection.component;

import com.tallenia.bowerchat.base.BaseView;
import com.tallenia.bowerchat.database.AuthManager;
import com.tallenia.bowerchat.database.BowerDatabase;
import com.tallenia.bowerchat.injection.module.ContextModule;
import com.tallenia.bowerchat.injection.module.ContextModule_ProvideContext$app_releaseFactory;
import com.tallenia.bowerchat.injection.module.LocalStorageModule;
import com.tallenia.bowerchat.injection.module.LocalStorageModule_ProvideAuthManager$app_releaseFactory;
import com.tallenia.bowerchat.injection.module.LocalStorageModule_ProvideBowerDatabase$app_releaseFactory;
import com.tallenia.bowerchat.injection.module.NetworkModule;
import com.tallenia.bowerchat.injection.module.NetworkModule_ProvideEventBus$app_releaseFactory;
import com.tallenia.bowerchat.injection.module.NetworkModule_ProvideRestApi$app_releaseFactory;
import com.tallenia.bowerchat.injection.module.NetworkModule_ProvideRetrofitInterface$app_releaseFactory;
import com.tallenia.bowerchat.injection.module.NetworkModule_ProvideXmppClient$app_releaseFactory;
import com.tallenia.bowerchat.injection.module.NetworkModule_ProvideXmppPacketBuilder$app_releaseFactory;
import com.tallenia.bowerchat.injection.module.NetworkModule_ProvideXmppReceiver$app_releaseFactory;
import com.tallenia.bowerchat.injection.module.NetworkModule_ProvideXmppSender$app_releaseFactory;
import com.tallenia.bowerchat.network.RestApi;
import com.tallenia.bowerchat.network.xmpp.XmppClient;
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder;
import com.tallenia.bowerchat.network.xmpp.XmppReceiver;
import com.tallenia.bowerchat.network.xmpp.XmppSender;
import com.tallenia.bowerchat.ui.archived_conversations.ArchivedPresenter;
import com.tallenia.bowerchat.ui.archived_conversations.ArchivedPresenter_MembersInjector;
import com.tallenia.bowerchat.ui.assistant.AssistantMessaageInfoPresenter;
import com.tallenia.bowerchat.ui.assistant.AssistantMessaageInfoPresenter_MembersInjector;
import com.tallenia.bowerchat.ui.assistant.AssistantPresenter;
import com.tallenia.bowerchat.ui.assistant.AssistantPresenter_MembersInjector;
import com.tallenia.bowerchat.ui.assistant.AssistantSentMessagesPresenter;
import com.tallenia.bowerchat.ui.assistant.AssistantSentMessagesPresenter_MembersInjector;
import com.tallenia.bowerchat.ui.auth.AuthPresenter;
import com.tallenia.bowerchat.ui.auth.AuthPresenter_MembersInjector;
import com.tallenia.bowerchat.ui.blocked_users.BlockedUsersPresenter;
import com.tallenia.bowerchat.ui.blocked_users.BlockedUsersPresenter_MembersInjector;
import com.tallenia.bowerchat.ui.chat.ChatPresenter;
import com.tallenia.bowerchat.ui.chat.ChatPresenter_MembersInjector;
import com.tallenia.bowerchat.ui.chat_backups.ChatBackupsPresenter;
import com.tallenia.bowerchat.ui.chat_backups.ChatBackupsPresenter_MembersInjector;
import com.tallenia.bowerchat.ui.chat_backups.RecoverChatBackupsPresenter;
import com.tallenia.bowerchat.ui.chat_backups.RecoverChatBackupsPresenter_MembersInjector;
import com.tallenia.bowerchat.ui.contact_list.ContactListPresenter;
import com.tallenia.bowerchat.ui.contact_list.ContactListPresenter_MembersInjector;
import com.tallenia.bowerchat.ui.conversation.ConversationsPresenter;
import com.tallenia.bowerchat.ui.conversation.ConversationsPresenter_MembersInjector;
import com.tallenia.bowerchat.ui.conversation_detail.ConversationDetailPresenter;
import com.tallenia.bowerchat.ui.conversation_detail.ConversationDetailPresenter_MembersInjector;
import com.tallenia.bowerchat.ui.conversation_detail.CustomNotificationPresenter;
import com.tallenia.bowerchat.ui.favorite_messages.FavoriteMessagePresenter;
import com.tallenia.bowerchat.ui.favorite_messages.FavoriteMessagePresenter_MembersInjector;
import com.tallenia.bowerchat.ui.first_register_profile.FirstRegisterProfilePresenter;
import com.tallenia.bowerchat.ui.first_register_profile.FirstRegisterProfilePresenter_MembersInjector;
import com.tallenia.bowerchat.ui.forward.ReplyPresenter;
import com.tallenia.bowerchat.ui.forward.ReplyPresenter_MembersInjector;
import com.tallenia.bowerchat.ui.fullscreen_media.FullscreenMediaPresenter;
import com.tallenia.bowerchat.ui.message_info.MessageInfoPresenter;
import com.tallenia.bowerchat.ui.message_info.MessageInfoPresenter_MembersInjector;
import com.tallenia.bowerchat.ui.new_group.NewGroupPresenter;
import com.tallenia.bowerchat.ui.new_group.NewGroupPresenter_MembersInjector;
import com.tallenia.bowerchat.ui.otp.OtpPresenter;
import com.tallenia.bowerchat.ui.otp.OtpPresenter_MembersInjector;
import com.tallenia.bowerchat.ui.reminder.ReminderMessageInfoPresenter;
import com.tallenia.bowerchat.ui.reminder.ReminderMessageInfoPresenter_MembersInjector;
import com.tallenia.bowerchat.ui.reminder.ReminderMessagesPresenter;
import com.tallenia.bowerchat.ui.reminder.ReminderMessagesPresenter_MembersInjector;
import com.tallenia.bowerchat.ui.reminder.ReminderPurchasePresenter;
import com.tallenia.bowerchat.ui.reminder.ReminderPurchasePresenter_MembersInjector;
import com.tallenia.bowerchat.ui.send_asistant_message.SendAssistantPresenter;
import com.tallenia.bowerchat.ui.send_asistant_message.SendAssistantPresenter_MembersInjector;
import com.tallenia.bowerchat.ui.settings.SettingsAccountPresenter;
import com.tallenia.bowerchat.ui.settings.SettingsAccountPresenter_MembersInjector;
import com.tallenia.bowerchat.ui.settings.SettingsAccountPrivacyPresenter;
import com.tallenia.bowerchat.ui.settings.SettingsAccountPrivacyPresenter_MembersInjector;
import com.tallenia.bowerchat.ui.settings.SettingsChatBackgroundPreviewPresenter;
import com.tallenia.bowerchat.ui.settings.SettingsChatBackgroundPreviewPresenter_MembersInjector;
import com.tallenia.bowerchat.ui.settings.SettingsDataAndStoragePresenter;
import com.tallenia.bowerchat.ui.settings.SettingsDataAndStoragePresenter_MembersInjector;
import com.tallenia.bowerchat.ui.settings.SettingsNotificationsPresenter;
import com.tallenia.bowerchat.ui.settings.SettingsNotificationsPresenter_MembersInjector;
import com.tallenia.bowerchat.ui.settings.SettingsPresenter;
import com.tallenia.bowerchat.ui.settings.SettingsPresenter_MembersInjector;
import com.tallenia.bowerchat.ui.single_assistant_message.SingleAssistantMessagePresenter;
import com.tallenia.bowerchat.ui.single_assistant_message.SingleAssistantMessagePresenter_MembersInjector;
import com.tallenia.bowerchat.ui.splash.SplashPresenter;
import com.tallenia.bowerchat.ui.splash.SplashPresenter_MembersInjector;
import com.tallenia.bowerchat.ui.user_selection.UserSelectionPresenter;
import com.tallenia.bowerchat.ui.user_selection.UserSelectionPresenter_MembersInjector;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import dagger.internal.SingleCheck;

import javax.inject.Provider;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Retrofit;

/**
 * The provider fields are assigned once in initialize() and never reassigned, so they act as the
 * component's shared state for every inject call on this instance.
 */
public final class DaggerPresenterInjector implements PresenterInjector {
  /**
   * Held as the concrete factory rather than as a Provider, and not wrapped in a cache, so each
   * get() derives a context from the BaseView anew. AuthManager and BowerDatabase read it only on
   * their own first creation, because their providers cache.
   */
  private ContextModule_ProvideContext$app_releaseFactory provideContext$app_releaseProvider;

  /**
   * Cached per component and passed to the XMPP client, sender and receiver factories as well as
   * to many presenters, so all of them see the same database object.
   */
  private Provider<BowerDatabase> provideBowerDatabase$app_releaseProvider;

  /**
   * Cached per component and shared by OtpPresenter, the XMPP sender and the XMPP receiver, so
   * events posted by one reach subscribers registered through the others.
   */
  private Provider<EventBus> provideEventBus$app_releaseProvider;

  /**
   * The only consumer of this provider is the RestApi factory; no presenter receives Retrofit
   * directly.
   */
  private Provider<Retrofit> provideRetrofitInterface$app_releaseProvider;

  /**
   * Read by most inject helpers and by the XMPP client, sender and receiver factories. Its first
   * get() also forces Retrofit into being.
   */
  private Provider<RestApi> provideRestApi$app_releaseProvider;

  /**
   * Wraps the BaseView given to the builder. get() returns that same object every time, and only
   * the context factory reads it.
   */
  private Provider<BaseView> baseViewProvider;

  /**
   * Built from the context and cached. It feeds the packet builder, the client and the sender, and
   * most presenters take it directly.
   */
  private Provider<AuthManager> provideAuthManager$app_releaseProvider;

  /**
   * Depends only on the auth manager. It is shared by the client, the sender and the receiver, so
   * all three build packets with one builder.
   */
  private Provider<XmppPacketBuilder> provideXmppPacketBuilder$app_releaseProvider;

  /**
   * Needs the auth manager, the REST API, the packet builder and the database. Several presenters
   * receive it alongside the sender, which holds the same cached client.
   */
  private Provider<XmppClient> provideXmppClient$app_releaseProvider;

  /**
   * Built on top of the client, so its first get() may create the client and all of the client's
   * inputs as well.
   */
  private Provider<XmppSender> provideXmppSender$app_releaseProvider;

  /**
   * The deepest node in the graph: it depends on the sender, which depends on the client.
   */
  private Provider<XmppReceiver> provideXmppReceiver$app_releaseProvider;

  /**
   * Private, so build() is the only way in, and build() has already verified that a BaseView is
   * present.
   */
  private DaggerPresenterInjector(Builder builder) {
    initialize(builder);
  }

  /**
   * Each call returns a new, empty builder, so settings from one builder never leak into another.
   */
  public static PresenterInjector.Builder builder() {
    return new Builder();
  }

  /**
   * Order matters here. Each factory's create() captures the provider objects held in the fields
   * at that moment, so a field must be assigned before any line that passes it. Moving the
   * XmppClient line above the XmppPacketBuilder line, for example, would hand the client factory a
   * null provider. Nothing is instantiated here; each service is built lazily on the first get()
   * inside an inject helper.
   */
  private void initialize(final Builder builder) {
    // DoubleCheck caches under a lock, so even concurrent first calls end up with a single
    // Retrofit for this component. The factory takes no inputs.
    this.provideRetrofitInterface$app_releaseProvider = DoubleCheck.provider(NetworkModule_ProvideRetrofitInterface$app_releaseFactory.create());

    // SingleCheck caches the first result without locking. Two threads racing on the very first
    // get() may each build a RestApi, but every later call returns the stored one.
    this.provideRestApi$app_releaseProvider = SingleCheck.provider(NetworkModule_ProvideRestApi$app_releaseFactory.create(this.provideRetrofitInterface$app_releaseProvider));

    // builder.baseView is non-null here because build() throws before reaching the constructor
    // when it is unset.
    this.baseViewProvider = InstanceFactory.create(builder.baseView);

    // Left uncached on purpose of the wiring shown: each get() asks the factory again with the
    // current BaseView instead of storing one context.
    this.provideContext$app_releaseProvider = ContextModule_ProvideContext$app_releaseFactory.create(baseViewProvider);

    // The first get() pulls one context from the view and keeps the resulting AuthManager for the
    // life of this component.
    this.provideAuthManager$app_releaseProvider = SingleCheck.provider(LocalStorageModule_ProvideAuthManager$app_releaseFactory.create(provideContext$app_releaseProvider));

    // Has no inputs, so creating it never triggers any other provider.
    this.provideEventBus$app_releaseProvider = SingleCheck.provider(NetworkModule_ProvideEventBus$app_releaseFactory.create());

    // Like the auth manager, it reads the context only once, on first creation, and then keeps the
    // database.
    this.provideBowerDatabase$app_releaseProvider = SingleCheck.provider(LocalStorageModule_ProvideBowerDatabase$app_releaseFactory.create(provideContext$app_releaseProvider));

    // Receives the cached auth-manager provider, so the packet builder and any presenter injected
    // with AuthManager hold the same object.
    this.provideXmppPacketBuilder$app_releaseProvider = SingleCheck.provider(NetworkModule_ProvideXmppPacketBuilder$app_releaseFactory.create(provideAuthManager$app_releaseProvider));

    // The first get() resolves four inputs. It creates the auth manager, the REST API (and
    // Retrofit behind it), the packet builder, and the database. Any of these already cached are
    // reused rather than rebuilt.
    this.provideXmppClient$app_releaseProvider = SingleCheck.provider(NetworkModule_ProvideXmppClient$app_releaseFactory.create(provideAuthManager$app_releaseProvider, provideRestApi$app_releaseProvider, provideXmppPacketBuilder$app_releaseProvider, provideBowerDatabase$app_releaseProvider));

    // Six inputs, the client among them. A first get() here on a fresh component therefore builds
    // the whole client chain, plus the event bus, before the sender itself.
    this.provideXmppSender$app_releaseProvider = SingleCheck.provider(NetworkModule_ProvideXmppSender$app_releaseFactory.create(provideXmppClient$app_releaseProvider, provideRestApi$app_releaseProvider, provideEventBus$app_releaseProvider, provideBowerDatabase$app_releaseProvider, provideXmppPacketBuilder$app_releaseProvider, provideAuthManager$app_releaseProvider));

    // Worked example: on a fresh component, injectSettingsPresenter calls this provider first.
    // That one get() creates Retrofit, RestApi, AuthManager, the packet builder, BowerDatabase,
    // XmppClient, EventBus, XmppSender and finally XmppReceiver, nine services in all. The
    // helper's later auth-manager and API lookups then hit the caches.
    this.provideXmppReceiver$app_releaseProvider = SingleCheck.provider(NetworkModule_ProvideXmppReceiver$app_releaseFactory.create(provideXmppSender$app_releaseProvider, provideXmppClient$app_releaseProvider, provideEventBus$app_releaseProvider, provideBowerDatabase$app_releaseProvider, provideXmppPacketBuilder$app_releaseProvider, provideRestApi$app_releaseProvider));
  }

  @Override
  public void inject(SplashPresenter splashPresenter) {
    // The helper's return value is dropped. The presenter passed in is filled in place, and the
    // same pattern holds for every delegating overload below.
    injectSplashPresenter(splashPresenter);
  }

  @Override
  public void inject(AuthPresenter authPresenter) {
    injectAuthPresenter(authPresenter);
  }

  @Override
  public void inject(OtpPresenter otpPresenter) {
    injectOtpPresenter(otpPresenter);
  }

  @Override
  public void inject(ConversationsPresenter conversationsPresenter) {
    injectConversationsPresenter(conversationsPresenter);
  }

  @Override
  public void inject(FirstRegisterProfilePresenter firstRegisterProfilePresenter) {
    injectFirstRegisterProfilePresenter(firstRegisterProfilePresenter);
  }

  @Override
  public void inject(ContactListPresenter contactListPresenter) {
    injectContactListPresenter(contactListPresenter);
  }

  @Override
  public void inject(ChatPresenter chatPresenter) {
    injectChatPresenter(chatPresenter);
  }

  @Override
  public void inject(MessageInfoPresenter messageInfoPresenter) {
    injectMessageInfoPresenter(messageInfoPresenter);
  }

  @Override
  public void inject(ReplyPresenter replyPresenter) {
    injectReplyPresenter(replyPresenter);
  }

  @Override
  public void inject(UserSelectionPresenter userSelectionPresenter) {
    injectUserSelectionPresenter(userSelectionPresenter);
  }

  @Override
  public void inject(ConversationDetailPresenter conversationDetailPresenter) {
    injectConversationDetailPresenter(conversationDetailPresenter);
  }

  @Override
  public void inject(NewGroupPresenter newGroupPresenter) {
    injectNewGroupPresenter(newGroupPresenter);
  }

  @Override
  public void inject(SettingsPresenter settingsPresenter) {
    injectSettingsPresenter(settingsPresenter);
  }

  @Override
  public void inject(AssistantPresenter assistantPresenter) {
    injectAssistantPresenter(assistantPresenter);
  }

  @Override
  public void inject(FavoriteMessagePresenter favoriteMessagePresenter) {
    injectFavoriteMessagePresenter(favoriteMessagePresenter);
  }

  @Override
  public void inject(SendAssistantPresenter sendAssistantPresenter) {
    injectSendAssistantPresenter(sendAssistantPresenter);
  }

  @Override
  public void inject(SingleAssistantMessagePresenter singleAssistantMessagePresenter) {
    injectSingleAssistantMessagePresenter(singleAssistantMessagePresenter);
  }

  @Override
  public void inject(AssistantSentMessagesPresenter assistantSentMessagesPresenter) {
    injectAssistantSentMessagesPresenter(assistantSentMessagesPresenter);
  }

  @Override
  public void inject(AssistantMessaageInfoPresenter assistantMessaageInfoPresenter) {
    injectAssistantMessaageInfoPresenter(assistantMessaageInfoPresenter);
  }

  @Override
  public void inject(ArchivedPresenter archivedPresenter) {
    injectArchivedPresenter(archivedPresenter);
  }

  @Override
  public void inject(ChatBackupsPresenter chatBackupsPresenter) {
    injectChatBackupsPresenter(chatBackupsPresenter);
  }

  @Override
  public void inject(RecoverChatBackupsPresenter recoverChatBackupsPresenter) {
    injectRecoverChatBackupsPresenter(recoverChatBackupsPresenter);
  }

  @Override
  public void inject(SettingsAccountPresenter settingsAccountPresenter) {
    injectSettingsAccountPresenter(settingsAccountPresenter);
  }

  @Override
  public void inject(SettingsAccountPrivacyPresenter settingsAccountPrivacyPresenter) {
    injectSettingsAccountPrivacyPresenter(settingsAccountPrivacyPresenter);
  }

  @Override
  public void inject(BlockedUsersPresenter blockedUsersPresenter) {
    injectBlockedUsersPresenter(blockedUsersPresenter);
  }

  @Override
  public void inject(SettingsDataAndStoragePresenter settingsDataAndStoragePresenter) {
    injectSettingsDataAndStoragePresenter(settingsDataAndStoragePresenter);
  }

  @Override
  public void inject(SettingsNotificationsPresenter presenter) {
    injectSettingsNotificationsPresenter(presenter);
  }

  @Override
  public void inject(SettingsChatBackgroundPreviewPresenter presenter) {
    injectSettingsChatBackgroundPreviewPresenter(presenter);
  }

  /**
   * Nothing is set on FullscreenMediaPresenter and the argument is never read, so the call has no
   * effect even for null.
   */
  @Override
  public void inject(FullscreenMediaPresenter presenter) {
    // no op
  }

  @Override
  public void inject(ReminderMessagesPresenter presenter) {
    injectReminderMessagesPresenter(presenter);
  }

  @Override
  public void inject(ReminderMessageInfoPresenter presenter) {
    injectReminderMessageInfoPresenter(presenter);
  }

  @Override
  public void inject(ReminderPurchasePresenter presenter) {
    injectReminderPurchasePresenter(presenter);
  }

  /**
   * Like the fullscreen-media overload, this sets no fields and ignores its argument.
   */
  @Override
  public void inject(CustomNotificationPresenter presenter) {
    //no op
  }

  /**
   * Each helper calls get() once per field it fills, so the presenter receives either a cached
   * service or the one that this call just created. For example, injecting SplashPresenter and
   * then AuthPresenter gives both the same RestApi and AuthManager, because the second call finds
   * them cached. The helper returns the object it was given.
   */
  private SplashPresenter injectSplashPresenter(SplashPresenter instance) {
    SplashPresenter_MembersInjector.injectRestApi(instance, this.provideRestApi$app_releaseProvider.get());
    SplashPresenter_MembersInjector.injectAuthManager(instance, this.provideAuthManager$app_releaseProvider.get());
    return instance;
  }

  private AuthPresenter injectAuthPresenter(AuthPresenter instance) {
    AuthPresenter_MembersInjector.injectRestApi(instance, this.provideRestApi$app_releaseProvider.get());
    AuthPresenter_MembersInjector.injectAuthManager(instance, this.provideAuthManager$app_releaseProvider.get());
    return instance;
  }

  /**
   * OtpPresenter is the only presenter here that receives the event bus directly.
   */
  private OtpPresenter injectOtpPresenter(OtpPresenter instance) {
    OtpPresenter_MembersInjector.injectAuthManager(instance, this.provideAuthManager$app_releaseProvider.get());
    OtpPresenter_MembersInjector.injectRestApi(instance, this.provideRestApi$app_releaseProvider.get());
    OtpPresenter_MembersInjector.injectEventBus(instance, this.provideEventBus$app_releaseProvider.get());
    return instance;
  }

  /**
   * This presenter receives the most services: five, counting both the sender and the receiver.
   */
  private ConversationsPresenter injectConversationsPresenter(ConversationsPresenter instance) {
    ConversationsPresenter_MembersInjector.injectRestApi(instance, this.provideRestApi$app_releaseProvider.get());
    ConversationsPresenter_MembersInjector.injectAuthManager(instance, this.provideAuthManager$app_releaseProvider.get());
    ConversationsPresenter_MembersInjector.injectDatabase(instance, this.provideBowerDatabase$app_releaseProvider.get());
    ConversationsPresenter_MembersInjector.injectXmppSender(instance, this.provideXmppSender$app_releaseProvider.get());
    // By this line the sender is cached from the previous statement, so the receiver provider
    // reuses it instead of building a second sender.
    ConversationsPresenter_MembersInjector.injectXmppReceiver(instance, this.provideXmppReceiver$app_releaseProvider.get());
    return instance;
  }

  /**
   * The client is fetched before the sender, so the sender provider finds the client already
   * cached and the presenter's two references point at one client.
   */
  private FirstRegisterProfilePresenter injectFirstRegisterProfilePresenter(FirstRegisterProfilePresenter instance) {
    FirstRegisterProfilePresenter_MembersInjector.injectRestApi(instance, this.provideRestApi$app_releaseProvider.get());
    FirstRegisterProfilePresenter_MembersInjector.injectAuthManager(instance, this.provideAuthManager$app_releaseProvider.get());
    FirstRegisterProfilePresenter_MembersInjector.injectXmppClient(instance, this.provideXmppClient$app_releaseProvider.get());
    FirstRegisterProfilePresenter_MembersInjector.injectXmppSender(instance, this.provideXmppSender$app_releaseProvider.get());
    return instance;
  }

  /**
   * The REST API is set through injectApi here, not injectRestApi, which is the setter name on
   * this members injector.
   */
  private ContactListPresenter injectContactListPresenter(ContactListPresenter instance) {
    ContactListPresenter_MembersInjector.injectDatabase(instance, this.provideBowerDatabase$app_releaseProvider.get());
    ContactListPresenter_MembersInjector.injectAuthManager(instance, this.provideAuthManager$app_releaseProvider.get());
    ContactListPresenter_MembersInjector.injectApi(instance, this.provideRestApi$app_releaseProvider.get());
    ContactListPresenter_MembersInjector.injectXmppClient(instance, this.provideXmppClient$app_releaseProvider.get());
    return instance;
  }

  /**
   * Calling injectXmppSender before injectXmppClient is harmless. The sender's creation already
   * caches the client, so the next line returns the same instance.
   */
  private ChatPresenter injectChatPresenter(ChatPresenter instance) {
    ChatPresenter_MembersInjector.injectDatabase(instance, this.provideBowerDatabase$app_releaseProvider.get());
    ChatPresenter_MembersInjector.injectAuthManager(instance, this.provideAuthManager$app_releaseProvider.get());
    ChatPresenter_MembersInjector.injectRestApi(instance, this.provideRestApi$app_releaseProvider.get());
    ChatPresenter_MembersInjector.injectXmppSender(instance, this.provideXmppSender$app_releaseProvider.get());
    ChatPresenter_MembersInjector.injectXmppClient(instance, this.provideXmppClient$app_releaseProvider.get());
    return instance;
  }

  /**
   * Only local state is set here, so this path never creates the REST API or any XMPP service.
   */
  private MessageInfoPresenter injectMessageInfoPresenter(MessageInfoPresenter instance) {
    MessageInfoPresenter_MembersInjector.injectDatabase(instance, this.provideBowerDatabase$app_releaseProvider.get());
    MessageInfoPresenter_MembersInjector.injectAuthManager(instance, this.provideAuthManager$app_releaseProvider.get());
    return instance;
  }

  private ReplyPresenter injectReplyPresenter(ReplyPresenter instance) {
    ReplyPresenter_MembersInjector.injectDatabase(instance, this.provideBowerDatabase$app_releaseProvider.get());
    ReplyPresenter_MembersInjector.injectAuthManager(instance, this.provideAuthManager$app_releaseProvider.get());
    ReplyPresenter_MembersInjector.injectXmppSender(instance, this.provideXmppSender$app_releaseProvider.get());
    return instance;
  }

  /**
   * The database is the only service set. On a fresh component this reads the context once,
   * through the database factory.
   */
  private UserSelectionPresenter injectUserSelectionPresenter(UserSelectionPresenter instance) {
    UserSelectionPresenter_MembersInjector.injectDatabase(instance, this.provideBowerDatabase$app_releaseProvider.get());
    return instance;
  }

  /**
   * Five services are set here, as for the conversations presenter, but this presenter gets the
   * client rather than the receiver.
   */
  private ConversationDetailPresenter injectConversationDetailPresenter(ConversationDetailPresenter instance) {
    ConversationDetailPresenter_MembersInjector.injectDatabase(instance, this.provideBowerDatabase$app_releaseProvider.get());
    ConversationDetailPresenter_MembersInjector.injectXmppSender(instance, this.provideXmppSender$app_releaseProvider.get());
    ConversationDetailPresenter_MembersInjector.injectXmppClient(instance, this.provideXmppClient$app_releaseProvider.get());
    ConversationDetailPresenter_MembersInjector.injectAuthManager(instance, this.provideAuthManager$app_releaseProvider.get());
    ConversationDetailPresenter_MembersInjector.injectApi(instance, this.provideRestApi$app_releaseProvider.get());
    return instance;
  }

  private NewGroupPresenter injectNewGroupPresenter(NewGroupPresenter instance) {
    NewGroupPresenter_MembersInjector.injectDatabase(instance, this.provideBowerDatabase$app_releaseProvider.get());
    NewGroupPresenter_MembersInjector.injectRestApi(instance, this.provideRestApi$app_releaseProvider.get());
    NewGroupPresenter_MembersInjector.injectAuthManager(instance, this.provideAuthManager$app_releaseProvider.get());
    NewGroupPresenter_MembersInjector.injectXmppClient(instance, this.provideXmppClient$app_releaseProvider.get());
    return instance;
  }

  /**
   * The receiver is fetched first. See the worked example at the receiver provider for everything
   * that one lookup creates on a fresh component.
   */
  private SettingsPresenter injectSettingsPresenter(SettingsPresenter instance) {
    SettingsPresenter_MembersInjector.injectXmppReceiver(instance, this.provideXmppReceiver$app_releaseProvider.get());
    SettingsPresenter_MembersInjector.injectAuthManager(instance, this.provideAuthManager$app_releaseProvider.get());
    SettingsPresenter_MembersInjector.injectApi(instance, this.provideRestApi$app_releaseProvider.get());
    return instance;
  }

  /**
   * Receives the receiver, so on a fresh component this presenter's injection also builds the
   * sender and client even though it is not handed them.
   */
  private AssistantPresenter injectAssistantPresenter(AssistantPresenter instance) {
    AssistantPresenter_MembersInjector.injectXmppReceiver(instance, this.provideXmppReceiver$app_releaseProvider.get());
    AssistantPresenter_MembersInjector.injectDatabase(instance, this.provideBowerDatabase$app_releaseProvider.get());
    AssistantPresenter_MembersInjector.injectAuthManager(instance, this.provideAuthManager$app_releaseProvider.get());
    return instance;
  }

  /**
   * Only the database and the auth manager are set, so no network service is created for this
   * screen.
   */
  private FavoriteMessagePresenter injectFavoriteMessagePresenter(FavoriteMessagePresenter instance) {
    FavoriteMessagePresenter_MembersInjector.injectDatabase(instance, this.provideBowerDatabase$app_releaseProvider.get());
    FavoriteMessagePresenter_MembersInjector.injectAuthManager(instance, this.provideAuthManager$app_releaseProvider.get());
    return instance;
  }

  /**
   * The sender is fetched before the database and the auth manager, and its creation caches both,
   * so the two following lookups return existing objects.
   */
  private SendAssistantPresenter injectSendAssistantPresenter(SendAssistantPresenter instance) {
    SendAssistantPresenter_MembersInjector.injectXmppSender(instance, this.provideXmppSender$app_releaseProvider.get());
    SendAssistantPresenter_MembersInjector.injectDatabase(instance, this.provideBowerDatabase$app_releaseProvider.get());
    SendAssistantPresenter_MembersInjector.injectAuthManager(instance, this.provideAuthManager$app_releaseProvider.get());
    return instance;
  }

  /**
   * Fetching the auth manager first creates only that service. The sender lookup then builds the
   * rest of its chain, reusing the auth manager.
   */
  private SingleAssistantMessagePresenter injectSingleAssistantMessagePresenter(SingleAssistantMessagePresenter instance) {
    SingleAssistantMessagePresenter_MembersInjector.injectAuthManager(instance, this.provideAuthManager$app_releaseProvider.get());
    SingleAssistantMessagePresenter_MembersInjector.injectXmppSender(instance, this.provideXmppSender$app_releaseProvider.get());
    SingleAssistantMessagePresenter_MembersInjector.injectDatabase(instance, this.provideBowerDatabase$app_releaseProvider.get());
    return instance;
  }

  /**
   * Only local storage and auth are set here.
   */
  private AssistantSentMessagesPresenter injectAssistantSentMessagesPresenter(AssistantSentMessagesPresenter instance) {
    AssistantSentMessagesPresenter_MembersInjector.injectDatabase(instance, this.provideBowerDatabase$app_releaseProvider.get());
    AssistantSentMessagesPresenter_MembersInjector.injectAuthManager(instance, this.provideAuthManager$app_releaseProvider.get());
    return instance;
  }

  /**
   * The sender's creation already caches the REST API, so the last line returns that same
   * instance.
   */
  private AssistantMessaageInfoPresenter injectAssistantMessaageInfoPresenter(AssistantMessaageInfoPresenter instance) {
    AssistantMessaageInfoPresenter_MembersInjector.injectDatabase(instance, this.provideBowerDatabase$app_releaseProvider.get());
    AssistantMessaageInfoPresenter_MembersInjector.injectAuthManager(instance, this.provideAuthManager$app_releaseProvider.get());
    AssistantMessaageInfoPresenter_MembersInjector.injectXmppSender(instance, this.provideXmppSender$app_releaseProvider.get());
    AssistantMessaageInfoPresenter_MembersInjector.injectRestApi(instance, this.provideRestApi$app_releaseProvider.get());
    return instance;
  }

  /**
   * Only the database and the auth manager are set, like the favorite-messages helper.
   */
  private ArchivedPresenter injectArchivedPresenter(ArchivedPresenter instance) {
    ArchivedPresenter_MembersInjector.injectDatabase(instance, this.provideBowerDatabase$app_releaseProvider.get());
    ArchivedPresenter_MembersInjector.injectAuthManager(instance, this.provideAuthManager$app_releaseProvider.get());
    return instance;
  }

  /**
   * Same two services as the archived-conversations helper.
   */
  private ChatBackupsPresenter injectChatBackupsPresenter(ChatBackupsPresenter instance) {
    ChatBackupsPresenter_MembersInjector.injectDatabase(instance, this.provideBowerDatabase$app_releaseProvider.get());
    ChatBackupsPresenter_MembersInjector.injectAuthManager(instance, this.provideAuthManager$app_releaseProvider.get());
    return instance;
  }

  /**
   * The auth manager is the only service set, so this presenter triggers creation of nothing else.
   */
  private RecoverChatBackupsPresenter injectRecoverChatBackupsPresenter(RecoverChatBackupsPresenter instance) {
    RecoverChatBackupsPresenter_MembersInjector.injectAuthManager(instance, this.provideAuthManager$app_releaseProvider.get());
    return instance;
  }

  /**
   * Each of the four settings sub-screen helpers from here down to the notifications helper sets
   * the auth manager, the API and the client. They all share the instances cached in this
   * component.
   */
  private SettingsAccountPresenter injectSettingsAccountPresenter(SettingsAccountPresenter instance) {
    SettingsAccountPresenter_MembersInjector.injectAuthManager(instance, this.provideAuthManager$app_releaseProvider.get());
    SettingsAccountPresenter_MembersInjector.injectApi(instance, this.provideRestApi$app_releaseProvider.get());
    SettingsAccountPresenter_MembersInjector.injectXmppClient(instance, this.provideXmppClient$app_releaseProvider.get());
    return instance;
  }

  private SettingsAccountPrivacyPresenter injectSettingsAccountPrivacyPresenter(SettingsAccountPrivacyPresenter instance) {
    SettingsAccountPrivacyPresenter_MembersInjector.injectAuthManager(instance, this.provideAuthManager$app_releaseProvider.get());
    SettingsAccountPrivacyPresenter_MembersInjector.injectApi(instance, this.provideRestApi$app_releaseProvider.get());
    SettingsAccountPrivacyPresenter_MembersInjector.injectXmppClient(instance, this.provideXmppClient$app_releaseProvider.get());
    return instance;
  }

  /**
   * This helper and the conversation-detail helper are the two that set five services, including
   * both the client and the sender, which share one client.
   */
  private BlockedUsersPresenter injectBlockedUsersPresenter(BlockedUsersPresenter instance) {
    BlockedUsersPresenter_MembersInjector.injectDatabase(instance, this.provideBowerDatabase$app_releaseProvider.get());
    BlockedUsersPresenter_MembersInjector.injectAuthManager(instance, this.provideAuthManager$app_releaseProvider.get());
    BlockedUsersPresenter_MembersInjector.injectApi(instance, this.provideRestApi$app_releaseProvider.get());
    BlockedUsersPresenter_MembersInjector.injectXmppClient(instance, this.provideXmppClient$app_releaseProvider.get());
    BlockedUsersPresenter_MembersInjector.injectXmppSender(instance, this.provideXmppSender$app_releaseProvider.get());
    return instance;
  }

  private SettingsDataAndStoragePresenter injectSettingsDataAndStoragePresenter(SettingsDataAndStoragePresenter instance) {
    SettingsDataAndStoragePresenter_MembersInjector.injectAuthManager(instance, this.provideAuthManager$app_releaseProvider.get());
    SettingsDataAndStoragePresenter_MembersInjector.injectApi(instance, this.provideRestApi$app_releaseProvider.get());
    SettingsDataAndStoragePresenter_MembersInjector.injectXmppClient(instance, this.provideXmppClient$app_releaseProvider.get());
    return instance;
  }

  private SettingsNotificationsPresenter injectSettingsNotificationsPresenter(SettingsNotificationsPresenter instance) {
    SettingsNotificationsPresenter_MembersInjector.injectAuthManager(instance, this.provideAuthManager$app_releaseProvider.get());
    SettingsNotificationsPresenter_MembersInjector.injectApi(instance, this.provideRestApi$app_releaseProvider.get());
    SettingsNotificationsPresenter_MembersInjector.injectXmppClient(instance, this.provideXmppClient$app_releaseProvider.get());
    return instance;
  }

  /**
   * Only the auth manager and the database are set, so no network service is created for this
   * screen.
   */
  private SettingsChatBackgroundPreviewPresenter injectSettingsChatBackgroundPreviewPresenter(SettingsChatBackgroundPreviewPresenter instance) {
    SettingsChatBackgroundPreviewPresenter_MembersInjector.injectAuthManager(instance, this.provideAuthManager$app_releaseProvider.get());
    SettingsChatBackgroundPreviewPresenter_MembersInjector.injectDatabase(instance, this.provideBowerDatabase$app_releaseProvider.get());
    return instance;
  }

  /**
   * Only the database is set. The auth manager is not created by this path unless another
   * injection already did so.
   */
  private ReminderMessagesPresenter injectReminderMessagesPresenter(ReminderMessagesPresenter instance) {
    ReminderMessagesPresenter_MembersInjector.injectDatabase(instance, this.provideBowerDatabase$app_releaseProvider.get());
    return instance;
  }

  private ReminderMessageInfoPresenter injectReminderMessageInfoPresenter(ReminderMessageInfoPresenter instance) {
    ReminderMessageInfoPresenter_MembersInjector.injectDatabase(instance, this.provideBowerDatabase$app_releaseProvider.get());
    ReminderMessageInfoPresenter_MembersInjector.injectAuthManager(instance, this.provideAuthManager$app_releaseProvider.get());
    return instance;
  }

  /**
   * Fetching the receiver first builds the full network chain on a fresh component, so the
   * database and auth-manager lookups that follow return cached objects.
   */
  private ReminderPurchasePresenter injectReminderPurchasePresenter(ReminderPurchasePresenter instance) {
    ReminderPurchasePresenter_MembersInjector.injectXmppReceiver(instance, this.provideXmppReceiver$app_releaseProvider.get());
    ReminderPurchasePresenter_MembersInjector.injectDatabase(instance, this.provideBowerDatabase$app_releaseProvider.get());
    ReminderPurchasePresenter_MembersInjector.injectAuthManager(instance, this.provideAuthManager$app_releaseProvider.get());
    return instance;
  }

  /**
   * Holds the one required input, the BaseView. The module setters accept an argument and discard
   * it, because every factory in initialize() is created without any module instance.
   */
  private static final class Builder implements PresenterInjector.Builder {
    /**
     * Stays null until baseView() is called, and build() checks for that.
     */
    private BaseView baseView;

    private Builder() {
    }

    /**
     * The argument is neither stored nor checked, so passing null or any configured NetworkModule
     * leaves the built component unchanged.
     */
    @Override
    public PresenterInjector.Builder networkModule(NetworkModule networkModule) {
      return this;
    }

    /**
     * A null is rejected at once by checkNotNull, which throws a NullPointerException, so build()
     * only ever sees a view set explicitly. Calling this again replaces the stored view.
     */
    @Override
    public PresenterInjector.Builder baseView(BaseView baseView) {
      this.baseView = Preconditions.checkNotNull(baseView);
      return this;
    }

    /**
     * Ignored like the network-module setter, because the context is derived from the BaseView
     * alone.
     */
    @Override
    public PresenterInjector.Builder contextModule(ContextModule contextModule) {
      return this;
    }

    /**
     * Ignored as well. The auth manager and the database are built only from the view-derived
     * context.
     */
    @Override
    public PresenterInjector.Builder localStorageModule(LocalStorageModule localStorageModule) {
      return this;
    }

    /**
     * Throws IllegalStateException, naming BaseView, when baseView() was never called. Each
     * successful call creates a new component with its own empty caches, so two components built
     * from one builder share the view but no services.
     */
    @Override
    public PresenterInjector build() {
      if (baseView == null) {
        throw new IllegalStateException(BaseView.class.getCanonicalName() + " must be set");
      }
      return new DaggerPresenterInjector(this);
    }
  }
}
