/*
 * Dagger component that fills the @Inject members of screen presenters. It is built with a
 * BaseView, and ContextModule derives the Context and Application from that view. Those two values
 * feed the storage and network bindings of LocalStorageModule and NetworkModule. After build(),
 * the caller passes a presenter to the inject overload for its own class, and Dagger assigns its
 * fields from the graph.
 */
package com.tallenia.bowerchat.injection.component

import com.tallenia.bowerchat.base.BaseView
import com.tallenia.bowerchat.injection.ChatScope
import com.tallenia.bowerchat.injection.module.ContextModule
import com.tallenia.bowerchat.injection.module.LocalStorageModule
import com.tallenia.bowerchat.injection.module.NetworkModule
import com.tallenia.bowerchat.ui.archived_conversations.ArchivedPresenter
import com.tallenia.bowerchat.ui.assistant.AssistantMessaageInfoPresenter
import com.tallenia.bowerchat.ui.assistant.AssistantPresenter
import com.tallenia.bowerchat.ui.assistant.AssistantSentMessagesPresenter
import com.tallenia.bowerchat.ui.auth.AuthPresenter
import com.tallenia.bowerchat.ui.blocked_users.BlockedUsersPresenter
import com.tallenia.bowerchat.ui.chat.ChatPresenter
import com.tallenia.bowerchat.ui.chat_backups.ChatBackupsPresenter
import com.tallenia.bowerchat.ui.chat_backups.RecoverChatBackupsPresenter
import com.tallenia.bowerchat.ui.contact_list.ContactListPresenter
import com.tallenia.bowerchat.ui.conversation.ConversationsPresenter
import com.tallenia.bowerchat.ui.conversation_detail.ConversationDetailPresenter
import com.tallenia.bowerchat.ui.conversation_detail.CustomNotificationPresenter
import com.tallenia.bowerchat.ui.favorite_messages.FavoriteMessagePresenter
import com.tallenia.bowerchat.ui.first_register_profile.FirstRegisterProfilePresenter
import com.tallenia.bowerchat.ui.forward.ReplyPresenter
import com.tallenia.bowerchat.ui.fullscreen_media.FullscreenMediaPresenter
import com.tallenia.bowerchat.ui.message_info.MessageInfoPresenter
import com.tallenia.bowerchat.ui.new_group.NewGroupPresenter
import com.tallenia.bowerchat.ui.otp.OtpPresenter
import com.tallenia.bowerchat.ui.reminder.ReminderMessageInfoPresenter
import com.tallenia.bowerchat.ui.reminder.ReminderMessagesPresenter
import com.tallenia.bowerchat.ui.reminder.ReminderPurchasePresenter
import com.tallenia.bowerchat.ui.send_asistant_message.SendAssistantPresenter
import com.tallenia.bowerchat.ui.settings.SettingsAccountPresenter
import com.tallenia.bowerchat.ui.settings.SettingsAccountPrivacyPresenter
import com.tallenia.bowerchat.ui.settings.SettingsChatBackgroundPreviewPresenter
import com.tallenia.bowerchat.ui.settings.SettingsDataAndStoragePresenter
import com.tallenia.bowerchat.ui.settings.SettingsNotificationsPresenter
import com.tallenia.bowerchat.ui.settings.SettingsPresenter
import com.tallenia.bowerchat.ui.single_assistant_message.SingleAssistantMessagePresenter
import com.tallenia.bowerchat.ui.splash.SplashPresenter
import com.tallenia.bowerchat.ui.user_selection.UserSelectionPresenter

import dagger.BindsInstance
import dagger.Component

import javax.inject.Singleton

@Singleton
@ChatScope
@Component(modules = [(ContextModule::class), (NetworkModule::class), (LocalStorageModule::class)])
interface PresenterInjector {

    fun inject(splashPresenter: SplashPresenter)
    fun inject(otpPresenter: OtpPresenter)
    fun inject(authPresenter: AuthPresenter)
    fun inject(firstRegisterProfilePresenter: FirstRegisterProfilePresenter)
    fun inject(archivedPresenter: ArchivedPresenter)
    fun inject(contactListPresenter: ContactListPresenter)
    fun inject(conversationPresenter: ConversationsPresenter)
    /**
     * Overload resolution happens at the call site. A presenter held in a variable of a broader
     * type, such as a shared base class, would not match any of these overloads.
     */
    fun inject(chatPresenter: ChatPresenter)
    fun inject(settingPresenter: SettingsPresenter)
    fun inject(settingsChatBackgroundPreviewPresenter: SettingsChatBackgroundPreviewPresenter)
    fun inject(conversationDetailPresenter: ConversationDetailPresenter)
    fun inject(messageInfoPresenter: MessageInfoPresenter)
    fun inject(settingsAccountPresenter: SettingsAccountPresenter)
    fun inject(settingsAccountPrivacyPresenter: SettingsAccountPrivacyPresenter)
    fun inject(blockedUsersPresenter: BlockedUsersPresenter)
    fun inject(newGroupPresenter: NewGroupPresenter)
    fun inject(settingsNotificationsPresenter: SettingsNotificationsPresenter)
    fun inject(chatBackupsPresenter: ChatBackupsPresenter)
    fun inject(recoverChatBackupsPresenter: RecoverChatBackupsPresenter)
    fun inject(settingsDataAndStoragePresenter: SettingsDataAndStoragePresenter)
    fun inject(customNotificationPresenter: CustomNotificationPresenter)
    fun inject(assistantPresenter: AssistantPresenter)
    fun inject(sendAssistantPresenter: SendAssistantPresenter)
    fun inject(favoriteMessagePresenter: FavoriteMessagePresenter)
    fun inject(fullscreenMediaPresenter: FullscreenMediaPresenter)
    fun inject(reminderMessagesPresenter: ReminderMessagesPresenter)
    fun inject(replyPresenter: ReplyPresenter)
    fun inject(userSelectionPresenter: UserSelectionPresenter)
    fun inject(singleAssistantMessagePresenter: SingleAssistantMessagePresenter)
    fun inject(assistantSentMessagesPresenter: AssistantSentMessagesPresenter)
    fun inject(reminderMessageInfoPresenter: ReminderMessageInfoPresenter)
    fun inject(assistantMessaageInfoPresenter: AssistantMessaageInfoPresenter)
    fun inject(reminderPurchasePresenter: ReminderPurchasePresenter)

    /**
     * Dagger generates the implementation of this builder. Each setter returns the builder so
     * calls can be chained before build().
     */
    @Component.Builder
    interface Builder {
        fun contextModule(contextModule: ContextModule?): Builder
        fun networkModule(networkModule: NetworkModule?): Builder
        fun localStorageModule(localStorageModule: LocalStorageModule?): Builder
        // The view bound here is the only source of Context in this graph. AuthManager,
        // BowerDatabase and FileDownloader therefore all receive this view's context.
        // ApplicationInjector and ServiceInjector instead receive a Context passed in directly.
        @BindsInstance
        fun baseView(baseView: BaseView?): Builder
        // Each call creates a separate graph. Values scoped with @Singleton, such as Retrofit, are
        // created again for every built component and are not shared with other presenters'
        // components. EventBus is still shared, because it comes from EventBus.getDefault().
        fun build(): PresenterInjector
    }
}
