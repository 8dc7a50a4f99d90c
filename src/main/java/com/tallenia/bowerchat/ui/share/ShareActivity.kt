/*
 * Takes content shared from other apps, routes it by MIME type, and hands it to ForwardActivity so
 * the user can pick recipients. For media and documents, the shared stream is first copied into a
 * timestamped file in the cache directory. URIs that resolve into this app's own data directory or
 * its own content providers are refused before copying. Text is built from the text and subject
 * extras instead. Every forward uses one request code, and onActivityResult either confirms a
 * multi-recipient send or opens the single recipient's chat.
 */
package com.tallenia.bowerchat.ui.share

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.ui.chat.ChatActivity
import com.tallenia.bowerchat.ui.forward.ForwardActivity
import java.io.File
import java.io.FileOutputStream

class ShareActivity : FragmentActivity() {
    val TAG = "ShareActivity"
    private val REPLY_ACTIVITY = 123

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent()
    }

    private fun handleIntent() {
        val intent = intent
        // A share with no type cannot be routed, so the activity ends here and the return skips
        // the type checks.
        val type = intent.type ?: run {
            Toast.makeText(this, getString(R.string.cant_handle_this_file), Toast.LENGTH_SHORT)
                .show()
            finish()
            return
        }

        when {
            (type.contains("audio/")) -> createAudioMessage()
            (type.contains("image/")) -> createImageMessage()
            (type.contains("text/")) -> createTextMessage()
            (type.contains("video/")) -> createVideoMessage()
            (type == "application/pdf") -> createDocumentMessage("pdf")
            (type == "application/msword") -> createDocumentMessage("doc")
            (type == "application/vnd.openxmlformats-officedocument.wordprocessingml.document") -> createDocumentMessage(
                "docx"
            )

            (type == "application/vnd.ms-powerpoint") -> createDocumentMessage("ppt")
            (type == "application/vnd.openxmlformats-officedocument.presentationml.presentation") -> createDocumentMessage(
                "pptx"
            )

            (type == "application/vnd.ms-excel") -> createDocumentMessage("xls")
            (type == "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") -> createDocumentMessage(
                "xlsx"
            )

            else -> {
                // Any type not matched above, for example "application/zip", ends up here and
                // closes the activity.
                Toast.makeText(
                    this,
                    getString(R.string.cant_handle_this_file),
                    Toast.LENGTH_SHORT
                ).show()
                finish()
            }
        }
    }

    /**
     * When no file comes back (no stream, or a refused URI), nothing is started and the activity
     * stays open without a message.
     */
    private fun createDocumentMessage(extension: String) {
        val file = getFileFromContentProvider(extension)
        if (file != null) {
            startActivityForResult(
                ForwardActivity.getIntent(this, file, Constants.MimeType.DOCUMENT),
                REPLY_ACTIVITY
            )
        }
    }

    private fun createVideoMessage() {
        val file = getFileFromContentProvider("mp4")
        Log.d(TAG, "file->>> $file")
        if (file != null) {
            startActivityForResult(
                ForwardActivity.getIntent(this, file, Constants.MimeType.VIDEO),
                REPLY_ACTIVITY
            )
        }
    }

    /**
     * The text comes first and the subject second, each followed by a newline: text "hi" and
     * subject "S" give "hi\nS\n". With neither extra present, an empty string is forwarded.
     */
    private fun createTextMessage() {
        var message = ""
        if (intent.hasExtra(Intent.EXTRA_TEXT)) {
            message = intent.getStringExtra(Intent.EXTRA_TEXT) + "\n"
        }

        if (intent.hasExtra(Intent.EXTRA_SUBJECT)) {
            message = message + intent.getStringExtra(Intent.EXTRA_SUBJECT) + "\n"
        }
        startActivityForResult(ForwardActivity.getIntent(this, message), REPLY_ACTIVITY)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled forwards and results for other request codes are ignored, so the activity
        // stays open.
        if (requestCode == REPLY_ACTIVITY && resultCode == RESULT_OK) {
            // ForwardActivity must return the recipient list under "sended_users" on success,
            // otherwise the !! throws.
            val sendedUsers = data?.getStringArrayListExtra("sended_users")!!
            // With two or more recipients the activity shows a toast and closes, and with exactly
            // one it opens that chat. An empty list does nothing.
            if (sendedUsers.size > 1) {
                Toast.makeText(
                    this,
                    getString(R.string.forward_success),
                    Toast.LENGTH_SHORT
                ).show()
                finish()
            } else if (sendedUsers.size == 1) {
                startActivity(ChatActivity.getIntent(this, sendedUsers[0]))
                finish()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun createImageMessage() {
        // Every image gets the jpeg extension, so a shared PNG is saved as "<millis>.jpeg".
        val file = getFileFromContentProvider("jpeg")
        Log.d(TAG, "file->>> $file")
        if (file != null) {
            startActivityForResult(
                ForwardActivity.getIntent(this, file, Constants.MimeType.IMAGE),
                REPLY_ACTIVITY
            )
        }
    }

    private fun createAudioMessage() {
        // Audio is saved with the same "mp4" extension as video, whatever its actual subtype.
        val file = getFileFromContentProvider("mp4")
        Log.d(TAG, "file->>> $file")
        if (file != null) {
            startActivityForResult(
                ForwardActivity.getIntent(this, file, Constants.MimeType.AUDIO),
                REPLY_ACTIVITY
            )
        }
    }

    /**
     * Returns null when EXTRA_STREAM is absent or refused by pointsIntoAppData, otherwise copies
     * every byte into a new cache file named by the current millisecond.
     */
    fun getFileFromContentProvider(extension: String): File? {
        val extras = intent.extras
        val returnUri = extras?.get(Intent.EXTRA_STREAM) as Uri?
        returnUri ?: run {
            return null
        }
        if (pointsIntoAppData(returnUri)) {
            return null
        }
        // If the resolver returns a null stream, the copy is skipped and an empty file is still
        // returned.
        val inputStream = contentResolver.openInputStream(returnUri!!)
        // Create a file in the app's cache directory
        val file = File(cacheDir, "${System.currentTimeMillis()}.$extension")
        inputStream.use { FileOutputStream(file).use { outputStream ->
            val buffer = ByteArray(4 * 1024)
            if (inputStream != null) {
                var read: Int
                // read returns -1 at end of stream, and the also stores each count so the same
                // number of bytes gets written.
                while (inputStream.read(buffer).also { read = it } >= 0) {
                    outputStream.write(buffer, 0, read)
                }
                outputStream.flush()
            }
        } }
        return file
    }

    /**
     * Canonical paths resolve ".." segments and symlinks before the data-directory check. The
     * separator suffix keeps a sibling such as "<dataDir>2" from matching. A missing path or
     * authority counts as inside, so the caller refuses it.
     */
    private fun pointsIntoAppData(uri: Uri): Boolean {
        val scheme = uri.scheme ?: return false
        if (scheme.equals(ContentResolver.SCHEME_FILE, ignoreCase = true)) {
            val path = uri.path ?: return true
            val target = File(path).canonicalFile
            val dataDir = File(applicationInfo.dataDir).canonicalFile
            return target.path == dataDir.path ||
                target.path.startsWith(dataDir.path + File.separator)
        }
        if (scheme.equals(ContentResolver.SCHEME_CONTENT, ignoreCase = true)) {
            val authority = uri.authority ?: return true
            // Only a provider registered by this package counts as inside, and an authority that
            // resolves to nothing returns false.
            return packageManager.resolveContentProvider(authority, 0)?.packageName == packageName
        }
        return false
    }
}
