/*
 * Reads fields from the upload server's JSON reply and parses bodyString again on each call. The
 * reply must be a top-level object with a boolean success field, and the path fields sit inside
 * data. A missing key or a wrong type makes org.json throw JSONException.
 */
package com.tallenia.bowerchat.service

import net.gotev.uploadservice.network.ServerResponse

import org.json.JSONObject

internal fun getThumbnailPath(serverResponse: ServerResponse): String {
    val jsObject = JSONObject(serverResponse.bodyString)
    val data = jsObject.getJSONObject("data")
    return data.getString("thumbnailPath")
}

internal fun getImagePath(serverResponse: ServerResponse): String {
    val jsObject = JSONObject(serverResponse.bodyString)
    val data = jsObject.getJSONObject("data")
    return data.getString("imagePath")
}

internal fun controlledSuccess(serverResponse: ServerResponse): Boolean {
    val jsObject = JSONObject(serverResponse.bodyString)
    return jsObject.getBoolean("success")
}
