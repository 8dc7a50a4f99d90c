/*
 * Stores and queries FriendUser rows by jid or phone number. Single-value lookups use LIKE, which
 * ignores ASCII case and treats % and _ as wildcards, while the list overloads use IN, which
 * compares exactly.
 */
package com.tallenia.bowerchat.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.tallenia.bowerchat.model.room.FriendUser

import io.reactivex.Completable
import io.reactivex.Flowable

@Dao
interface FriendUserDao {
    /**
     * REPLACE overwrites a user with the same primary key; the Completable writes only when
     * subscribed.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertUser(user: FriendUser): Completable

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertUserSync(user: FriendUser)

    /**
     * Clears the whole table, with no filter.
     */
    @Query("delete from FriendUser")
    fun deleteAllUsers()

    @Delete
    fun delete(user: FriendUser)

    @Query("select * from FriendUser where jid like :jid")
    fun getUserByJidSync(jid: String):FriendUser

    /**
     * Returns null when no row matches, unlike getUserByJidSync, which declares a non-null type
     * for the same query.
     */
    @Query("select * from FriendUser where jid like :jid")
    fun getUserByJidSyncNullable(jid: String):FriendUser?

    @Query("select * from FriendUser where jid like '%' || :jid || '%'")
    fun getUsersByJids(jid: String): Flowable<List<FriendUser>>

    /**
     * Exact, case-sensitive match on each listed jid; an empty list returns no rows.
     */
    @Query("select * from FriendUser where jid in (:jidList)")
    fun getUsersByJidsSync(jidList: List<String>): MutableList<FriendUser>

    /**
     * Same name as the list overload but a substring match, so one jid fragment can return several
     * users.
     */
    @Query("select * from FriendUser where jid like '%' || :jid || '%'")
    fun getUsersByJidsSync(jid: String): MutableList<FriendUser>
    @Query("select count(jid) from FriendUser where jid like :currentJid")
    fun hasUser(currentJid: String): Int

    @Query("select * from FriendUser where phoneNumber like :phoneNumber")
    fun getUserByPhoneNumber(phoneNumber: String): Flowable<FriendUser>

    @Query("select * from FriendUser where phoneNumber like :phoneNumber")
    fun getUserByPhoneNumberSync(phoneNumber: String): FriendUser

    @Query("select * from FriendUser where phoneNumber in (:phoneNumbers)")
    fun getUsersByPhoneNumbers(phoneNumbers: MutableList<String>): Flowable<MutableList<FriendUser>>

    @Query("select * from FriendUser where jid not like :currentJid")
    fun getUsersSync(currentJid: String):MutableList<FriendUser>

    @Query("update FriendUser set profilePicture = :profilePicture where jid like :jid")
    fun updateUserProfilePicture(jid: String, profilePicture: String)

    @Query("update FriendUser set status = :status where jid like :jid")
    fun updateUserStatus(jid: String, status: String)

    /**
     * Writes lastSeen to every row whose jid matches; with no match nothing changes.
     */
    @Query("update friendUser set lastSeenDate = :lastSeen where jid like :jid")
    fun updateUserLastSeen(jid: String, lastSeen: Long)

    @Query("select * from FriendUser")
    fun getUsers(): Flowable<MutableList<FriendUser>>

}
