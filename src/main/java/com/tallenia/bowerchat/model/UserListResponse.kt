/*
 * Wraps a single mutable Result value in a data class.
 */
package com.tallenia.bowerchat.model

data class UserListResponse(
    var result: Result
)
