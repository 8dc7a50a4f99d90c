package com.tallenia.bowerchat.utils

import io.paperdb.Paper

/**
 * Names given to broadcast lists, kept in Paper under the channel's id.
 */
object ChannelNameHelper {
    private fun key(id: String) = "channel_name_$id"

    fun hasCustomName(id: String) = Paper.book().contains(key(id))

    fun getCustomName(id: String): String = Paper.book().read(key(id))
}
