// Stands in for stfalcon chatkit's IDialog (library not served): one row of a DialogsList.
package com.stfalcon.chatkit.commons.models;

public interface IDialog<MESSAGE extends IMessage> {
    String getId();

    String getDialogPhoto();

    String getDialogName();

    MESSAGE getLastMessage();

    int getUnreadCount();
}
