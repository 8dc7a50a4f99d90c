/*
 * Orders chat messages by their local message timestamp, earliest first. Though the class is
 * generic, it casts both arguments to LocalMessageUi, so any other type throws.
 */
package com.tallenia.bowerchat.ui.chat

import com.tallenia.bowerchat.model.room.LocalMessageUi

internal class MessageTimestampComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        o1 as LocalMessageUi
        o2 as LocalMessageUi
        return compareValues(o1.localMessage.messageTimeStamp, o2.localMessage.messageTimeStamp)
    }
}
