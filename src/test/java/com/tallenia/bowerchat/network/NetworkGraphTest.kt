/*
 * Checks that building one presenter wires up a working XMPP receiver, sender and file downloader.
 * It walks from the presenter to its receiver, then to the receiver's sender and that sender's
 * database. An incoming text stanza is fed to the receiver, and the test checks that the message
 * row appears. A document message pointing at a local HTTP server is then downloaded, and the test
 * checks that the stored row ends up RECEIVED with the file's bytes saved locally.
 */
package com.tallenia.bowerchat.network

import android.content.Context
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.tallenia.bowerchat.BaseApplication
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.model.User
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.network.xmpp.MessageCondition
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import com.tallenia.bowerchat.ui.settings.SettingsPresenter
import com.tallenia.bowerchat.ui.settings.SettingsView
import java.net.InetSocketAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.util.PacketParserUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.tallenia.bowerchat.testing.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class NetworkGraphTest {
    private val me = "15550001111@bower-chat-demo"
    private val peer = "15550002222@bower-chat-demo"

    @Test
    fun presenterGraphGivesWorkingSenderReceiverAndDownloader() {
        val app = RuntimeEnvironment.getApplication()
        // Stores the signed-in number, which is the local part of `me`, before the presenter
        // builds anything that reads it.
        AuthManager(app).setPhoneNumber("15550001111")
        // Building a presenter builds its PresenterInjector graph and injects it
        val presenter = SettingsPresenter(object : SettingsView {
            override fun setUser(user: User) {}
            override fun showError(errorMessage: String) {}
            override fun showSuccess(successMessage: String) {}
            override fun getContext(): Context = app
        })
        val receiver = presenter.xmppReceiver
        val sender = receiver.xmppSender
        val database = sender.database
        // Room refuses queries on the main thread, which the test runs on
        fun stored(id: String): LocalMessage? = runBlocking(Dispatchers.IO) { database.messageDao().getMessageSyncNullable(id) }
        // Receiver and sender must share one client instance, or what one connects the other would
        // not see.
        assertSame(receiver.client, sender.xmppClient)
        // No presence has arrived from the peer, so it must read as offline.
        assertFalse(sender.isUserOnline(peer))

        // A text stanza from the peer is stored by the receiver
        val incoming = XmppPacketBuilder.createMessage("hi there", peer, me, MessageType.TEXT)
        // Serialise to XML and parse it back, so the receiver gets a Smack Message exactly as it
        // would arrive off the wire.
        val stanza = incoming.toXmppMessage(MessageCondition.DATA).toXML(null).toString()
        receiver.accept(PacketParserUtils.parseStanza<Message>(stanza))
        waitFor { stored(incoming.id)?.content == "hi there" }

        // The downloader fetches a document attachment and records the local file
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/report.pdf") { exchange ->
            exchange.sendResponseHeaders(200, 3)
            exchange.responseBody.use { it.write("pdf".toByteArray()) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/report.pdf"
            val document = XmppPacketBuilder.createMessage("{\"fileUrl\":\"$url\",\"fileName\":\"report.pdf\"}", peer, me, MessageType.DOCUMENT)
            // The row is stored first, so the downloader's status and file updates have a message
            // to change.
            runBlocking(Dispatchers.IO) { database.messageDao().insertMessageSync(document) }
            FileDownloader.getInstance(app, sender).downloadDocumentFile(document)
            waitFor { stored(document.id)?.stts == MessageStatus.RECEIVED }
            assertEquals("pdf", stored(document.id)!!.extraDocumentFile!!.document.localFile.readText())
        } finally {
            server.stop(0)
        }
    }

    /**
     * Polls `done` every 50 ms for up to 10 s. Each round idles the main looper, so work posted to
     * the main thread runs between checks; otherwise a result delivered there would never show up.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
