/*
 * Adapts a stored message, or a conversation, to ChatKit's message and image interfaces so a chat
 * list can render it. The Conversation constructor sets only the conversation, and every other
 * constructor sets only the LocalMessage. The getters read whichever one is present. Text, sender
 * and image URL come only from the message. Boolean flags mark synthetic rows, and the two static
 * factories build such rows around placeholder messages.
 */
package com.tallenia.bowerchat.model.room;

import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;
import com.stfalcon.chatkit.commons.models.MessageContentType;
import com.tallenia.bowerchat.network.xmpp.MessageStatus;
import com.tallenia.bowerchat.network.xmpp.MessageType;

import java.util.Date;
import java.util.UUID;

public class LocalMessageUi implements IMessage, MessageContentType, MessageContentType.Image {

    /**
     * getText, getUser and getImageUrl read only this field.
     */
    private LocalMessage localMessage;

    /**
     * When present, this supplies the fallback id and takes priority for the creation time.
     */
    private Conversation channelConversation;

    private boolean isAssistantHeader;
    private boolean isUseforNewMessages;
    /**
     * Only the two-argument constructor sets this flag; the factories set the other two.
     */
    private boolean forceMessageTypeTop;

    public LocalMessageUi(LocalMessage localMessage) {
        this.localMessage = localMessage;
    }

    public LocalMessageUi(Conversation channelConversation) {
        this.channelConversation = channelConversation;
    }

    public LocalMessageUi(boolean isAssistantHeader, boolean isUseforNewMessages, LocalMessage localMessage) {
        this.isAssistantHeader = isAssistantHeader;
        this.isUseforNewMessages = isUseforNewMessages;
        this.localMessage = localMessage;
    }

    public LocalMessageUi(LocalMessage localMessage, boolean forceTopHeader) {
        this.localMessage = localMessage;
        this.forceMessageTypeTop = forceTopHeader;
    }

    public boolean isAssistantHeader() {
        return isAssistantHeader;
    }

    public boolean isUseforNewMessages() {
        return isUseforNewMessages;
    }

    public boolean isForceMessageTypeTop() {
        return forceMessageTypeTop;
    }

    public void setUseforNewMessages(boolean useforNewMessages) {
        isUseforNewMessages = useforNewMessages;
    }

    public LocalMessage getLocalMessage() {
        return localMessage;
    }

    @Override
    public String getId() {
        // Falls back to the conversation id when no message is wrapped.
        return localMessage != null ? localMessage.getId() : channelConversation.getId();
    }

    @Override
    public String getText() {
        // A conversation row returns an empty string. Otherwise each line break becomes an HTML
        // break, so "a\nb" becomes "a<br />b".
        if (localMessage == null)
            return "";
        else
            return localMessage.getContent().replace("\n", "<br />");
    }

    @Override
    public IUser getUser() {
        // Builds a fresh anonymous user on each call that carries only the sender id. The avatar
        // is always empty and the name is the fixed text "name".
        return new IUser() {
            @Override
            public String getId() {
                return localMessage == null ? "" : localMessage.getFromId();
            }

            @Override
            public String getAvatar() {
                return "";
            }

            @Override
            public String getName() {
                return "name";
            }
        };
    }

    @Override
    public Date getCreatedAt() {
        // The conversation's last update wins when present; otherwise the message timestamp is
        // used, both as milliseconds for Date.
        if (channelConversation != null) {
            return new Date(channelConversation.getLastUpdate());
        } else {
            return new Date(localMessage.getMessageTimeStamp());
        }
    }

    @Override
    public String getImageUrl() {
        if (localMessage.getType() == MessageType.IMAGE ||
                localMessage.getType() == MessageType.IMAGE_WITH_TEXT) {
            if (localMessage.getExtraImageFile() != null)
                return "file://" + localMessage.getExtraImageFile().getImage().getLocalFile().getPath();
            return localMessage.getThumbnailFromContent();
        } else if (localMessage.getType() == MessageType.VIDEO ||
                localMessage.getType() == MessageType.VIDEO_WITH_TEXT) {
            if (localMessage.getExtraVideoFile() != null) {
                // An attached video record without a video yields null, not the thumbnail.
                if (localMessage.getExtraVideoFile().hasVideo())
                    return "file://" + localMessage.getExtraVideoFile().getVideo().getLocalFile().getPath();
                else
                    return null;
            }
            return localMessage.getThumbnailFromContent();
        }
        // Any other message type has no image.
        return null;
    }

    /**
     * Builds a placeholder with the unread count as its extras (5 becomes "5"), a random UUID so
     * each bar gets its own id, SEEN status, sender "----" and the given time. The new-messages
     * flag is set.
     */
    public static LocalMessageUi createNewMessageBar(int unreadCount, long dateTime) {

        LocalMessage localMessage = new LocalMessage();

        localMessage.setExtras(String.valueOf(unreadCount));
        localMessage.setId(UUID.randomUUID().toString());
        localMessage.stts = MessageStatus.SEEN;
        localMessage.setFromId("----");
        localMessage.setType(MessageType.TEXT);
        localMessage.setContent("NEW_MESSAGE");
        localMessage.setMessageTimeStamp(dateTime);

        return new LocalMessageUi(false, true, localMessage);
    }

    /**
     * Builds the same placeholder but with no count, and sets the assistant-header flag instead.
     */
    public static LocalMessageUi createAssistantDateBar(long dateTime) {

        LocalMessage localMessage = new LocalMessage();

        localMessage.setId(UUID.randomUUID().toString());
        localMessage.stts = MessageStatus.SEEN;
        localMessage.setFromId("----");
        localMessage.setType(MessageType.TEXT);
        localMessage.setContent("NEW_MESSAGE");
        localMessage.setMessageTimeStamp(dateTime);

        return new LocalMessageUi(true, false, localMessage);
    }
}
