/*
 * Success flag plus a typed payload carried in the message field.
 */
package com.tallenia.bowerchat.model

data class BaseResponseMessage<T>(
    val success: Boolean,
    val message: T,
)
