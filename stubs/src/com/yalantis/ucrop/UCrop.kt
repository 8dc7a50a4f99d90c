// Stand-in for uCrop's UCrop (com.yalantis.ucrop): the app only reads a crop screen's result, under these codes and keys.
package com.yalantis.ucrop

import android.app.Activity
import android.content.Intent
import android.net.Uri

object UCrop {
    const val REQUEST_CROP = 4100
    const val RESULT_ERROR = Activity.RESULT_FIRST_USER

    private const val EXTRA_OUTPUT_URI = "output_uri"
    private const val EXTRA_ERROR = "error"

    /** The cropped image a RESULT_OK carries. */
    fun getOutput(intent: Intent): Uri? = intent.getParcelableExtra(EXTRA_OUTPUT_URI)

    /** What went wrong, from a RESULT_ERROR. */
    fun getError(intent: Intent): Throwable? = intent.getSerializableExtra(EXTRA_ERROR) as? Throwable
}
