/*
 * Delivery states of a message: waiting, sent, received, seen or failed.
 */
package com.tallenia.bowerchat.network.xmpp;

public enum MessageStatus {
    WAITING,
    SENT,
    RECEIVED,
    SEEN,
    FAIL
}
