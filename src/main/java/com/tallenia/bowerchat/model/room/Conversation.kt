/*
 * Room entity for one chat conversation. Its type is fixed by the constructor used: the
 * five-argument one makes a CHANNEL, the one taking group name, admins and picture makes a GROUP,
 * and the one taking createdByUser makes a USER. Membership lives in two mutable lists, users_jid
 * and groupAdmins. Every member operation below edits one or both of these in place, and getUsers
 * merges them. Message and user lookups hand the conversation id to a DAO. The name and getImage
 * methods pick what to display from conversationType.
 */
package com.tallenia.bowerchat.model.room

import android.content.Context
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey
import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.database.FriendUserDao
import com.tallenia.bowerchat.database.MessageDao
import com.tallenia.bowerchat.network.xmpp.ConversationType
import com.tallenia.bowerchat.network.xmpp.getContactName
import com.tallenia.bowerchat.utils.ChannelNameHelper
import io.reactivex.Flowable

/**
 * id : can be JID
 * users : can be one, channel : multiple
 */
@Entity(
    tableName = "conversations",
    indices = [Index(name = "convIDIndex", value = ["id"])]
)
class Conversation {
    @ColumnInfo(name = "id")
    @PrimaryKey(autoGenerate = false)
    var id: String // Equal to JID

    /**
     * Edited in place by addUser, deleteUser, removeUser and exitGroup. getUsersSync replaces it
     * with a deduplicated list merged with groupAdmins.
     */
    @ColumnInfo(name = "usersId") // includes admins!!
    var users_jid: ArrayList<JID>

    /**
     * Ignored by Room, so it only ever holds in-memory state and is null after a load.
     */
    @Ignore
    var composing: String? = null

    @ColumnInfo(name = "create_date")
    var createDate: Long

    @ColumnInfo(name = "is_Archived")
    var isArchived: Boolean

    @ColumnInfo(name = "lastUpdate")
    var lastUpdate: Long

    @ColumnInfo(name = "conversationType")
    var conversationType: ConversationType

    @ColumnInfo(name = "pdCreatedUser")
    var createdByUser: Boolean // you Created it or not -> related to Contacts

    // group data
    @ColumnInfo(name = "Group_Name")
    var groupName: String

    /**
     * The channel and user constructors leave this empty. A JID may sit here and in users_jid at
     * the same time, which getUsers collapses.
     */
    @ColumnInfo(name = "Group_Admins_Id")
    var groupAdmins: ArrayList<JID>

    @ColumnInfo(name = "Group_Picture")
    var groupPicture: String

    /**
     * Channel form. It has no group data and marks the conversation as created by this user.
     */
    @Ignore
    constructor(
        id: String,
        users_jid: ArrayList<String>,
        createDate: Long,
        isArchived: Boolean,
        lastUpdate: Long
    ) {
        this.id = id
        this.users_jid = users_jid
        this.createDate = createDate
        this.isArchived = isArchived
        this.lastUpdate = lastUpdate
        conversationType = ConversationType.CHANNEL
        createdByUser = true
        groupName = ""
        groupAdmins = arrayListOf()
        groupPicture = ""
    }

    constructor(
        id: String,
        users_jid: ArrayList<String>,
        createDate: Long,
        isArchived: Boolean,
        lastUpdate: Long,
        groupName: String,
        groupAdmins: ArrayList<JID>,
        groupPicture: String
    ) {
        this.id = id
        this.users_jid = users_jid
        this.createDate = createDate
        this.isArchived = isArchived
        this.lastUpdate = lastUpdate
        this.conversationType = ConversationType.GROUP
        createdByUser = true
        this.groupName = groupName
        this.groupAdmins = groupAdmins
        this.groupPicture = groupPicture
    }

    /**
     * User form. It is the only constructor that lets the caller set createdByUser; group fields
     * are left blank.
     */
    @Ignore
    constructor(
        id: String,
        users_jid: ArrayList<JID>,
        createDate: Long,
        isArchived: Boolean,
        lastUpdate: Long,
        createdByUser: Boolean
    ) {
        this.id = id
        this.users_jid = users_jid
        this.createDate = createDate
        this.isArchived = isArchived
        this.lastUpdate = lastUpdate
        conversationType = ConversationType.USER
        this.createdByUser = createdByUser
        groupName = ""
        groupAdmins = arrayListOf()
        groupPicture = ""
    }

    /**
     * A HashSet is used so members and admins are unioned without duplicates, and order is lost.
     * For example, users [a, b] and admins [b, c] give three entries in no fixed order.
     */
    fun getUsers(): List<JID> {
        val list = HashSet<JID>()
        list.addAll(users_jid)
        list.addAll(groupAdmins)
        return list.toMutableList()
    }

