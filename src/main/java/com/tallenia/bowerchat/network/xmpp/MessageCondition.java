/*
 * Conditions a message can carry: metadata, data, undo, edit or delete.
 */
package com.tallenia.bowerchat.network.xmpp;

public enum MessageCondition {
    METADATA,

    DATA,

    UNDO,

    EDIT,

    DELETE,

}
