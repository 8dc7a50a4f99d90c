/*
 * Parses an upload response body as JSON and returns imagePath from its data object.
 */
package com.tallenia.bowerchat.network.xmpp.image

import net.gotev.uploadservice.network.ServerResponse

import org.json.JSONObject

private fun ServerResponse.getImagePath(): String = JSONObject(this.bodyString)
        .getJSONObject("data")
        .getString("imagePath")
