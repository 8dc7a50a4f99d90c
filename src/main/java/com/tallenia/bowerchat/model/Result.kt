package com.tallenia.bowerchat.model

/**
 * The users that get_users_by_phone found.
 */
data class Result(
    val user: List<User>?
)
