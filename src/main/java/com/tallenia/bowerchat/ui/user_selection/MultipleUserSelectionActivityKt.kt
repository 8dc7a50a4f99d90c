/*
 * Collects each user's jid, in list order, into a new ArrayList, the type that Intent string-list
 * extras take.
 */
@file:JvmName("MultipleUserSelectionActivityKt")

package com.tallenia.bowerchat.ui.user_selection

import com.tallenia.bowerchat.model.room.FriendUser

fun List<FriendUser>.toStringArrayListJid(): ArrayList<String> {
  val list = arrayListOf<String>()
  this.forEach {
    list.add(it.jid)
  }
  return list
}
