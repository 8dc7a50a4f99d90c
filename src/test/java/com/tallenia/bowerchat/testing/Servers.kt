package com.tallenia.bowerchat.testing

import android.os.Looper
import java.net.HttpURLConnection
import java.time.Duration
import java.net.URL
import java.net.URLEncoder
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** The servers in stubs/ as a test sees them: accounts made over HTTP, and the outbox. */
object Servers {
    val ROOT: String = System.getProperty("bowerchat.api.url").substringBefore("api/")

    // A number nobody else's test uses: the servers are shared
    fun newPhone(): String = "1555" + (1..7).map { Random.nextInt(10) }.joinToString("")

    fun jid(phone: String) = "$phone@bower-chat-demo"

    fun post(path: String, fields: Map<String, String>, token: String? = null): JSONObject {
        val connection = URL(ROOT + "api/" + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        token?.let { connection.setRequestProperty("x-access-token", it) }
        connection.outputStream.use { out ->
            out.write(fields.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }.toByteArray())
        }
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    fun outbox(to: String): List<JSONObject> {
        val text = URL(ROOT + "outbox?to=" + to).readText()
        val list = JSONArray(text)
        return (0 until list.length()).map { list.getJSONObject(it) }
    }

    /** The code of the last verification SMS sent to [phone]. */
    fun lastCode(phone: String): String =
        outbox(phone).last { it.getString("kind") == "sms" && it.optString("text").contains("code") }
            .getString("text").filter { it.isDigit() }

    /** Signs up [phone] as the app would, and returns its token (also its XMPP password). */
    fun register(phone: String, name: String): String {
        post("user/v1/send_verification", mapOf("j_id" to jid(phone), "phone_number" to phone, "type" to "sms"))
        val token = post("user/v1/check_verification", mapOf("j_id" to jid(phone), "code" to lastCode(phone), "phone_number" to phone))
            .getString("token")
        post("user/v1/register", mapOf("user_name" to name, "phone_number" to phone, "xmpp" to "true"), token)
        return token
    }
}

/** Waits for work on other threads, running the main looper meanwhile (its clock keeps pace, so delayed posts run). */
fun waitUntil(timeoutMs: Long = 15000, what: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        Thread.sleep(50)
    }
    fail("timed out waiting for $what")
}
