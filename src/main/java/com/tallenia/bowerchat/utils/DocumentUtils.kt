package com.tallenia.bowerchat.utils

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File

object DocumentUtils {

    /**
     * A file path for a picked uri: the file itself, the media store's path when it gives one, or
     * else a copy of the content in the cache folder.
     */
    @JvmStatic
    fun getPath(context: Context, uri: Uri?): String {
        if (uri!!.scheme == "file") return uri.path!!
        context.contentResolver.query(uri, null, null, null, null)?.use {
            if (it.moveToFirst()) {
                val data = it.getColumnIndex(MediaStore.MediaColumns.DATA)
                if (data >= 0 && it.getString(data)?.let { path -> File(path).canRead() } == true) return it.getString(data)
                val name = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (name >= 0 && it.getString(name) != null) return copyToCache(context, uri, it.getString(name))
            }
        }
        return copyToCache(context, uri, uri.lastPathSegment ?: "file")
    }

    private fun copyToCache(context: Context, uri: Uri, name: String): String {
        val file = File(context.cacheDir, File(name).name)
        context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        return file.path
    }
}
