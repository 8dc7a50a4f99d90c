// Stand-in for droidninja's file picker screen (droidninja.filepicker): opens the system picker and returns the picked files as paths, copied into the app's cache.
package droidninja.filepicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import java.io.File

class FilePickerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a recreation the system picker is already open.
        if (savedInstanceState != null) return
        val media = intent.getBooleanExtra(EXTRA_MEDIA, false)
        val types = listOfNotNull(
            "image/*".takeIf { media && intent.getBooleanExtra(EXTRA_IMAGES, false) },
            "video/*".takeIf { media && intent.getBooleanExtra(EXTRA_VIDEOS, false) }
        ).ifEmpty { listOf("*/*") }
        val room = maxCount() - selected().size
        val pick = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(if (types.size == 1) types[0] else "*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, types.toTypedArray())
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, room > 1)
        startActivityForResult(Intent.createChooser(pick, null), 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        val clip = data.clipData
        val uris = if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri } else listOfNotNull(data.data)
        val key = if (intent.getBooleanExtra(EXTRA_MEDIA, false)) "SELECTED_PHOTOS" else "SELECTED_DOCS"
        // Copying a large video takes a while: it runs off the main thread.
        Thread {
            val paths = selected()
            // A file that cannot be read is left out.
            uris.mapNotNullTo(paths) { runCatching { toPath(it) }.getOrNull() }
            val result = ArrayList(paths.distinct().take(maxCount()))
            runOnUiThread {
                setResult(RESULT_OK, Intent().putStringArrayListExtra(key, result))
                finish()
            }
        }.start()
    }

    /** A file: URI gives its own path; other content is copied under the cache, keeping its name. */
    private fun toPath(uri: Uri): String {
        if (uri.scheme == "file") return uri.path!!
        val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: "file"
        val dir = File(cacheDir, "picked/${System.nanoTime()}")
        dir.mkdirs()
        val file = File(dir, name)
        contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        return file.absolutePath
    }

    private fun maxCount() = intent.getIntExtra(EXTRA_MAX_COUNT, Int.MAX_VALUE)

    private fun selected() = intent.getStringArrayListExtra(EXTRA_SELECTED) ?: ArrayList()

    companion object {
        internal const val EXTRA_MAX_COUNT = "max_count"
        internal const val EXTRA_IMAGES = "images"
        internal const val EXTRA_VIDEOS = "videos"
        internal const val EXTRA_SELECTED = "selected"
        internal const val EXTRA_MEDIA = "media"
    }
}
