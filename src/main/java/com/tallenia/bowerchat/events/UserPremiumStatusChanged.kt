/*
 * Holds one Boolean isPremium; instances with equal flags are interchangeable.
 */
package com.tallenia.bowerchat.events

data class UserPremiumStatusChanged(val isPremium: Boolean)
