package com.tallenia.bowerchat.database

import android.content.Context
import android.content.SharedPreferences

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.events.UserPremiumReminderStatusChanged
import com.tallenia.bowerchat.events.UserPremiumStatusChanged
import com.tallenia.bowerchat.model.User

import org.greenrobot.eventbus.EventBus

//purpose : This  class used for global management all data which is store in shared preferences
class AuthManager(context: Context) {
    /**
     * The companion getters open this same "auth_manager" file by name, so the file name and keys
     * must stay in sync with them.
     */
    var preference: SharedPreferences = context.getSharedPreferences("auth_manager", Context.MODE_PRIVATE)

    var moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    companion object {

        fun getJid(context: Context): String {
            val phoneNumber = context.getSharedPreferences("auth_manager", Context.MODE_PRIVATE).getString("phone_number", "")!!
            return Constants.getJid(phoneNumber)
        }

        fun getToken(context: Context): String {
            return context.getSharedPreferences("auth_manager", Context.MODE_PRIVATE).getString("token", "")!!
        }

        fun getPhoneNumber(context: Context): String {
            return context.getSharedPreferences("auth_manager", Context.MODE_PRIVATE).getString("phone_number", "")!!
        }

        // Creates a fresh AuthManager and reads the stored user, so this throws if no user has
        // been saved yet. Only isPremium == 1 counts as premium.
        fun getIsPremium(context: Context): Boolean {
            val authManager = AuthManager(context)
            var isPremium: Boolean? = false
            val user = authManager.user
            isPremium = user.isPremium == 1
            return isPremium
        }

        fun getIsPremiumReminder(context: Context): Boolean {
            val authManager = AuthManager(context)
            var isPremiumReminder: Boolean? = false
            val user = authManager.user
            isPremiumReminder = user.isPremiumReminder == 1
            return isPremiumReminder
        }
    }

    // checks for push token status
    fun isPushTokenSent(): Boolean {
        return preference.getBoolean("push_token_sent", false)
    }
    // puts the push token status
    fun pushTokenSent() {
        // commit() writes synchronously on the calling thread, as every setter here does except
        // clearEverything.
        preference.edit().putBoolean("push_token_sent", true).commit()
    }

    // checks for app version status
    fun isAppVersionSent(): Boolean {
        return preference.getBoolean("app_version_sent", false)
    }

    // puts the app version status
    fun appVersionSent() {
        preference.edit().putBoolean("app_version_sent", true).commit()
    }
    // sets the authnetication token
    fun setToken(token: String) {
        preference.edit().putString("token", token).commit()
    }
    // checks whether a token is stored
    fun hasToken(): Boolean {
        // Only checks that the key exists. The token property below forces a non-null read and
        // throws when the key is missing.
        return preference.contains("token")
    }
    // sets status of the user
    fun setStatus(status: String) {
        // Read-modify-write of the whole stored user JSON, so a user must already have been saved.
        val user = user
        user.status = status
        setUser(user)
    }
    // returns the token
    val token: String
        get() = preference.getString("token", null)!!

    //checks for recover backup status
    fun shouldShowRecoverBackupShow(): Boolean {
        return preference.getBoolean("show_recover_backup", true)
    }

    // sets the recover backup status
    fun recoverBackupShown() {
        preference.edit().putBoolean("show_recover_backup", false).commit()
    }
    // whether the app is opened for the first time
    val isFirstOpen: Boolean
        get() = preference.getBoolean("is_first", true)
    // sets the status for app opening
    fun appOpened() {
        preference.edit().putBoolean("is_first", false).commit()
    }
    // sets the status for app to turn on as first time user
    fun appOpenedRevert() {
        preference.edit().putBoolean("is_first", true).commit()
    }
    // sets the phone number
    fun setPhoneNumber(phone: String?) {
        // Passing null removes the key, after which phoneNumber returns its default.
        preference.edit().putString("phone_number", phone).commit()
    }
    // returns the phone number
    val phoneNumber: String
        get() = preference.getString("phone_number", "")!!

    // back up drive frequency schedule setters and getters
    var googleDriveBackupSchedule: Int
        get() = preference.getInt("google_drive_backup_schedule", 1)
        set(schedule) {
            preference.edit().putInt("google_drive_backup_schedule", schedule).commit()
        }
    // backup only status for wifi
    var googleDriveBackupWifiOnly: Boolean
        get() = preference.getBoolean("google_drive_backup_wifi_only", true)
        set(wifiOnly) {
            preference.edit().putBoolean("google_drive_backup_wifi_only", wifiOnly).commit()
        }

