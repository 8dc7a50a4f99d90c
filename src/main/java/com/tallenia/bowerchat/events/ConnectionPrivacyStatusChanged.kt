/*
 * Wraps a String-keyed HashMap of FriendUser, storing the given map reference rather than a copy.
 */
package com.tallenia.bowerchat.events

import com.tallenia.bowerchat.model.room.FriendUser

import java.util.HashMap

data class ConnectionPrivacyStatusChanged (val friends: HashMap<String, FriendUser>)
