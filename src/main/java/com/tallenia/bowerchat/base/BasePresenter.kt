/*
 * Gives every screen presenter a shared base that holds its view, builds a dependency injection
 * component from that view and three modules, and injects the concrete presenter as soon as it is
 * constructed. Construction order matters: the injector property is built first, then the init
 * block dispatches on the runtime type so that the component's type-specific inject overload fills
 * the subclass's fields. The base also offers a combined runtime permission check against the
 * view's context. Two empty lifecycle hooks let subclasses react when their view is created or
 * destroyed.
 */
package com.tallenia.bowerchat.base

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import com.tallenia.bowerchat.injection.component.DaggerPresenterInjector
import com.tallenia.bowerchat.injection.component.PresenterInjector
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

// base presenter class which will be extended by presenter class.
abstract class BasePresenter<out V : BaseView>(val view: V) {
    /**
     * Public and created per instance, so every subclass and any code holding a presenter can read
     * it.
     */
    val API_KEY = "YOUR_API_KEY"

    // initialize dagger builder and build the presenter component
    private val injector: PresenterInjector = DaggerPresenterInjector
        .builder()
        .baseView(view)
        .contextModule(ContextModule)
        .networkModule(NetworkModule)
        .localStorageModule(LocalStorageModule)
        .build()

    /**
     * Runs after the injector property above because Kotlin runs property initializers and init
     * blocks in declaration order; placed above it, inject would see an uninitialized injector. It
     * also runs before any subclass property initializers, so a subclass field declared with an
     * initial value would overwrite what was injected here; injected fields should therefore be
     * lateinit or left without an initializer.
     */
    init {
        inject()
    }

    // inject the dependencies of the concrete presenter
    private fun inject() {
        // Each branch smart-casts this to one concrete presenter type, so the compiler picks the
        // component's matching inject overload. The when has no else branch, so a presenter type
        // not listed here is silently left uninjected, and a new presenter needs its own branch.
        // Branches are tested top to bottom, so if one listed presenter extended another, only the
        // first matching branch would run.
        when (this) {
            is SplashPresenter ->
                injector.inject(this)
            is AuthPresenter ->
                injector.inject(this)
            is OtpPresenter ->
                injector.inject(this)
            is ConversationsPresenter ->
                injector.inject(this)
            is FirstRegisterProfilePresenter ->
                injector.inject(this)
            is ContactListPresenter ->
                injector.inject(this)
            is ChatPresenter ->
                injector.inject(this)
            is MessageInfoPresenter ->
                injector.inject(this)
            is ReplyPresenter ->
                injector.inject(this)
            is UserSelectionPresenter ->
                injector.inject(this)
            is ConversationDetailPresenter ->
                injector.inject(this)
            is NewGroupPresenter ->
                injector.inject(this)
            is FullscreenMediaPresenter ->
                injector.inject(this)
            is SettingsPresenter ->
                injector.inject(this)
            is AssistantPresenter ->
                injector.inject(this)
            is FavoriteMessagePresenter ->
                injector.inject(this)
            is SendAssistantPresenter ->
                injector.inject(this)
            is SingleAssistantMessagePresenter ->
                injector.inject(this)
            is AssistantSentMessagesPresenter ->
                injector.inject(this)
            is AssistantMessaageInfoPresenter ->
                injector.inject(this)
            is ArchivedPresenter ->
                injector.inject(this)
            is ChatBackupsPresenter ->
                injector.inject(this)
            is RecoverChatBackupsPresenter ->
                injector.inject(this)
            is SettingsAccountPresenter ->
                injector.inject(this)
            is SettingsAccountPrivacyPresenter ->
                injector.inject(this)
            is BlockedUsersPresenter ->
                injector.inject(this)
            is SettingsDataAndStoragePresenter ->
                injector.inject(this)
            is SettingsNotificationsPresenter ->
                injector.inject(this)
            is SettingsChatBackgroundPreviewPresenter ->
                injector.inject(this)
            is CustomNotificationPresenter ->
                injector.inject(this)
            is ReminderMessagesPresenter ->
                injector.inject(this)
            is ReminderMessageInfoPresenter ->
                injector.inject(this)
            is ReminderPurchasePresenter ->
                injector.inject(this)
        }
    }

    // checks the external storage, contacts and phone state permissions
    fun permissionsGranted(): Boolean {
        // Below Android 6.0 these permissions are granted at install time, so no runtime check is
        // needed and the method reports success.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }

        // The view object itself must be a Context, such as an Activity that implements the view.
        // A view that only supplies a context through getContext would make this cast throw
        // ClassCastException.
        if (ContextCompat.checkSelfPermission((view as Context), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return false
        }

        if (ContextCompat.checkSelfPermission((view as Context), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // Each check returns on the first denied permission, so false does not say which of
            // the three is missing; a caller that needs to know must check again.
            return false
        }

        if (ContextCompat.checkSelfPermission((view as Context), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return false
        }

        // Reached only when storage, contacts and phone state permissions are all granted.
        return true
    }
    //when view loads on ui then this method will be called
    open fun onViewCreated() {
    }

    //when view destroy from ui then this method will called
    open fun onViewDestroyed() {
    }
}
