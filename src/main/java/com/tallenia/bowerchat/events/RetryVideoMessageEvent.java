/*
 * Carries the LocalMessage of a video message to retry; the constructor sets it and
 * getLocalMessage returns it.
 */
package com.tallenia.bowerchat.events;

import com.tallenia.bowerchat.model.room.LocalMessage;

/**
 * Event fired to retry a video message.
 */

public class RetryVideoMessageEvent {

    LocalMessage localMessage;

    public RetryVideoMessageEvent(LocalMessage message){
        this.localMessage = message;
    }

    public LocalMessage getLocalMessage() {
        return localMessage;
    }
}
