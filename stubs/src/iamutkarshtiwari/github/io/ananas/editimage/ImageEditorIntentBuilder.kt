// Stand-in for the Ananas image editor's ImageEditorIntentBuilder (iamutkarshtiwari.github.io.ananas.editimage): builds the intent for the editor screen.
package iamutkarshtiwari.github.io.ananas.editimage

import android.content.Context
import android.content.Intent

class ImageEditorIntentBuilder(context: Context, sourcePath: String, outputPath: String) {

    private val intent = Intent(context, EditImageActivity::class.java)
        .putExtra(EditImageActivity.EXTRA_SOURCE, sourcePath)
        .putExtra(EditImageActivity.EXTRA_OUTPUT, outputPath)

    fun withRotateFeature() = apply { intent.putExtra(EditImageActivity.EXTRA_ROTATE, true) }

    // No effect: this editor offers rotation only.
    fun withAddText() = this
    fun withPaintFeature() = this
    fun withFilterFeature() = this
    fun withCropFeature() = this
    fun withBrightnessFeature() = this
    fun withStickerFeature() = this

    fun forcePortrait(portrait: Boolean) = apply { intent.putExtra(EditImageActivity.EXTRA_PORTRAIT, portrait) }

    fun build() = intent
}
