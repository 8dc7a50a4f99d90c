/*
 * Mutable record of an identifier's last-seen time with a success flag.
 */
package com.tallenia.bowerchat.model

data class LastSeen(
    var success: Boolean,
    var j_id: String,
    var last_seen: Long,
)
