/*
 * Strips the "title" key from JSON object text; unparseable input comes back unchanged.
 */
@file:JvmName("ForwardActivityKt")

package com.tallenia.bowerchat.ui.forward

import org.json.JSONObject

fun String.removeTitle(): String {

    return try {
        val jsonObject = JSONObject(this)
        jsonObject.remove("title")
        jsonObject.toString()
    } catch (e: Exception) {
        this
    }
}
