/*
 * Exercises the receiving side of attachments from end to end. A peer account on the test servers
 * sends files and JSON text cards to the signed-in user, and the tests check the local Room
 * database and the chat screens. Every test starts from the same setup, which signs in, starts
 * XMPP and brings the peer online, and the peer goes offline afterwards. assertDownloaded proves a
 * download by reading the stored row through stored and comparing its file with the bytes the peer
 * sent. Screens are built with Robolectric, and next pops the activity a screen started and checks
 * its class.
 */
package com.tallenia.bowerchat.ui.chat

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.events.UnreadCountUpdateEvent
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.testing.Account
import com.tallenia.bowerchat.testing.AppTestRunner
import com.tallenia.bowerchat.testing.Peer
import com.tallenia.bowerchat.testing.account
import com.tallenia.bowerchat.testing.bubble
import com.tallenia.bowerchat.testing.bytesFile
import com.tallenia.bowerchat.testing.deviceMedia
import com.tallenia.bowerchat.testing.pngFile
import com.tallenia.bowerchat.testing.signIn
import com.tallenia.bowerchat.testing.startXmpp
import com.tallenia.bowerchat.testing.waitUntil
import com.tallenia.bowerchat.ui.conversation_medias.ConversationMediaDetailActivity
import com.tallenia.bowerchat.ui.conversation_medias.DocumentAdapter
import com.tallenia.bowerchat.ui.conversation_medias.MediaAdapter
import com.tallenia.bowerchat.ui.fullscreen_media.FullscreenMediaActivity
import com.tallenia.bowerchat.ui.fullscreen_media.ImageFragment
import com.tallenia.bowerchat.ui.fullscreen_media.MediaFragmentPagerAdapter
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** Attachments that arrive are downloaded by the rules or on a tap, then shown, played or opened. */
@RunWith(AppTestRunner::class)
class ReceiveMediaTest {
    /**
     * The Robolectric application; AuthManager, the database, the connectivity shadow and the
     * content resolver are all reached through it.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set in online; its jid is the recipient of every file and card the peer sends.
     */
    private lateinit var me: Account
    private lateinit var peer: Peer

    @Before
    fun online() {
        // Signing in comes before startXmpp, and the peer is brought online last, so every send in
        // a test has both ends running.
        me = signIn("Ann")
        startXmpp()
        peer = Peer(account("Bob")).online()
    }

    @After
    fun peerOffline() {
        // Runs after each test, pass or fail; any extra peer a test brings online has to be taken
        // offline by that test.
        peer.offline()
    }

    @Test
    fun receivedPhotoDownloadsWhenTheRuleAllowsAndOtherwiseOnATap() {
        // Data & Storage: photos download by themselves on Wi-Fi only
        AuthManager(app).mobileNetworkAutoDownloads = mutableSetOf()
        // The mobile set is empty, so no download starts by itself while the active network is
        // mobile.
        AuthManager(app).wifiNetworkAutoDownloads = mutableSetOf("0")
        // Counts UnreadCountUpdateEvent posts. It shows the app has handled the photo sent over
        // mobile, because that photo has no download to wait for.
        val checks = AtomicInteger()
        // The anonymous subscriber stays registered on the default bus for the rest of the run.
        EventBus.getDefault().register(object {
            @Subscribe
            fun onChecked(event: UnreadCountUpdateEvent) = checks.incrementAndGet()
        })
        // Sets the active network on the ConnectivityManager shadow before the send, so the
        // auto-download rule sees a mobile connection.
        network(ConnectivityManager.TYPE_MOBILE)
        val onMobile = peer.sendFile(me.jid, pngFile("red.png", Color.RED), MessageType.IMAGE)
        // Waiting here keeps the switch to Wi-Fi from happening before the first photo is handled;
        // otherwise it could download under the Wi-Fi rule.
        waitUntil(what = "the photo's rule check") { checks.get() > 0 }
        network(ConnectivityManager.TYPE_WIFI)
        val onWifi = peer.sendFile(me.jid, pngFile("blue.png", Color.BLUE), MessageType.IMAGE)
        assertDownloaded(onWifi)
        // WAITING with no extras is the state of a received file that has not been fetched.
        assertEquals(MessageStatus.WAITING, stored(onMobile)!!.status)
        assertNull(stored(onMobile)!!.extras)

        val chat = Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.getIntent(app, peer.account.jid)).setup().get()
        // The first tap on the waiting bubble starts the download. The tap at the end of this
        // block opens the viewer.
        chat.bubble(onMobile.id).performClick()
        assertDownloaded(onMobile)
        // The bubble reads its message from the chat's list items. Waiting until that copy has its
        // file makes the next tap open the viewer instead of downloading again.
        waitUntil(what = "the bubble to have its file") { chat.getItems().any { (it.item as? LocalMessageUi)?.localMessage?.let { m -> m.id == onMobile.id && m.hasExtra() } == true } }
        chat.bubble(onMobile.id).performClick()

