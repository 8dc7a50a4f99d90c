/*
 * Checks the sending side. Each test opens a chat with an online peer, picks an item from the
 * attachment popup and works through the screens the chat starts: pickers, camera, preview and
 * editor. It then waits for the peer to receive messages of the expected type. peerGets collects
 * what the peer received. assertUploaded fetches the fileUrl from the received JSON and compares
 * it with the file the local database holds under the same message id. answer and systemPicks act
 * for the user on the screens the app starts.
 */
package com.tallenia.bowerchat.ui.chat

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.location.places.ui.PlacePickerActivity
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.network.xmpp.MessageStatus
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.video.VideDownScaleForgroundService
import com.tallenia.bowerchat.testing.AppTestRunner
import com.tallenia.bowerchat.testing.Peer
import com.tallenia.bowerchat.testing.account
import com.tallenia.bowerchat.testing.answer
import com.tallenia.bowerchat.testing.bubble
import com.tallenia.bowerchat.testing.bytesFile
import com.tallenia.bowerchat.testing.cameraPicture
import com.tallenia.bowerchat.testing.cameraVideo
import com.tallenia.bowerchat.testing.deviceContact
import com.tallenia.bowerchat.testing.deviceMedia
import com.tallenia.bowerchat.testing.pngFile
import com.tallenia.bowerchat.testing.signIn
import com.tallenia.bowerchat.testing.startXmpp
import com.tallenia.bowerchat.testing.systemPicks
import com.tallenia.bowerchat.testing.waitUntil
import com.tallenia.bowerchat.ui.camera.CameraActivity
import com.tallenia.bowerchat.ui.media_preview.MediaPreviewActivity
import com.wafflecopter.multicontactpicker.MultiContactPickerActivity
import droidninja.filepicker.FilePickerActivity
import iamutkarshtiwari.github.io.ananas.editimage.EditImageActivity
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** What the user attaches in a chat reaches the peer, uploaded byte for byte. */
@RunWith(AppTestRunner::class)
class SendMediaTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var peer: Peer
    /**
     * Built in setup for the peer's conversation; every test drives this one instance.
     */
    private lateinit var chat: ChatActivity

    @Before
    fun openChatWithPeer() {
        signIn("Ann")
        startXmpp()
        peer = Peer(account("Bob")).online()
        chat = Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.getIntent(app, peer.account.jid)).setup().get()
    }

    @After
    fun peerOffline() {
        peer.offline()
    }

    @Test
    fun twoGalleryPhotosGoWithTheirCaptions() {
        attach(R.id.gallery)
        // The picker returns two images, red first.
        answer(chat, FilePickerActivity::class.java) { systemPicks(it, pngFile("red.png", Color.RED), pngFile("blue.png", Color.BLUE)) }
        answer(chat, MediaPreviewActivity::class.java) { preview ->
            val caption = preview.findViewById<EditText>(R.id.title_text)
            caption.setText("red one")
            preview.findViewById<ViewPager>(R.id.pager).currentItem = 1
            caption.setText("blue one")
            // Rotated in the editor, the blue one keeps its caption
            preview.findViewById<View>(R.id.edit).performClick()
            // Clicks two controls, by position, in the editor form's second row; this depends on
            // the editor's layout order.
            answer(preview, EditImageActivity::class.java) { (form(it).getChildAt(1) as ViewGroup).run { getChildAt(1).performClick(); getChildAt(2).performClick() } }
            preview.findViewById<View>(R.id.ok).performClick()
        }

        // peerGets sorts by timestamp, so the captions are compared in send order.
        val photos = peerGets(2, MessageType.IMAGE_WITH_TEXT)
        assertEquals(listOf("red one", "blue one"), photos.map { JSONObject(it.content).getString("title") })
        photos.forEach { assertFalse(it.isScheduledMessage); assertUploaded(it) }
    }

    @Test
    fun cameraPhotoGoesThroughThePreview() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        attach(R.id.camera)
        // The camera device hands its picture to the screen's listener
        answer(chat, CameraActivity::class.java) {
            // A hold taken away from the button stops the video, and the video is not sent
            val button = it.findViewById<View>(R.id.btn_take_picture)
            // Press, hold for 600 ms of main-looper time, then cancel, as when a finger slides off
            // the button.
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0f, 0f, 0))
            // Listener() creates the screen's camera callback. The test calls it directly with a
            // fake camera result.
            it.Listener().onVideoTaken(cameraVideo(bytesFile("held.mp4", 100)))
            // The duration bar is hidden and the screen stays open, so the held video does not
            // finish the screen.
            assertEquals(listOf(View.GONE, false), listOf(it.findViewById<View>(R.id.durationContainer).visibility, it.isFinishing))
            it.Listener().onPictureTaken(cameraPicture(pngFile("shot.png", Color.GREEN).readBytes()))
        }
        answer(chat, MediaPreviewActivity::class.java) { it.findViewById<View>(R.id.ok).performClick() }

        // single fails if the peer got more than one image.
        assertUploaded(peerGets(1, MessageType.IMAGE).single())
    }

    @Test
    fun galleryVideoIsUploadedOnceDownscaled() {
        val video = bytesFile("clip.mp4", 4096)
        deviceMedia(video, 3000, video = true)
        attach(R.id.gallery)
        answer(chat, FilePickerActivity::class.java) { systemPicks(it, video) }
        answer(chat, MediaPreviewActivity::class.java) { it.findViewById<View>(R.id.ok).performClick() }
        // The host runs the service the app starts
        var started: Intent? = null
        waitUntil(what = "the downscale service to start") {
            // nextStartedService pops one started service per call. The sequence ends at null, and
            // the first downscale intent is kept.
            started = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == VideDownScaleForgroundService::class.java.name }
            started != null
        }
        // Robolectric does not run started services by itself, so the test builds the service with
        // the captured intent and calls startCommand with flags 0 and startId 1.
        Robolectric.buildService(VideDownScaleForgroundService::class.java, started).create().startCommand(0, 1)

        assertUploaded(peerGets(1, MessageType.VIDEO).single())
    }

    @Test
    fun voiceNoteOverOneSecondGoesAndAShorterOneIsDropped() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // 600 ms is too short. The app shows the hold_record toast instead of sending.
        record(600)
        assertEquals(app.getString(R.string.hold_record), ShadowToast.getTextOfLatestToast())
        record(2500)

        val note = peerGets(1, MessageType.AUDIO).single()
        // The 2500 ms recording is sent with a duration of 2, in whole seconds.
        assertEquals(2, JSONObject(note.content).getInt("duration"))
        assertUploaded(note)
        // Counts every audio message the peer holds, so the short recording was never sent.
        assertEquals(1, peer.messages().count { it.type == MessageType.AUDIO })
    }

    @Test
    fun documentAndAudioFileFromThePickers() {
        attach(R.id.file)
        answer(chat, FilePickerActivity::class.java) { systemPicks(it, bytesFile("report.v2.pdf", 3000)) }
        attach(R.id.audio)
        // The audio item is answered on the chat itself, without an answer block.
        systemPicks(chat, bytesFile("song.m4a", 2000))

        val document = peerGets(1, MessageType.DOCUMENT).single()
        // The original name is kept with its inner dot, and the URL keeps only the last extension.
        assertEquals("report.v2.pdf", JSONObject(document.content).getString("fileName"))
        assertTrue(JSONObject(document.content).getString("fileUrl").endsWith(".pdf"))
        assertUploaded(document)
        assertUploaded(peerGets(1, MessageType.AUDIO).single())
    }

    @Test
    fun contactCardAndLocationReachThePeer() {
        deviceContact("Carl", "+1 555 0100")
        attach(R.id.contact)
        answer(chat, MultiContactPickerActivity::class.java) { picker ->
            val list = form(picker).getChildAt(0) as ListView
            // Clicks the first contact row using a view built by the list's own adapter.
            list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        }
        attach(R.id.location)
        answer(chat, PlacePickerActivity::class.java) { picker ->
            (form(picker).getChildAt(0) as EditText).setText("52.52")
            (form(picker).getChildAt(1) as EditText).setText("13.405")
            (form(picker).getChildAt(2) as EditText).setText("Alexanderplatz")
            // The fourth child of the form submits the latitude, longitude and address typed
            // above.
            form(picker).getChildAt(3).performClick()
        }

        val card = JSONObject(peerGets(1, MessageType.CONTACT).single().content)
        assertEquals("Carl", card.getString("name"))
        assertEquals("+1 555 0100", card.getString("phone"))
        val place = JSONObject(peerGets(1, MessageType.PLACE_LOCATION).single().content)
        assertEquals("Alexanderplatz", place.getString("address"))
        // A delta of 0.0 requires the exact values typed.
        assertEquals(52.52, place.getDouble("latitude"), 0.0)
        assertEquals(13.405, place.getDouble("longitude"), 0.0)
    }

    // A failed send is retried from its bubble
    @Test
    fun failedPhotoUploadIsRetriedAndThenReachesThePeer() {
        // The current value is saved so that finally can put it back, even if the wait below
        // fails.
        val api = System.getProperty("bowerchat.api.url")
        // The server out of reach while the photo uploads
        System.setProperty("bowerchat.api.url", "http://127.0.0.1:1/api/")
        val failed = try {
            attach(R.id.gallery)
            answer(chat, FilePickerActivity::class.java) { systemPicks(it, pngFile("green.png", Color.GREEN)) }
            answer(chat, MediaPreviewActivity::class.java) { it.findViewById<View>(R.id.ok).performClick() }
            var message: LocalMessage? = null
            // The failed message is kept from the same block that finds it.
            waitUntil(what = "the upload to fail") { mine().firstOrNull { it.status == MessageStatus.FAIL }.also { message = it } != null }
            message!!
        } finally {
            System.setProperty("bowerchat.api.url", api)
        }

        val retry = chat.bubble(failed.id).findViewById<View>(R.id.retry)
        // The retry control is shown asynchronously after the bubble binds.
        waitUntil(what = "the retry button") { retry.isShown }
        retry.performClick()

        val photo = peerGets(1, MessageType.IMAGE).single()
        // The peer gets the same id, so the retry resends the failed message instead of creating a
        // new one.
        assertEquals(failed.id, photo.id)
        assertUploaded(photo)
    }

    /**
     * Clicks an item in the chat's attachment popup by view id.
     */
    private fun attach(item: Int) = chat.attachmentPopup.contentView.findViewById<View>(item).performClick()

    /**
     * The screen's first content child; pickers are driven through it by child position.
     */
    private fun form(screen: android.app.Activity) = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup

    /** Holds the record button for a recording of [durationMs] that the microphone fills. */
    private fun record(durationMs: Long) {
        val button = chat.findViewById<View>(R.id.recordButton)
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // Pressing the button sets the presenter's recording file. The test writes 1500 bytes
        // there and registers the length, as the microphone would have.
        val recording = chat.presenter.mAudioFile!!
        bytesFile(recording.name, 1500, recording.parentFile!!)
        deviceMedia(recording, durationMs)
        // Releasing the button ends the recording, and the app decides by its length whether to
        // send it.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
    }

    private fun mine(): List<LocalMessage> = runBlocking(Dispatchers.IO) {
        // The newest 100 messages of this conversation, since Long.MAX_VALUE places every
        // timestamp before the cutoff.
        BowerDatabase.getInstance(app)!!.messageDao().getMessagesBefore(peer.account.jid, Long.MAX_VALUE, 100)
    }

    private fun peerGets(count: Int, type: MessageType): List<LocalMessage> {
        var got = listOf<LocalMessage>()
        waitUntil(30000, "the peer to get $count $type") {
            // Grouping by id makes a message that arrives twice count once.
            got = peer.messages().filter { it.type == type }.distinctBy { it.id }
            got.size >= count
        }
        // Only the count is checked, so more than count messages can be returned.
        return got.sortedBy { it.messageTimeStamp }
    }

    /** The bytes at the URL the peer got are those of the file the app sent. */
    private fun assertUploaded(received: LocalMessage) {
        // The local row for the same id holds the file the app sent.
        val sent = runBlocking(Dispatchers.IO) { BowerDatabase.getInstance(app)!!.messageDao().getMessageSync(received.id) }
        // Downloads the bytes at the URL in the received JSON and compares them with the local
        // file.
        assertArrayEquals(sent.extraFile!!.readBytes(), URL(JSONObject(received.content).getString("fileUrl")).readBytes())
    }
}
