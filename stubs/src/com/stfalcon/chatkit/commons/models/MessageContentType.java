// Stands in for stfalcon chatkit's MessageContentType (library not served): marks messages with content.
package com.stfalcon.chatkit.commons.models;

public interface MessageContentType {
    /** A message whose image url, when not null, puts it in the image holders. */
    interface Image {
        String getImageUrl();
    }
}
