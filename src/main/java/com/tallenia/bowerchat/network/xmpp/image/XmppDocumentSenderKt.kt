/*
 * These private helpers read paths from an upload server's JSON reply and write a bitmap to a
 * file.
 */
@file:JvmName("XmppDocumentSenderKt")

package com.tallenia.bowerchat.network.xmpp.image

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import net.gotev.uploadservice.network.ServerResponse
import org.json.JSONObject

/**
 * getJSONObject and getString throw JSONException if data or the path key is missing.
 */
private fun ServerResponse.getImagePath(): String {
    return JSONObject(bodyString)
        .getJSONObject("data")
        .getString("imagePath")
}

private fun ServerResponse.getThumbnailPath(): String {
    return JSONObject(bodyString)
        .getJSONObject("data")
        .getString("thumbnailPath")
}

private fun File.writeBitmap(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int) {
    // use closes the stream even if compress throws, and any existing file is overwritten.
    FileOutputStream(this).use { out ->
        bitmap.compress(format, quality, out)
        out.flush()
    }
}
