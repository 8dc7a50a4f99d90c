/*
 * Previews picked or captured media before sending: a ViewPager with a page per file, a thumbnail
 * strip kept in step with it, and a caption per file. Both adapters hold the same files list, so
 * deletes, edits, picks and captures change that list in place and then call refreshAdapters.
 * Edits go out to a video trimmer or an image editor and come back through onActivityResult at
 * editClickPos. Sending returns paths, captions aligned by index, a send time and a scheduled
 * flag.
 */
package com.tallenia.bowerchat.ui.media_preview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.net.toFile
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.showBuyAssistantDialog
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.ui.camera.CameraActivity
import com.tallenia.bowerchat.ui.chat.toContactNamesFromJidString
import com.tallenia.bowerchat.ui.chat.adapter.ScreenWidthHelper
import com.tallenia.bowerchat.utils.AudioFile
import com.tallenia.bowerchat.utils.isVideoFile
import com.yalantis.ucrop.UCrop
import de.hdodenhof.circleimageview.CircleImageView
import droidninja.filepicker.FilePickerBuilder
import iamutkarshtiwari.github.io.ananas.editimage.EditImageActivity
import iamutkarshtiwari.github.io.ananas.editimage.ImageEditorIntentBuilder
import java.io.Serializable
import java.io.File
import java.util.ArrayList

/**
 * Converts to paths because intents and bundles carry string lists; order is kept.
 */
fun ArrayList<File>.toStringArray():ArrayList<String>{
    val list= arrayListOf<String>()
    forEach{
        list.add(it.path)
    }
    return list
}
/**
 * Inverse of toStringArray, used on paths read from intents, saved state and picker results.
 */
fun ArrayList<String>.fromStringArray():ArrayList<File>{
    val list= arrayListOf<File>()
    forEach{
        list.add(File(it))
    }
    return list
}

class MediaPreviewActivity : FragmentActivity(), OnSelectListener, ImageFragment.onEditClick, ViewPager.OnPageChangeListener {

    var assistantDialog: SingleDateAndTimePickerDialog? = null
    /**
     * onActivityResult tells results apart by these codes, so each must be distinct.
     */
    private val REQUEST_CODE_VIDEO_CROP = 122
    private val REQUEST_CODE_ADD_ITEM = 123
    private val REQUEST_CAMERA_ADD_ITEM = 124
    private val PHOTO_EDITOR_REQUEST_CODE = 231
    lateinit var files : ArrayList<File>
    lateinit var imagesAdapter: ImagesAdapter
    lateinit var pagerAdapter:ImageFragmentPagerAdapter
    /**
     * Index of the file being edited; editor results replace the file at this index, and -1 means
     * no edit has started.
     */
    var editClickPos = -1
    /**
     * Keyed by File, which compares by path, so an edit carries the caption over to the edited
     * file.
     */
    var filesCaptions : HashMap<File, String> = hashMapOf()

