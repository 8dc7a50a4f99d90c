/*
 * Carries the LocalMessage of an image message to retry; the constructor sets it and
 * getLocalMessage returns it.
 */
package com.tallenia.bowerchat.events;

import com.tallenia.bowerchat.model.room.LocalMessage;

/**
 * Event fired to retry an image message.
 */

public class RetryImageMessageEvent {

    LocalMessage localMessage;

    public RetryImageMessageEvent(LocalMessage message){
        this.localMessage = message;
    }

    public LocalMessage getLocalMessage() {
        return localMessage;
    }
}
