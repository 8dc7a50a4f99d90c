/*
 * Success flag paired with a typed payload named result, and no message.
 */
package com.tallenia.bowerchat.model

data class BaseResult<T>(
    val success: Boolean,
    val result: T
)
