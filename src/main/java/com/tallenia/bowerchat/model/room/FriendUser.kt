/*
 * Room entity for a contact, keyed by phone number with an index on jid. It also serves the chat
 * UI as an IUser: the id is the jid, the avatar is the picture URL and the name is the contact
 * name.
 */
package com.tallenia.bowerchat.model.room

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.stfalcon.chatkit.commons.models.IUser

@Entity(tableName = "frindUsers", indices = [Index(name = "jidIndex", value = ["jid"])])
data class FriendUser(
    @PrimaryKey
    var phoneNumber: String,
    var jid: String,
    val profilePictureURL: String?,
    val contactName: String,
    val status: String?,
    var lastSeen: Long,
    var createdByContact: Boolean
) : IUser {

    override fun getId(): String {
        return jid
    }

    override fun getAvatar(): String? {
        return profilePictureURL
    }

    override fun getName(): String {
        return contactName
    }

    companion object {
        /**
         * The phone number and display name are both the part before "@", so "12345@host" gives
         * "12345". lastSeen is -1 and createdByContact is false.
         */
        fun createEmptyUser(jid: JID): FriendUser {
            val phone = jid.split("@")[0]
            // create a empty user then
            val user = FriendUser(
                phone,
                jid,
                "",
                phone, "", -1L, false
            )
            return user
        }
    }

}