        // The intent the bubble started is reused as is to build the viewer.
        val viewer = Robolectric.buildActivity(FullscreenMediaActivity::class.java, next(chat, FullscreenMediaActivity::class.java)).setup().get()
        val pager = viewer.findViewById<ViewPager>(R.id.pager)
        // The pager gets its adapter after setup, not during it.
        waitUntil(what = "the viewer's pages") { pager.adapter != null }
        // The cast fails if the current page is not an image page.
        val shown = (pager.adapter as MediaFragmentPagerAdapter).getItem(pager.currentItem) as ImageFragment
        assertEquals(stored(onMobile)!!.extraFile, shown.path)
        waitUntil(what = "the photo on screen") { shown.view?.findViewById<ImageView>(R.id.photoEditorView)?.drawable != null }
        // No edit pencil the viewer does not wire
        assertFalse(shown.requireView().findViewById<View>(R.id.edit_photo_button).isShown)
    }

    @Test
    fun mediaBrowserListsThisConversationsFilesOnly() {
        allowAll()
        // A second sender. Its files must stay out of this conversation's browser.
        val other = Peer(account("Cid")).online()
        val photo = peer.sendFile(me.jid, pngFile("red.png", Color.RED), MessageType.IMAGE)
        // The 4096-byte file is registered as 3000 ms of video before the peer sends it.
        val video = bytesFile("clip.mp4", 4096).also { deviceMedia(it, 3000, video = true) }.let { peer.sendFile(me.jid, it, MessageType.VIDEO) }
        val document = peer.sendFile(me.jid, bytesFile("notes.txt", 700), MessageType.DOCUMENT)
        val othersPhoto = other.sendFile(me.jid, pngFile("blue.png", Color.BLUE), MessageType.IMAGE)
        val othersDocument = other.sendFile(me.jid, bytesFile("other.txt", 900), MessageType.DOCUMENT)
        // All five must download, including the other peer's, so their absence from the browser
        // cannot come from a missing download.
        listOf(photo, video, document, othersPhoto, othersDocument).forEach { assertDownloaded(it) }
        // @After only takes the main peer offline.
        other.offline()

        val browser = Robolectric.buildActivity(ConversationMediaDetailActivity::class.java, ConversationMediaDetailActivity.getIntent(app, peer.account.jid)).setup().get()
        // The first pager child holds the media tab's list.
        val media = browser.findViewById<ViewPager>(R.id.pager).getChildAt(0).findViewById<RecyclerView>(R.id.recycler_view).adapter as MediaAdapter
        waitUntil(what = "the media tab") { media.itemCount > 0 }
        // The tab shows the photo and the video, but not the document or the other peer's photo.
        // Comparing as sets ignores list order.
        assertEquals(setOf(photo.id, video.id), media.files.map { it.first.id }.toSet())

        // Selects the second tab, where documents are listed.
        browser.findViewById<ViewPager>(R.id.pager).currentItem = 1
        var documents: DocumentAdapter? = null
        waitUntil(what = "the documents tab") {
            // Both pager children are searched, because child order need not match page order once
            // the second page is created.
            documents = (0 until 2).mapNotNull { browser.findViewById<ViewPager>(R.id.pager).getChildAt(it)?.findViewById<RecyclerView>(R.id.recycler_view)?.adapter as? DocumentAdapter }.firstOrNull()
            documents != null
        }
        // The adapter lists files, not messages: exactly this conversation's document, without the
        // other peer's.
        assertEquals(listOf(stored(document)!!.extraFile), documents!!.files)
    }

    @Test
    fun receivedVoiceNotePlaysAndDocumentContactAndPlaceOpen() {
        allowAll()
        // durationSeconds travels in the message. The player's length comes from the deviceMedia
        // call below.
        val note = peer.sendFile(me.jid, bytesFile("note.mp4", 1500), MessageType.AUDIO, durationSeconds = 2)
        val document = peer.sendFile(me.jid, bytesFile("minutes.pdf", 800), MessageType.DOCUMENT)
        val card = peer.sendText(me.jid, """{"name":"Carl","surname":"","phone":"+1 555 0100"}""", MessageType.CONTACT)
        val place = peer.sendText(me.jid, """{"address":"Alexanderplatz","longitude":13.405,"latitude":52.52}""", MessageType.PLACE_LOCATION)
        // A contact card whose name is empty.
        val nameless = peer.sendText(me.jid, """{"name":"","phone":"+1 555 0101"}""", MessageType.CONTACT)
        assertDownloaded(note)
        assertDownloaded(document)
        // Cards and places carry no file, so it is enough that they are stored.
        waitUntil(what = "the place") { stored(place) != null && stored(card) != null && stored(nameless) != null }
        // Registers the downloaded file as 2000 ms of media. The seek bar maximum of 2000 agrees
        // with both this and the 2 seconds sent.
        deviceMedia(stored(note)!!.extraFile!!, 2000)

        val chat = Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.getIntent(app, peer.account.jid)).setup().get()
        val voice = chat.bubble(note.id)
        voice.findViewById<View>(R.id.play_pause).performClick()
        val seekBar = voice.findViewById<SeekBar>(R.id.seekbar)
        assertEquals(2000, seekBar.max)
        // Advancing the main looper by 1000 ms lets playback move the seek bar forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertTrue(seekBar.progress > 0)

        chat.bubble(document.id).performClick()
        // The document opens as ACTION_VIEW on a content URI from the app's own provider. Reading
        // it through the resolver must give the stored file's bytes.
        val open = shadowOf(chat).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("${app.packageName}.provider", open.data!!.authority)
        assertArrayEquals(stored(document)!!.extraFile!!.readBytes(), app.contentResolver.openInputStream(open.data!!)!!.readBytes())

        chat.bubble(card.id).performClick()
        // The chat opened from the card has an id made of the card's phone digits, with the plus
        // sign and spaces dropped, followed by the chat domain.
        assertEquals("15550100@bower-chat-demo", next(chat, ChatActivity::class.java).getStringExtra("conversation_id"))
        // A card without a name shows its number
        assertEquals("+1 555 0101", chat.bubble(nameless.id).findViewById<TextView>(R.id.tvNumber).text.toString())
        chat.bubble(place.id).performClick()
        val map = shadowOf(chat).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, map.action)
        // The map query puts latitude before longitude, though the JSON lists longitude first.
        assertTrue(map.data.toString().endsWith("q=loc:52.52,13.405"))
    }

    private fun allowAll() {
        // Puts the same four codes on both networks, so the network type has no effect on which
        // attachments download in these tests.
        AuthManager(app).mobileNetworkAutoDownloads = mutableSetOf("0", "1", "2", "3")
        AuthManager(app).wifiNetworkAutoDownloads = mutableSetOf("0", "1", "2", "3")
    }

    private fun network(type: Int) {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A connected NetworkInfo of the given type, with subtype 0, marked available.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
    }

    /**
     * Reads the row by id on the IO dispatcher; it is null until the message is saved.
     */
    private fun stored(message: LocalMessage): LocalMessage? =
        runBlocking(Dispatchers.IO) { BowerDatabase.getInstance(app)!!.messageDao().getMessageSyncNullable(message.id) }

    /** The sent [message] is on this device, its file holding the bytes the peer sent. */
    private fun assertDownloaded(message: LocalMessage) {
        // Waits up to 30 s, labelled with the message type, for the stored row to have its file.
        waitUntil(30000, "${message.type} to download") { stored(message)?.hasExtra() == true }
        // message is the sender's copy returned by sendFile; its file holds the original bytes.
        assertArrayEquals(message.extraFile!!.readBytes(), stored(message)!!.extraFile!!.readBytes())
    }

    /**
     * Fails if nothing was started or if the started activity is of another class.
     */
    private fun next(from: android.app.Activity, type: Class<*>): Intent {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return intent
    }
}
