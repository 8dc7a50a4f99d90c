/*
 * Carries a single nullable field, to, and no other data.
 */
package com.tallenia.bowerchat.model

data class SmsVerification(
    val to: String?
)
