package com.tallenia.bowerchat.service

import java.io.File

import org.json.JSONObject

/**
 * Parses the string as JSON. It throws JSONException when the string isn't JSON or has no "file"
 * key.
 */
private fun String.getAudioFile(): File {
    val jsonObject = JSONObject(this)
    return File(jsonObject.getString("file"))
}
