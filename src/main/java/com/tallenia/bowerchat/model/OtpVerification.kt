/*
 * Pairs a validity flag with a token that may be null.
 */
package com.tallenia.bowerchat.model

data class OtpVerification(
    val valid: Boolean,
    val token: String?
)
