/*
 * Holds a user's profile, settings and block lists. The JID and the phone number are each derived
 * from the other when one is missing. Both FriendUser conversions take the phone number from the
 * given jid, not from this user.
 */
package com.tallenia.bowerchat.model

import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.model.room.FriendUser

data class User(
    val id: String,
    var name: String,
    var phoneNumber: String?,
    val createdAt: Long,
    val jId: String?,
    var lastSeen: Long,
    val badgeCount: Long,
    val lastSeenEnabled: Int,
    val showProfilePicture: Int,
    val showStatus: Int,
    val showMessageAlert: Boolean,
    val showGroupAlert: Boolean,
    val messageVibration: Boolean,
    var profilePictureURL: String?,
    val online: Boolean,
    val groups: String,
    val readyMessages: String,
    val __v: Int,
    val appVersion: String,
    var isPremium: Int,
    var isPremiumReminder: Int,
    val os: String,
    var status: String,
    val fcmToken: String,
    val scheduledMessages: String,
    var expireDate: String,
    var expireDateReminder: String,
    var blocked: List<String>,
    var blockedBy: List<String>
) {
    val JID: String
        get() {
            // Falls back to building the JID from phoneNumber, so this throws if both jId and
            // phoneNumber are null.
            return jId ?: Constants.getJid(phoneNumber!!)
        }

    val phone: String
        get() {
            // Caches the derived number: "5551234@host" sets phoneNumber to "5551234", so later
            // reads skip the split.
            if (phoneNumber == null) {
                phoneNumber = JID.split("@")[0]
            }
            return phoneNumber!!
        }

    /**
     * Uses the caller's contactName, while picture, status and lastSeen are copied from this user.
     */
    internal fun toFriendUser(jid: String, contactName: String, createdByContact: Boolean): FriendUser {
        return FriendUser(
            phoneNumber = jid.toPhoneNumber(),
            jid = jid,
            profilePictureURL = profilePictureURL,
            contactName = contactName,
            status = status,
            lastSeen = lastSeen,
            createdByContact = createdByContact
        )
    }

    /**
     * With no contact name given, the contact name is the jid's phone part, e.g. "5551234@host"
     * gives "5551234".
     */
    fun toFriendUser(jid: String, createdByContact: Boolean): FriendUser {
        return FriendUser(
            phoneNumber = jid.toPhoneNumber(),
            jid = jid,
            profilePictureURL = profilePictureURL,
            contactName = jid.toPhoneNumber(),
            status = status,
            lastSeen = lastSeen,
            createdByContact = createdByContact
        )
    }
}
