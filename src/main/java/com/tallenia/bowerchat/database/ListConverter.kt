package com.tallenia.bowerchat.database

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Stores a list of strings as JSON text. A NULL column reads back as an empty list.
 */
object ListConverter {
    fun toJson(value: ArrayList<String>): String = Gson().toJson(value)

    fun fromJson(json: String?): ArrayList<String> =
        Gson().fromJson<ArrayList<String>>(json, object : TypeToken<ArrayList<String>>() {}.type) ?: ArrayList()
}
