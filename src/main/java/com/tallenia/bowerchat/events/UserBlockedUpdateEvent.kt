/*
 * Carries selfNil, which may be null, so readers must handle absence.
 */
package com.tallenia.bowerchat.events

data class UserBlockedUpdateEvent(val selfNil: String?)
