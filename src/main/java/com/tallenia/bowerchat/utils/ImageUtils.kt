package com.tallenia.bowerchat.utils

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object ImageUtils {
    // The file path of a picked image: a file URI's own path, or the media store's DATA column
    fun getPathFromUri(context: Context, uri: Uri?): String? {
        if (uri?.scheme == "file") return uri.path
        context.contentResolver.query(uri ?: return null, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
            if (it.moveToFirst()) return it.getString(0)
        }
        return null
    }
}
