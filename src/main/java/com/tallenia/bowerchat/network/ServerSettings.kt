package com.tallenia.bowerchat.network

/**
 * Where the app finds its servers. The Java system properties bowerchat.api.url (for example
 * http://127.0.0.1:8089/api/), bowerchat.xmpp.host and bowerchat.xmpp.port point it at other ones;
 * when they are not set, the addresses written in the code apply.
 */
object ServerSettings {
    val xmppHost: String? get() = System.getProperty("bowerchat.xmpp.host")
    val xmppPort: Int get() = System.getProperty("bowerchat.xmpp.port", "5222").toInt()

    // Swaps the "scheme://host/api/" part of a URL in the code for bowerchat.api.url; a URL of
    // another service (Google Drive's files API) goes to the root of that same server
    fun url(codeUrl: String): String {
        val api = System.getProperty("bowerchat.api.url") ?: return codeUrl
        return if ("/api/" in codeUrl) api + codeUrl.substringAfter("/api/")
        else api.substringBefore("api/") + codeUrl.substringAfter("://").substringAfter("/")
    }
}
