/*
 * Generic envelope pairing a success flag and message string with a typed payload.
 */
package com.tallenia.bowerchat.model

data class BaseResponse<T>(
    val success: Boolean,
    val message: String,
    val data: T
)
