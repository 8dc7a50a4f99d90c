// Stand-in for the Ananas image editor's EditImageActivity (iamutkarshtiwari.github.io.ananas.editimage): shows the image, rotates it, and saves it to the output path.
package iamutkarshtiwari.github.io.ananas.editimage

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import java.io.File

/**
 * Returns RESULT_OK with "output_path" and "is_image_edited": the saved file and true after a
 * rotation, else the source path and false.
 */
class EditImageActivity : Activity() {

    private lateinit var bitmap: Bitmap
    private var degrees = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.getBooleanExtra(EXTRA_PORTRAIT, false)) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        bitmap = decode(intent.getStringExtra(EXTRA_SOURCE)!!) ?: return finish()

        val image = ImageView(this)
        image.setImageBitmap(bitmap)
        val cancel = Button(this)
        cancel.setText(android.R.string.cancel)
        cancel.setOnClickListener { finish() }
        val done = Button(this)
        done.setText(android.R.string.ok)
        done.setOnClickListener { save() }
        val bar = LinearLayout(this)
        bar.addView(cancel, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // Only a rotate button is offered, unlike the Ananas editor, which also provides the
        // paint, text, crop, filter, brightness and sticker tools that its intent builder enables.
        if (intent.getBooleanExtra(EXTRA_ROTATE, false)) {
            val rotate = ImageButton(this)
            rotate.setImageResource(android.R.drawable.ic_menu_rotate)
            rotate.setOnClickListener {
                degrees = (degrees + 90) % 360
                image.rotation = degrees.toFloat()
            }
            bar.addView(rotate)
        }
        bar.addView(done, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(image, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        layout.addView(bar)
        setContentView(layout)
    }

    /** Decoded at most 2048 px on its longer side. */
    private fun decode(path: String): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
        return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    private fun save() {
        val result = Intent()
        if (degrees == 0) {
            result.putExtra("output_path", intent.getStringExtra(EXTRA_SOURCE)).putExtra("is_image_edited", false)
        } else {
            val output = File(intent.getStringExtra(EXTRA_OUTPUT)!!)
            output.parentFile?.mkdirs()
            val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees.toFloat()) }, true)
            output.outputStream().use { rotated.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            result.putExtra("output_path", output.absolutePath).putExtra("is_image_edited", true)
        }
        setResult(RESULT_OK, result)
        finish()
    }

    companion object {
        internal const val EXTRA_SOURCE = "source_path"
        internal const val EXTRA_OUTPUT = "output_path"
        internal const val EXTRA_ROTATE = "rotate"
        internal const val EXTRA_PORTRAIT = "force_portrait"

        fun start(activity: Activity, intent: Intent, requestCode: Int) {
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
