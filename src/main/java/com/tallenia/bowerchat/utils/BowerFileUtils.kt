package com.tallenia.bowerchat.utils

import com.tallenia.bowerchat.ui.chat.adapter.getFileSizeString
import java.io.File

object BowerFileUtils {
    fun getFolderFileSizeString(folder: File): String = folder.getFileSizeString()
}
