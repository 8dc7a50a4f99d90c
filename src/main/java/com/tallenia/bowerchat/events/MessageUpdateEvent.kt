/*
 * Bundles where, a LocalMessage, isStatusUpdate defaulting to true, and timeStamp defaulting to
 * construction-time epoch milliseconds, so equal messages built at different milliseconds compare
 * unequal.
 */
package com.tallenia.bowerchat.events

import com.tallenia.bowerchat.model.room.LocalMessage

data class MessageUpdateEvent(val where:String, val message: LocalMessage, val timeStamp: Long = System.currentTimeMillis(), val isStatusUpdate : Boolean = true)
