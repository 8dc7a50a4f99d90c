package com.tallenia.bowerchat.events;

import com.tallenia.bowerchat.model.room.LocalMessage;

/**
 * Event fired to download the image file of a message.
 */

public class DownloadImageFileEvent {

    /**
     * Set once by the constructor. Null is not rejected.
     */
    LocalMessage localMessage;

    public DownloadImageFileEvent(LocalMessage message){
        this.localMessage = message;
    }

    public LocalMessage getLocalMessage() {
        return localMessage;
    }
}
