/*
 * Carries one token string, which may be null when absent.
 */
package com.tallenia.bowerchat.model

data class RefreshTokenResponse(
    val token: String?
)
