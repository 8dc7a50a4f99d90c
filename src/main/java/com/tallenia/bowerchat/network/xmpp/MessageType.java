/*
 * Kinds of message entry: content such as text, media, location, contact or link, plus non-content
 * entries such as unread lines, typing, notifications and blocking.
 */
package com.tallenia.bowerchat.network.xmpp;

public enum MessageType {
    TEXT,
    IMAGE,
    CURRENT_LOCATION,
    CONTACT,
    VIDEO,
    DOCUMENT,
    LINK,
    AUDIO,
    IMAGE_WITH_TEXT,
    VIDEO_WITH_TEXT,
    PLACE_LOCATION,
    UNREAD_MESSAGE,
    UNDO_MESSAGE,
    USER_WRITING,
    GROUP_NOTIFICATION,
    MESSAGE_SECURITY,
    NONE,
    UNREAD_MESSAGES_GRAY_LINE,
    ASSISTANT_MESSAGE_DATE_COUNTDOWN,
    BLOCK_OPPONENT,
    UN_BLOCK_OPPONENT,
}
