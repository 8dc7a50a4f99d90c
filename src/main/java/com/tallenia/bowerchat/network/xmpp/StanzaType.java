/*
 * Kinds of stanza: new messages, typing, availability, status and message updates, group
 * administration and blocking.
 */
package com.tallenia.bowerchat.network.xmpp;

public enum StanzaType {
    NEW_MESSAGE,
    USER_WRITING,
    AVAILABILITY,
    MESSAGE_UPDATE,
    UPDATE_STATUS,
    ASSISTANT,
    UPDATE_GROUP_PICTURE,
    UPDATE_GROUP_NAME,
    DELETE_GROUP_USER,
    CHANGE_ADMIN,
    ADD_ADMIN,
    ADD_USER,
    FIRST_TIME_ADDED,
    OPPONENT_BLOCKING
}
