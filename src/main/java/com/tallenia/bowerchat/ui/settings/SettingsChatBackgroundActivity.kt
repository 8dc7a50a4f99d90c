/*
 * Lets the user choose a chat background from a grid that the presenter fills, or import one from
 * the device. Grid choices reach openPreview. The folder-add item starts the system image chooser;
 * the picked image is then copied into the backgrounds folder and the grid is rebuilt. Every other
 * choice starts SettingsChatBackgroundPreviewActivity for a result, and an OK result from it
 * closes this screen.
 */
package com.tallenia.bowerchat.ui.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.GridView
import android.widget.ProgressBar

import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.utils.ImageUtils

import java.io.File

class SettingsChatBackgroundActivity : BaseActivity<SettingsChatBackgroundPresenter>(),
    SettingsChatBackgroundView {

    /**
     * Separate request codes let onActivityResult tell an image-chooser result from a preview
     * result.
     */
    val REQUEST_SELECT_IMAGE_IN_ALBUM = 3423
    val previewRequestCode = 487
    override fun instantiatePresenter(): SettingsChatBackgroundPresenter {
        return SettingsChatBackgroundPresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_chat_backgrounds_activity)

        val title = getString(R.string.chat_background)
        showTitle(title)
        showBackButton()

        presenter!!.initGrid(findViewById<GridView>(R.id.grid))
    }

    /**
     * The bar is hidden after a fixed second by a posted runnable, not when any work actually
     * ends.
     */
    override fun showProgress() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.progressBar).postDelayed({
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }, 1000)
    }

    override fun openPreview(resId: Int) {
        // The ic_folder_add drawable id also marks the add-from-device tile, so this id is never
        // previewed as a background.
        if (resId == R.drawable.ic_folder_add) {
            val chooseImageIntent = Intent(Intent.ACTION_GET_CONTENT)
            chooseImageIntent.type = "image/*"
            // When no app can handle the chooser intent, the tap does nothing instead of throwing
            // ActivityNotFoundException.
            if (chooseImageIntent.resolveActivity(packageManager) != null) {
                startActivityForResult(chooseImageIntent, REQUEST_SELECT_IMAGE_IN_ALBUM)
            }
        } else {
            val intent = Intent(
                this,
                SettingsChatBackgroundPreviewActivity::class.java
            )
            intent.putExtra("resId", resId)
           startActivityForResult(intent, previewRequestCode)
        }
    }

    /**
     * File-path variant of the preview, for images that are already stored; it uses the same
     * request code as the drawable preview.
     */
    override fun openPreview(path: String) {
        val intent = Intent(
            this,
            SettingsChatBackgroundPreviewActivity::class.java
        )
        intent.putExtra("path", path)
        startActivityForResult(intent, previewRequestCode)
    }

    /**
     * Posted to the UI thread because this callback can come from the presenter on another thread.
     */
    override fun initGrid() {
        runOnUiThread(object : Runnable{
            override fun run() {
                presenter!!.initGrid(findViewById<GridView>(R.id.grid))
            }

        })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK && requestCode == previewRequestCode) {
            finish()
        } else
        if (resultCode == RESULT_OK && requestCode == REQUEST_SELECT_IMAGE_IN_ALBUM) {
            // A URI that cannot be turned into a file path ends the handling silently, with no
            // copy and no grid refresh.
            val path = ImageUtils.getPathFromUri(this, data?.data) ?: return
            val timeStamp = System.currentTimeMillis()
            val file = File(path)
            // A millisecond timestamp names the copy so imports do not collide; copyTo throws if
            // the target file already exists.
            file.copyTo(File(Constants.getBackgroundsFolder() + "/" + timeStamp + ".jpg"))

            runOnUiThread(object : Runnable{
                override fun run() {
                    presenter!!.initGrid(findViewById<GridView>(R.id.grid))
                }

            })
        }
    }

}