    //setter and getter for including media in backup or not
    var includesMediaInBackup: Boolean
        get() = preference.getBoolean("include_media_in_backup", false)
        set(include) {
            preference.edit().putBoolean("include_media_in_backup", include).commit()
        }
    // sets whether push notifications are blocked
    fun setBlockPushNotifications(value: Boolean) {
        preference.edit().putBoolean("blockPushNotifications", value).commit()
    }
    // returns the status for push notifications
    val isPushNotificationsBlocked: Boolean
        get() = preference.getBoolean("blockPushNotifications", false)
    // setter getter for status privacy
    var privacyShowStatus: Int
        get() = preference.getInt("showStatus", 0)
        set(value) {
            preference.edit().putInt("showStatus", value).commit()
        }
    //setter getter for profile picture privacy
    var privacyShowProfilePicture: Int
        get() = preference.getInt("showProfilePicture", 0)
        set(value) {
            preference.edit().putInt("showProfilePicture", value).commit()
        }
    // setter getter for last seen privacy
    var privacyLastSeenEnabled: Int
        get() = preference.getInt("lastSeenEnabled", 0)
        set(value) {
            preference.edit().putInt("lastSeenEnabled", value).commit()
        }
    // auto download setting for mobile network
    var mobileNetworkAutoDownloads: MutableSet<String>
        get() = preference.getStringSet("mobileNetworkAutoDownloads", LinkedHashSet<String>()) as MutableSet<String>
        set(value) {
            // Store a fresh set rather than the one returned by the getter. SharedPreferences does
            // not allow modifying that instance, and writing back the same object may not be
            // persisted.
            preference.edit().putStringSet("mobileNetworkAutoDownloads", value).commit()
        }
    // bool var for autoload photo, videos and audio from mobile data
    val isMobilePhotoAllowed: Boolean
        get() = mobileNetworkAutoloadEnabled("0")
    val isMobileAudioAllowed: Boolean
        get() = mobileNetworkAutoloadEnabled("1")
    val isMobileVideoAllowed: Boolean
        get() = mobileNetworkAutoloadEnabled("2")
    val isMobileDocumentAllowed: Boolean
        get() = mobileNetworkAutoloadEnabled("3")

    /**
     * Set entries are the strings "0" photo, "1" audio, "2" video and "3" document, as used by the
     * properties above.
     */
    private fun mobileNetworkAutoloadEnabled(key: String): Boolean {
        val downloads = mobileNetworkAutoDownloads
                ?: return false
        return downloads.contains(key)
    }
    // auto download setting for wifi network
    var wifiNetworkAutoDownloads: MutableSet<String>
        get() = preference.getStringSet("wifiNetworkAutoDownloads", LinkedHashSet<String>()) as MutableSet<String>
        set(value) {
            preference.edit().putStringSet("wifiNetworkAutoDownloads", value).commit()
        }
    // bool var for autoload photo, videos and audio from wifi
    val isWifiPhotoAllowed: Boolean
        get() = wifiNetworkAutoloadEnabled("0")
    val isWifiAudioAllowed: Boolean
        get() = wifiNetworkAutoloadEnabled("1")
    val isWifiVideoAllowed: Boolean
        get() = wifiNetworkAutoloadEnabled("2")
    val isWifiDocumentAllowed: Boolean
        get() = wifiNetworkAutoloadEnabled("3")

    /**
     * Same "0".."3" key scheme as the mobile network set.
     */
    private fun wifiNetworkAutoloadEnabled(key: String): Boolean {
        val downloads = wifiNetworkAutoDownloads
                ?: return false
        return downloads.contains(key)
    }
    //returns the jid
    val jid: String
        get() = Constants.getJid(phoneNumber)
    // returns the chat background resource string
    var chatBackgroundResourceString: String?
        get() = preference.getString("chatBackgroundResourceString", null)
        set(backgroundResourceString) {
            preference.edit().putString("chatBackgroundResourceString", backgroundResourceString).commit()
        }
    //stores the user data as json
    fun setUser(data: User?) {
        val json = moshi.adapter(User::class.java)
                .toJson(data)
        preference.edit().putString("user", json).commit()
    }
    //returns the user info
    val user: User
        get() {
            // Throws when no user is stored or the JSON parses to null, so check hasUser() first.
            return moshi.adapter<User>(User::class.java)
                        .fromJson(preference.getString("user", null))!!
        }
    //checks that user has data or not
    fun hasUser(): Boolean {
        return preference.contains("user")
    }
    //sets profile image of the user
    fun setProfileImage(profileImageUrl: String) {
        val user = user
        user.profilePictureURL = profileImageUrl
        setUser(user)
    }
    // sets the user name of the user
    fun setUserName(username: String) {
        val user = user
        user.name = username
        setUser(user)
    }
    // sets the user status regarding the premium
    fun setUserPremium(value: Boolean, expireDate: Long) {
        val user = user
        val beforeSetting = user.isPremium == 1
        // An expire date of 0 keeps the previously stored date only when enabling, while disabling
        // always stores the given value. For example, (true, 0) leaves the old date and (false, 0)
        // stores "0".
        if (value && expireDate!=0L) {
            user.expireDate = expireDate.toString()
        } else if (!value) {
            user.expireDate = expireDate.toString()
        }
        user.isPremium = if (value) 1 else 0
        setUser(user)

        // The event is posted only when the flag actually changes, and after setUser, so
        // subscribers reading the user see the new value.
        if (beforeSetting != value) {
            EventBus.getDefault().post(UserPremiumStatusChanged(value))
        }
    }
    // sets the reminder status for the user
    fun setUserPremiumReminder(value: Boolean, expireDate: Long) {
        val user = user
        val beforeSetting = user.isPremiumReminder == 1
        // Same rules as setUserPremium, so 0 keeps the old reminder date only when enabling.
        if (value && expireDate!=0L){
            user.expireDateReminder = expireDate.toString()
        }else if (!value){
            user.expireDateReminder = expireDate.toString()
        }
        user.isPremiumReminder = if (value) 1 else 0
        setUser(user)
        if (beforeSetting != value) {
            EventBus.getDefault().post(UserPremiumReminderStatusChanged(value))
        }
    }
    // clears all stored preferences
    fun clearEverything() {
        // apply() writes to disk asynchronously, unlike the commit() calls elsewhere, but reads
        // right after already see the cleared values. This also removes the user and token, so
        // their getters throw until they are set again, and isFirstOpen returns true.
        preference.edit().clear().apply()
    }
}
