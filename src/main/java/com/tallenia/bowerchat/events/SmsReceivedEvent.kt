/*
 * Carries a single non-null String code; copies compare equal when codes match.
 */
package com.tallenia.bowerchat.events

data class SmsReceivedEvent(val code: String)
