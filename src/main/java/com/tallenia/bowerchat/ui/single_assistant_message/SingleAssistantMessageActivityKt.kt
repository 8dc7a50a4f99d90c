/*
 * Parses a JSON string into a LocalMessage using a new Gson instance on each call.
 */
@file:JvmName("SingleAssistantMessageActivityKt")

package com.tallenia.bowerchat.ui.single_assistant_message

import com.google.gson.Gson
import com.tallenia.bowerchat.model.room.LocalMessage

fun String.toLocalMessage(): LocalMessage {
    return Gson().fromJson(this, LocalMessage::class.java)
}