    companion object{
        // Files travel as paths; profileImage and username only fill the header, comeFromCamera
        // changes back handling, and isAssistantEnabled shows or hides the scheduling, add and
        // camera buttons.
        fun getIntent(context: Context, list:ArrayList<File>, profileImage : String?, username : String?, comeFromCamera : Boolean, isAssistantEnabled : Boolean = true): Intent {
            return Intent(context, MediaPreviewActivity::class.java).apply {
                putStringArrayListExtra("files", list.toStringArray())
                putExtra("profile_image", profileImage)
                putExtra("username", username)
                putExtra("comeFromCamera", comeFromCamera)
                putExtra("isAssistantEnabled", isAssistantEnabled)
            }
        }

        // Single-file variant for several recipients: the header shows a fixed asset image and the
        // recipients' contact names, and the jid list goes in as usersJid.
        fun getIntent(context: Context, file:String, usersJid : ArrayList<String>, comeFromCamera : Boolean, database: BowerDatabase, isAssistantEnabled : Boolean = true): Intent {
            return Intent(context, MediaPreviewActivity::class.java).apply {
                putStringArrayListExtra("files", arrayListOf(file))
                putExtra("profile_image", "file:///android_asset/images/announce.png")
                putExtra("username", usersJid.toContactNamesFromJidString(database, context))
                putExtra("comeFromCamera", comeFromCamera)
                putExtra("usersJid", usersJid as Serializable)
                putExtra("isAssistantEnabled", isAssistantEnabled)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.media_preview_activity)
        // Saved state takes priority over the launch intent, so files added or edited before
        // recreation are not reset to the original selection.
        val filesPath = savedInstanceState?.getStringArrayList("files") ?: intent.getStringArrayListExtra("files")
        files = filesPath.fromStringArray()
        editClickPos = savedInstanceState?.getInt("editClickPos", -1) ?: -1
        @Suppress("UNCHECKED_CAST")
        (savedInstanceState?.getSerializable("filesCaptions") as? HashMap<File, String>)?.let { filesCaptions = it }
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false)
        setAdapters()
        findViewById<ViewPager>(R.id.pager).addOnPageChangeListener(this)
        findViewById<ImageView>(R.id.ok).setOnClickListener {
            setResultAndFinish(System.currentTimeMillis())
        }
        findViewById<ImageView>(R.id.assistant).setOnClickListener {
            sendWithAssistant()
        }
        findViewById<FrameLayout>(R.id.edit).setOnClickListener {
            // Uses the pager's current page for both the index and the file, so the edit replaces
            // the file the user is looking at.
            onEditClick(findViewById<ViewPager>(R.id.pager).currentItem, files[findViewById<ViewPager>(R.id.pager).currentItem])
        }

        findViewById<FrameLayout>(R.id.cancel).setOnClickListener {
            onDelete(findViewById<ViewPager>(R.id.pager).currentItem)
        }
        findViewById<ImageView>(R.id.back).setOnClickListener {
            onBackPressed()
        }
        Glide.with(findViewById<CircleImageView>(R.id.profile_image)).load(intent.getStringExtra("profile_image")).into(findViewById<CircleImageView>(R.id.profile_image))
        val contactName = findViewById<TextView>(R.id.contactName)
        contactName.text = intent.getStringExtra("username")
        findViewById<EditText>(R.id.title_text).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Stores the text against the file on the current page; imagesAdapter.list is the
                // same object as files. setText in onPageSelected also fires this, which writes
                // the loaded text back to the newly selected file.
                filesCaptions[imagesAdapter.list[findViewById<ViewPager>(R.id.pager).currentItem]] = findViewById<EditText>(R.id.title_text).text.toString()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        findViewById<ImageView>(R.id.append_image).setOnClickListener {
            onClickAdd()
        }

        findViewById<ImageView>(R.id.camera).setOnClickListener{
            startMultipleCamera()
        }

        // The extra defaults to false here, so a launch without it hides all three buttons.
        if (intent.getBooleanExtra("isAssistantEnabled", false)) {
            findViewById<ImageView>(R.id.assistant).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.append_image).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.camera).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.assistant).visibility = View.GONE
            findViewById<ImageView>(R.id.append_image).visibility = View.GONE
            findViewById<ImageView>(R.id.camera).visibility = View.GONE
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Files are saved as paths; the caption map goes in as a serializable, since both HashMap
        // and File are Serializable.
        outState.putStringArrayList("files", files.toStringArray())
        outState.putInt("editClickPos", editClickPos)
        outState.putSerializable("filesCaptions", filesCaptions)
    }

    private fun startMultipleCamera(){
        startActivityForResult(CameraActivity.getIntent(this, true, files.size), REQUEST_CAMERA_ADD_ITEM)
    }

    override fun onBackPressed() {
        // Coming from the camera, back returns RESULT_OK with only comeFromCamera set and no files
        // extra, unlike a send; otherwise the default back handling runs.
        if (intent.getBooleanExtra("comeFromCamera", false )){
            val returnIntent = Intent()
            returnIntent.putExtra("comeFromCamera", true)
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        }else {
            super.onBackPressed()
        }
    }


    private fun setResultAndFinish(sendTime : Long, isScheduled : Boolean = false) {
        val returnIntent = Intent()
        returnIntent.putStringArrayListExtra("files", files.toStringArray())
        // One entry per file in the same order, with null where a file has no caption. Example:
        // for files a, b and c with only b captioned, the list is null, b's text, null.
        val captions  = ArrayList<String?>()
        files.forEach {
            captions.add(filesCaptions[it])
        }
        returnIntent.putStringArrayListExtra("captions", captions)
        // An immediate send passes the current time; the scheduled path passes the chosen date's
        // milliseconds with isScheduled set to true.
        returnIntent.putExtra("sendTime", sendTime)
        returnIntent.putExtra("isScheduled", isScheduled)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    private fun sendWithAssistant() {
        // Users without premium get the purchase dialog, and nothing is sent.
        if (!AuthManager.getIsPremium(this)) {
            showBuyAssistantDialog(this)
            return
        }

        assistantDialog = SingleDateAndTimePickerDialog.Builder(this)
            .bottomSheet()
            .curved()
            .displayListener {
                // Casts the picker's parent to LinearLayout to reach the sheet title and OK
                // button; a different parent type throws here.
                val view = it.parent as LinearLayout
                view.findViewById<View>(R.id.sheetTitle).visibility = View.INVISIBLE
                val okButton = view.findViewById<TextView>(R.id.buttonOk)
                okButton.setText(R.string.send)
                okButton.setTextColor(resources.getColor(R.color.bowerGreen))
                okButton.setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_send_black_24dp
                    ), null, null, null
                )
            }
            .title("")
            .listener {
                // Sends with the chosen moment and the scheduled flag set.
                setResultAndFinish(it.time, true)
            }
            .mainColor(resources.getColor(R.color.black))
            .displayAmPm(false)
            .minutesStep(1)
            .mustBeOnFuture()
            .bottomSheetHeight(ScreenWidthHelper.getHeight(this)/10 + resources.getDimensionPixelSize(
                R.dimen.keyboard_height)
            )
            .build()

        assistantDialog?.display(false)
    }

    private fun setAdapters() {
        // Both adapters receive the same files object, so each change to files reaches both, but
        // each adapter still has to be notified.
        imagesAdapter = ImagesAdapter(files, this)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = imagesAdapter
        pagerAdapter =  ImageFragmentPagerAdapter(this, supportFragmentManager,  files)
        findViewById<ViewPager>(R.id.pager).adapter = pagerAdapter
    }

    override fun onClickAdd() {
        // The picker starts with the current files, and its result replaces the whole list, so
        // files deselected there are dropped. The cap of 15 is the same count at which
        // refreshAdapters hides the camera button.
        FilePickerBuilder
                .getInstance()
                .setMaxCount(15)
                .setSelectedFiles(files.toStringArray())
                .enableImagePicker(true)
                .enableVideoPicker(true)
                .pickPhoto(this, REQUEST_CODE_ADD_ITEM)
    }

    private fun onDelete(currentItem: Int) {
        // Removes first so both adapters drop the page on refresh; when the last file goes, back
        // handling closes the screen.
        files.removeAt(currentItem)
        refreshAdapters()
        if (files.isEmpty()) {
            onBackPressed()
        }
    }

    private fun refreshAdapters(){
        // At exactly 15 files the camera button is hidden, matching the picker cap; below that it
        // follows the assistant flag.
        if (files.size == 15){
            findViewById<ImageView>(R.id.camera).visibility = View.GONE
        } else if (intent.getBooleanExtra("isAssistantEnabled", false)){
            findViewById<ImageView>(R.id.camera).visibility = View.VISIBLE
        } else{
            findViewById<ImageView>(R.id.camera).visibility = View.GONE
        }
        // The pager adapter's override also pushes each file into its cached fragments by index,
        // so pages that shifted show their new file.
        pagerAdapter.notifyDataSetChanged()
        imagesAdapter.notifyDataSetChanged()

    }

    override fun onSelect(pos: Int, file: File) {
        findViewById<ViewPager>(R.id.pager).currentItem = pos
    }

    override fun onEditClick(pos: Int, path: File) {
        editClickPos = pos
        if (path.isVideoFile(this)){
            // If the reported duration is 2 or less, the tap does nothing beyond recording
            // editClickPos.
            if (AudioFile.getDurationSecond(path) <= 2){
                return
            }
            startActivityForResult(TrimmerActivity.getIntent(this, path.absolutePath), REQUEST_CODE_VIDEO_CROP)
        } else {
            try {
                val inputPath: String = path.absolutePath
                val outputPath = (Environment.getExternalStorageDirectory().absolutePath + File.separator
                        + System.nanoTime() + ".jpeg")

                val intent = ImageEditorIntentBuilder(this, inputPath, outputPath)
                    .withAddText()
                    .withPaintFeature()
                    .withFilterFeature()
                    .withRotateFeature()
                    .withCropFeature()
                    .withBrightnessFeature()
                    .withStickerFeature()
                    .forcePortrait(true).build()

                EditImageActivity.start(this, intent, PHOTO_EDITOR_REQUEST_CODE);
            } catch (e: Exception) {
                e.printStackTrace();
            }

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PHOTO_EDITOR_REQUEST_CODE) {
            val newFilePath: String? = data?.getStringExtra("output_path")
            val isImageEdit: Boolean? = data?.getBooleanExtra("is_image_edited", false)
            // The file is replaced only when the editor reports a change and returns an output
            // path; the adapters refresh in every case.
            if (isImageEdit != null && isImageEdit && newFilePath != null) {
                files.removeAt(editClickPos)
                val file = File(newFilePath)
                files.add(editClickPos, file)
                // The field shows the edited file's caption, so non-blank text is copied to the
                // new file's key.
                if (!findViewById<EditText>(R.id.title_text).text.isBlank()) {
                    filesCaptions[file] = findViewById<EditText>(R.id.title_text).text.toString()
                }
            }
            refreshAdapters()
        }

        if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            val tmp = UCrop.getOutput(data!!)

            files.removeAt(editClickPos)
            val newfile = tmp!!.toFile()
            files.add(editClickPos, newfile)
            if (!findViewById<EditText>(R.id.title_text).text.isBlank()) {
                filesCaptions[newfile] = findViewById<EditText>(R.id.title_text).text.toString()
            }
            refreshAdapters()
        } else if (resultCode == UCrop.RESULT_ERROR) {
            UCrop.getError(data!!)
        }

        // The picker returns the full selection, so the list is cleared and refilled rather than
        // appended to; clear followed by addAll keeps the list object the adapters hold.
        if (requestCode == REQUEST_CODE_ADD_ITEM && resultCode == Activity.RESULT_OK) {
            val paths = arrayListOf<String>()
            paths.addAll(data?.getStringArrayListExtra("SELECTED_PHOTOS")!!)
            files.clear()
            files.addAll(paths.fromStringArray())
            refreshAdapters()
        }

        if (requestCode == REQUEST_CODE_VIDEO_CROP && resultCode == Activity.RESULT_OK) {
            val path = data?.getStringExtra("path")
            // The trimmed file takes the old file's slot and its caption, if it had one; this
            // branch copies from the map rather than from the text field.
            val oldFile = files.removeAt(editClickPos)
            val newFile = File(path!!)
            files.add(editClickPos, newFile)
            filesCaptions[oldFile]?.let { filesCaptions[newFile] = it }
            refreshAdapters()
        }

        // resultCode is not checked here; any result that carries a files list is appended after
        // the existing files.
        if (requestCode == REQUEST_CAMERA_ADD_ITEM) {
            val paths = data?.getStringArrayListExtra("files")
            if (paths != null) {
                files.addAll(paths.map { File(it) })
                refreshAdapters()
            }
        }
    }

    override fun onPageScrollStateChanged(state: Int) {

    }
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }
    override fun onPageSelected(position: Int) {
        // Keeps the strip in step with a swipe, then shows that file's caption, or empty text if
        // it has none.
        imagesAdapter.setPosition(position)
        findViewById<EditText>(R.id.title_text).setText(filesCaptions[imagesAdapter.list[position]])
    }
}
