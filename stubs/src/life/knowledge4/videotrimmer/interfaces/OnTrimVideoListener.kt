// Stand-in for K4LVideoTrimmer's OnTrimVideoListener (life.knowledge4.videotrimmer.interfaces): hears how a trim goes.
package life.knowledge4.videotrimmer.interfaces

import android.net.Uri

interface OnTrimVideoListener {
    fun onTrimStarted()

    /** The trimmed file, or the untouched original after onError. */
    fun getResult(uri: Uri)

    fun cancelAction()

    fun onError(message: String)
}
