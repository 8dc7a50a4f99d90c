package com.tallenia.bowerchat.testing

import android.app.Activity
import android.app.Application
import android.app.IntentService
import android.app.Service
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.VideoResult
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.ui.chat.ChatActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Plays the host for the screen that [from] started for a result: runs it as a [type], lets [use]
 * work it as the user would, and once it finishes hands its result back to [from].
 */
fun <T : Activity> answer(from: Activity, type: Class<T>, use: (T) -> Unit = {}): T {
    val started = shadowOf(from).nextStartedActivityForResult
    assertEquals(type.name, started.intent.component?.className)
    val screen = Robolectric.buildActivity(type, started.intent).setup().get()
    use(screen)
    waitUntil(what = "${type.simpleName} to finish") { screen.isFinishing }
    shadowOf(from).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    return screen
}

/** The system's document picker, opened by [picker], answering with [files]. */
fun systemPicks(picker: Activity, vararg files: File) {
    val data = Intent().setData(Uri.fromFile(files[0]))
    data.clipData = ClipData.newRawUri(null, Uri.fromFile(files[0]))
    files.drop(1).forEach { data.clipData!!.addItem(ClipData.Item(Uri.fromFile(it))) }
    shadowOf(picker).receiveResult(shadowOf(picker).nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
}

/** A small PNG made by the platform's own encoder. */
fun pngFile(name: String, color: Int): File {
    val file = File(RuntimeEnvironment.getApplication().cacheDir, name)
    val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(color)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

/** A file of [size] arbitrary bytes, standing in for a recording or video the device made. */
fun bytesFile(name: String, size: Int, dir: File = RuntimeEnvironment.getApplication().cacheDir): File =
    File(dir, name).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size) { (it * 31 + size).toByte() }) }

/** What the device's media framework reports for [file]: its duration, and whether it has video. */
fun deviceMedia(file: File, durationMs: Long, video: Boolean = false) {
    for (source in listOf(file.path, Uri.fromFile(file).toString())) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs.toString())
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, if (video) "yes" else "no")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), ShadowMediaPlayer.MediaInfo(durationMs.toInt(), 0))
    }
}

/** A picture as the camera device hands it to CameraView's listeners. */
fun cameraPicture(data: ByteArray): PictureResult {
    val stub = PictureResult.Stub::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    stub.data = data
    return PictureResult::class.java.getDeclaredConstructor(PictureResult.Stub::class.java).apply { isAccessible = true }.newInstance(stub)
}

/** A video as the camera device hands it to CameraView's listeners. */
fun cameraVideo(file: File): VideoResult {
    val stub = VideoResult.Stub::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    stub.file = file
    return VideoResult::class.java.getDeclaredConstructor(VideoResult.Stub::class.java).apply { isAccessible = true }.newInstance(stub)
}

/** The device's contacts provider, holding one contact with one number. */
fun deviceContact(name: String, number: String) {
    DeviceContacts.install(RuntimeEnvironment.getApplication()).add(name, number)
}

/**
 * Runs each service the app has asked to start, as the host would (one instance of a service takes
 * each of its start commands), and returns their classes. A service of another package that the
 * app binds (the Play store's billing) is not here.
 */
@Suppress("UNCHECKED_CAST")
fun runStartedServices(app: Application): List<Class<*>> {
    val running = LinkedHashMap<Class<*>, ServiceController<Service>?>()
    while (true) {
        val intent = shadowOf(app).nextStartedService ?: return running.keys.toList()
        val type = Class.forName((intent.component ?: continue).className)
        if (IntentService::class.java.isAssignableFrom(type)) {
            Robolectric.buildIntentService(type as Class<IntentService>, intent).create().handleIntent()
            running[type] = null
        } else
            (running[type] ?: Robolectric.buildService(type as Class<Service>, intent).create().also { running[type] = it }).withIntent(intent).startCommand(0, 1)
    }
}

/** The bubble of message [id] in the chat's list, laid out on the screen. */
fun ChatActivity.bubble(id: String): View {
    val list = findViewById<RecyclerView>(R.id.messagesList)
    val position = getItems().indexOfFirst { (it.item as? LocalMessageUi)?.localMessage?.id == id }
    list.scrollToPosition(position)
    var holder: RecyclerView.ViewHolder? = null
    waitUntil(what = "the bubble of $id") { list.findViewHolderForAdapterPosition(position).also { holder = it } != null }
    return holder!!.itemView
}

/** Whether this view is shown and lies wholly above [other] on the screen. */
fun View.isShownAbove(other: View): Boolean {
    val (top, otherTop) = listOf(this, other).map { IntArray(2).also(it::getLocationInWindow)[1] }
    return isShown && top + height <= otherTop
}
