/*
 * Holds one Boolean isPremiumReminder, giving exactly two distinct equal-by-value states.
 */
package com.tallenia.bowerchat.events

data class UserPremiumReminderStatusChanged(val isPremiumReminder: Boolean)
