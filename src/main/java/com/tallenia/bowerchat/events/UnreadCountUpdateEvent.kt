/*
 * Holds one Int unreadCount; Kotlin imposes no range, so negatives pass through.
 */
package com.tallenia.bowerchat.events

data class UnreadCountUpdateEvent(val unreadCount: Int)
