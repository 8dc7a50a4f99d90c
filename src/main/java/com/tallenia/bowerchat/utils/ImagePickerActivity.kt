package com.tallenia.bowerchat.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.tallenia.bowerchat.R
import java.io.File

/**
 * Takes a photo (image_picker_option 0) or picks one from the gallery (1), crops it to
 * aspect_ratio_x:aspect_ratio_Y when lock_aspect_ratio is set, scales it down to max_width x
 * max_height when set_bitmap_max_width_height is set, and returns the JPEG's file Uri as "path".
 */
class ImagePickerActivity : AppCompatActivity() {

    private lateinit var output: File

    interface PickerOptionListener {
        fun onTakeCameraSelected()
        fun onChooseGallerySelected()
        fun onShowPicture()
        fun removePicture()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        output = File(cacheDir, savedInstanceState?.getString("output") ?: "picked_${System.currentTimeMillis()}.jpg")
        if (savedInstanceState != null) return
        if (intent.getIntExtra("image_picker_option", 1) == 0) {
            val uri = FileProvider.getUriForFile(this, "$packageName.provider", output)
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), 0)
        } else {
            startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("output", output.name)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val source = if (requestCode == 0) Uri.fromFile(output) else data?.data
        val bitmap = if (resultCode == Activity.RESULT_OK && source != null)
            contentResolver.openInputStream(source)?.use { BitmapFactory.decodeStream(it) } else null
        if (bitmap == null) {
            setResult(Activity.RESULT_CANCELED)
        } else {
            output.outputStream().use { fit(bitmap).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            setResult(Activity.RESULT_OK, Intent().putExtra("path", Uri.fromFile(output)))
        }
        finish()
    }

    private fun fit(source: Bitmap): Bitmap {
        var bitmap = source
        if (intent.getBooleanExtra("lock_aspect_ratio", false)) {
            val x = intent.getIntExtra("aspect_ratio_x", 1)
            val y = intent.getIntExtra("aspect_ratio_Y", 1)
            val width = minOf(bitmap.width, bitmap.height * x / y)
            val height = width * y / x
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.width - width) / 2, (bitmap.height - height) / 2, width, height)
        }
        if (intent.getBooleanExtra("set_bitmap_max_width_height", false)) {
            val scale = minOf(1f, intent.getIntExtra("max_width", bitmap.width) / bitmap.width.toFloat(),
                    intent.getIntExtra("max_height", bitmap.height) / bitmap.height.toFloat())
            bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
        }
        return bitmap
    }

    companion object {

        fun showImagePickerOptions(context: Context, title: String, listener: PickerOptionListener) {
            AlertDialog.Builder(context).setTitle(title)
                    .setItems(arrayOf(context.getString(R.string.take_photo), context.getString(R.string.choose_from_gallery))) { _, which ->
                        if (which == 0) listener.onTakeCameraSelected() else listener.onChooseGallerySelected()
                    }
                    .show()
        }

        fun showImagePickerOptionswithShow(context: Context, title: String, listener: PickerOptionListener) {
            AlertDialog.Builder(context).setTitle(title)
                    .setItems(arrayOf(context.getString(R.string.show), context.getString(R.string.take_photo),
                            context.getString(R.string.choose_from_gallery), context.getString(R.string.remove))) { _, which ->
                        when (which) {
                            0 -> listener.onShowPicture()
                            1 -> listener.onTakeCameraSelected()
                            2 -> listener.onChooseGallerySelected()
                            else -> listener.removePicture()
                        }
                    }
                    .show()
        }
    }
}
