package com.tallenia.bowerchat.model.room

typealias JID = String

typealias MessageId = String

/**
 * The root of a broadcast is a Message row; its copies to each member are listed in
 * ChannelMessages.
 */
typealias ChannelMessage = LocalMessage

/**
 * The root of a group message is a Message row; its per-member copies are SubGroupMessage rows.
 */
typealias GroupMessage = LocalMessage
