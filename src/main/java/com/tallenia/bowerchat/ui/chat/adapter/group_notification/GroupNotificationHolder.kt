/*
 * Builds the text line shown for a group system message, chosen by its stanza type and by whether
 * the signed-in user, as given by AuthManager.getJid, is the actor or the target. Both group
 * notification view holders call getGroupTextMessage on every bind, so the strings are resolved
 * from resources each time a row is shown. Contact names come from getContactName, applied to the
 * part of a JID before the @.
 */
package com.tallenia.bowerchat.ui.chat.adapter.group_notification

import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.network.xmpp.StanzaType
import com.tallenia.bowerchat.network.xmpp.getContactName

/**
 * Returns an empty string for any stanza type not listed, so the row shows no text rather than
 * failing.
 */
fun getGroupTextMessage(localMessage: LocalMessage): String {
    // Needs the application instance for both the resource strings and the signed-in user's JID;
    // if none is available the call throws.
    val application = BaseApplication.getApplication() ?: throw NullPointerException()
    // The sender's name is looked up from the local part of fromId, so alice@host gives alice; a
    // fromId without @ is passed whole.
    val sender = getContactName(application, localMessage.fromId.split("@")[0])

    return when {
        localMessage.stanzaType == StanzaType.FIRST_TIME_ADDED -> {
            when {
                // For this type the content fills the group-name slot of the string, and an own
                // fromId means the user created the group rather than being added to it.
                localMessage.fromId == AuthManager.getJid(application) -> {
                    application.getString(R.string.you_created_group, localMessage.content)
                }
                else -> {
                    application.getString(R.string.you_are_added_to_group, sender, localMessage.content)
                }
            }
        }
        localMessage.stanzaType == StanzaType.UPDATE_GROUP_PICTURE -> {
            when {
                localMessage.fromId == AuthManager.getJid(application) -> application.getString(R.string.you_updated_group_picture)
                else -> {
                    application.getString(R.string.updated_group_picture, sender)
                }
            }
        }
        localMessage.stanzaType == StanzaType.ADD_USER -> {
            // For member changes the content holds the affected user's JID, and only its local
            // part is used for the displayed name.
            val addedContact = getContactName(application, localMessage.content.split("@")[0])

            when {
                localMessage.fromId == AuthManager.getJid(application) -> application.getString(R.string.you_add_group_user, addedContact)
                else -> {
                    application.getString(R.string.add_group_user, sender, addedContact)
                }
            }
        }
        localMessage.stanzaType == StanzaType.CHANGE_ADMIN -> {
            val newAdminContact = getContactName(application, localMessage.content.split("@")[0])
            when {
                // The target check comes first, so a message naming the signed-in user as the new
                // admin shows make_admin_you even when that user sent it.
                localMessage.content == AuthManager.getJid(application) -> application.getString(R.string.make_admin_you)
                localMessage.fromId == AuthManager.getJid(application) -> application.getString(R.string.you_make_admin_group_user, newAdminContact)
                else -> {
                    application.getString(R.string.make_admin_group_user, sender, newAdminContact)
                }
            }
        }
        localMessage.stanzaType == StanzaType.ADD_ADMIN -> {
            val newAdminContact = getContactName(application, localMessage.content.split("@")[0])
            when {
                localMessage.content == AuthManager.getJid(application) -> application.getString(R.string.make_admin_you)
                localMessage.fromId == AuthManager.getJid(application) -> application.getString(R.string.you_make_admin_group_user, newAdminContact)
                else -> {
                    application.getString(R.string.make_admin_group_user, sender, newAdminContact)
                }
            }
        }
        localMessage.stanzaType == StanzaType.DELETE_GROUP_USER -> {
            // deleteContact is used only when someone else was removed; the self-removal branch
            // below is tested first, so it wins over the you-deleted text.
            val deleteContact = getContactName(application, localMessage.content.split("@")[0])
            when {
                // the user removed themselves, i.e. left the group
                localMessage.fromId == localMessage.content -> {
                    when {
                        localMessage.fromId == AuthManager.getJid(application) -> application.getString(R.string.exit_group_user_you)
                        else -> {
                            application.getString(R.string.exit_group_user, sender)
                        }
                    }
                }
                localMessage.fromId == AuthManager.getJid(application) -> application.getString(R.string.you_delete_group_user, deleteContact)
                else -> {
                    application.getString(R.string.delete_group_user, sender, deleteContact)
                }
            }
        }
        localMessage.stanzaType == StanzaType.UPDATE_GROUP_NAME -> {
            when {
                // Here the content is the new group name and is put into the string as it is.
                localMessage.fromId == AuthManager.getJid(application) -> application.getString(R.string.you_update_group_name, localMessage.content)
                else -> {
                    application.getString(R.string.update_group_name, sender, localMessage.content)
                }
            }
        }
        else -> ""
    }
}
