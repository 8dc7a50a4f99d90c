// Stand-in for droidninja's FilePickerBuilder (droidninja.filepicker): starts the file picker with the chosen options.
package droidninja.filepicker

import android.app.Activity
import android.content.Intent

/**
 * The picked files come back as paths in the result's string list "SELECTED_PHOTOS" (pickPhoto)
 * or "SELECTED_DOCS" (pickFile), after the files given to setSelectedFiles.
 */
class FilePickerBuilder private constructor() {

    private val intent = Intent()

    fun setMaxCount(count: Int) = apply { intent.putExtra(FilePickerActivity.EXTRA_MAX_COUNT, count) }

    fun enableImagePicker(enable: Boolean) = apply { intent.putExtra(FilePickerActivity.EXTRA_IMAGES, enable) }

    fun enableVideoPicker(enable: Boolean) = apply { intent.putExtra(FilePickerActivity.EXTRA_VIDEOS, enable) }

    /** No effect: the app takes photos with its own camera screen. */
    fun enableCameraSupport(enable: Boolean) = this

    fun setSelectedFiles(paths: ArrayList<String>) = apply { intent.putExtra(FilePickerActivity.EXTRA_SELECTED, paths) }

    /** Images and/or videos, as enabled. */
    fun pickPhoto(activity: Activity, requestCode: Int) = start(activity, requestCode, true)

    /** Any document. */
    fun pickFile(activity: Activity, requestCode: Int) = start(activity, requestCode, false)

    private fun start(activity: Activity, requestCode: Int, media: Boolean) {
        intent.setClass(activity, FilePickerActivity::class.java).putExtra(FilePickerActivity.EXTRA_MEDIA, media)
        activity.startActivityForResult(intent, requestCode)
    }

    companion object {
        fun getInstance() = FilePickerBuilder()
    }
}
