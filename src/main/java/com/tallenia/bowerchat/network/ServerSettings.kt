package com.tallenia.bowerchat.network

/**
 * Where the app finds its servers. The Java system properties bowerchat.api.url (for example
 * http://127.0.0.1:8089/api/), bowerchat.xmpp.host and bowerchat.xmpp.port point it at other ones;
 * when they are not set, the addresses written in the code apply.
 */
object ServerSettings {
    val xmppHost: String? get() = System.getProperty("bowerchat.xmpp.host")
    val xmppPort: Int get() = System.getProperty("bowerchat.xmpp.port", "5222").toInt()

    // Swaps the "scheme://host/api/" part of a URL in the code for bowerchat.api.url
    fun url(codeUrl: String): String =
        System.getProperty("bowerchat.api.url")?.let { it + codeUrl.substringAfter("/api/") } ?: codeUrl
}