    fun isGroup(): Boolean {
        return conversationType == ConversationType.GROUP
    }

    /**
     * The conversation id, not the member list, is what the DAO query receives.
     */
    @Ignore
    fun getUsers(dao: FriendUserDao): Flowable<List<FriendUser>> {
        return dao.getUsersByJids(id)
    }

    /**
     * Synchronized on this instance, so last-message lookups on one Conversation run one at a
     * time. The current wall-clock time is passed along with the id.
     */
    @Synchronized
    @Ignore
    fun getLastMessageSync(dao: MessageDao): LocalMessage? {
        return dao.getLastMessageSync(System.currentTimeMillis(), id)
    }

    @Synchronized
    @Ignore
    fun getLastMessageCanBeShownSync(dao: MessageDao): LocalMessage? {
        // The id is passed twice because the query takes it in two separate parameters.
        return dao.getLastMessageCanBeShownSync(
            System.currentTimeMillis(),
            id,
            id
        )
    }


    /**
     * Duplicates are ignored. Only users_jid changes, never groupAdmins.
     */
    fun addUser(user_jid: JID) {
        if (users_jid.contains(user_jid))
            return
        users_jid.add(user_jid)
    }

    /**
     * ArrayList.remove drops only the first occurrence in each list.
     */
    fun deleteUser(user_jid: JID) {
        users_jid.remove(user_jid)
        groupAdmins.remove(user_jid)
    }

    /**
     * Get users if this is user
     */
    @Ignore
    fun getUserSync(dao: FriendUserDao): ArrayList<FriendUser> {
        return ArrayList(
            dao.getUsersByJidsSync(id)
        )
    }

    /**
     * Get users if this is a group
     */
    @Ignore
    fun getUsersSync(dao: FriendUserDao): ArrayList<FriendUser> {
        val list = arrayListOf<FriendUser>()
        // This call mutates the entity. Admins are merged into users_jid and the list is replaced
        // by a deduplicated copy whose order is not fixed.
        users_jid.addAll(groupAdmins)
        users_jid =
            ArrayList(
            HashSet(users_jid).toMutableList()
            ) // make it unique...

        // A JID with no stored FriendUser gets a placeholder from createEmptyUser, so the result
        // has exactly one entry per distinct member JID.
        getUsers().forEach {
                var user = dao.getUserByJidSyncNullable(it)
                if (user == null) {
                    user = FriendUser.createEmptyUser(it)
                }
            list.add(user)
        }
        return list
    }

    @Ignore
    fun getUnreadMessaagesSync(dao: MessageDao, jid : String): Int {
        // The time bound is now plus 10,000 ms. For example, a clock at 1,000,000 passes
        // 1,010,000.
        return dao.getUnreadMessagesSync(id, jid,System.currentTimeMillis() + 10000)
    }


    /**
     * The reminder id is checked first, whatever the type. A USER conversation looks up the
     * contact by the part of the id before "@", so "12345@host" gives "12345". A CHANNEL
     * conversation shows its custom name, or else a count such as "3 recipients". Any other type
     * yields an empty string.
     */
    fun name(context: Context): String {
        if (Constants.reminder_conversation_id.equals(id))
            return context.getString(R.string.service_notifications)
        if (conversationType == ConversationType.USER) {
            val user = id.split("@")[0]
            return getContactName(
                context,
                user
            )
        } else if (conversationType == ConversationType.CHANNEL) {
            return if (ChannelNameHelper.hasCustomName(id))
                ChannelNameHelper.getCustomName(id)
            else
                users_jid.size.toString() + " " + context.getString(R.string.recipients)
        } else if (conversationType == ConversationType.GROUP) {
            return groupName
        }
        return ""
    }

    /**
     * A group with no picture gets the bundled asset. USER conversations and unknown types return
     * an empty string.
     */
    fun getImage(): String {
        if (conversationType == ConversationType.CHANNEL) {
            return "file:///android_asset/images/announce.png"
        } else if (conversationType == ConversationType.GROUP) {
            if (groupPicture == "") {
                return "file:///android_asset/images/group_icon.png"
            } else {
                return groupPicture
            }
        }

        return ""
    }

    fun isChannel(): Boolean {
        return conversationType == ConversationType.CHANNEL
    }

    /**
     * Removes the JID from both lists, like deleteUser and exitGroup.
     */
    fun removeUser(jid: JID) {
        users_jid.remove(jid)
        groupAdmins.remove(jid)
    }

    /**
     * Only the admin list grows. The JID is not added to users_jid, but getUsers still reports it.
     */
    fun addAdmin(jid: JID) {
        if (groupAdmins.contains(jid).not()) {
            groupAdmins.add(jid)
        }
    }

    fun exitGroup(jid: JID) {
        groupAdmins.remove(jid)
        users_jid.remove(jid)
    }


}
