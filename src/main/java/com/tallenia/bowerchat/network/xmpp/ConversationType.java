/*
 * Kinds of conversation: a single user, a channel or a group.
 */
package com.tallenia.bowerchat.network.xmpp;

public enum ConversationType {
    USER,
    CHANNEL,
    GROUP
}
