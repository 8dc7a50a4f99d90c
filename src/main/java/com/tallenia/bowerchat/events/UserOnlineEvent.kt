/*
 * Bundles a sender jid with two flags; equality needs all three fields matching.
 */
package com.tallenia.bowerchat.events

data class UserOnlineEvent(val fromJid: String, val isOnline: Boolean, val fromXmpp: Boolean)
