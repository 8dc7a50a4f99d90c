/*
 * Opens the host activity's pickers (gallery, camera, place, contact, audio, document) and turns
 * their results into Attachment values handed to AttachmentListener. Each picker is started with
 * its own request code. The host must forward its onActivityResult calls here, where each handler
 * checks for its own codes. Audio, document, place and contact results go straight to the
 * listener. Gallery and camera picks open MediaPreviewActivity first, and the preview's result
 * comes back through onActivityResult to produce one attachment per file, with captions and
 * increasing timestamps.
 */
package com.tallenia.bowerchat.ui.chat

import android.app.Activity
import android.content.Intent
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.location.places.Place
import com.google.android.gms.location.places.ui.PlacePicker
import com.wafflecopter.multicontactpicker.LimitColumn
import com.wafflecopter.multicontactpicker.MultiContactPicker
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.network.xmpp.XmppPacketBuilder
import com.tallenia.bowerchat.ui.camera.CameraActivity
import com.tallenia.bowerchat.ui.media_preview.MediaPreviewActivity
import com.tallenia.bowerchat.utils.DocumentUtils
import com.tallenia.bowerchat.utils.MessageContentHelper
import com.tallenia.bowerchat.utils.isVideoFile
import com.tallenia.bowerchat.widget.AttachmentClickHelper

import droidninja.filepicker.FilePickerBuilder

import es.dmoral.toasty.Toasty

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * The activity both starts every picker and receives the results, so this object does nothing
 * unless the activity passes its onActivityResult calls to it.
 */
class AttachmentSelector(
    val activity: AppCompatActivity,
    val attachmentListener: AttachmentListener
) {
    /**
     * The request codes 227 to 236 must stay distinct from each other and from any codes the host
     * activity uses itself, because every forwarded result is matched only by these numbers.
     */
    private val REQUEST_CODE_AUDIO: Int = 227
    private val REQUEST_CODE_DOCUMENT: Int = 228
    private val REQUEST_CODE_LOCATION: Int = 229
    private val REQUEST_CODE_GALLERY_PREVIEW: Int = 230
    private val REQUEST_CODE_IMAGE_CHOOSE: Int = 231
    private val CONTACT_PICKER_REQUEST: Int = 232
    private val SELECT_IMAGE_CAMERA: Int = 233
    private val REQUEST_CODE_IMAGE_CHOOSE_SINGLE: Int = 234
    private val REQUEST_CODE_GALLERY_PREVIEW_SINGLE: Int = 235
    private val SELECT_IMAGE_CAMERA_SINGLE: Int = 236

    /**
     * The single-pick gallery and camera flows are public methods and cannot be reached through
     * this dispatch.
     */
    fun select(item: AttachmentClickHelper.AttachmentItem) {
        when (item) {
            AttachmentClickHelper.AttachmentItem.GALLERY -> selectWithGallery()
            AttachmentClickHelper.AttachmentItem.LOCATION -> selectWithLocation()
            AttachmentClickHelper.AttachmentItem.CAMERA -> selectWithCamera()
            AttachmentClickHelper.AttachmentItem.CONTACT -> selectWithContact()
            AttachmentClickHelper.AttachmentItem.AUDIO -> selectWithAudio()
            AttachmentClickHelper.AttachmentItem.FILE -> selectWithFile()
        }
    }

    /**
     * The document picker is capped at one file, and handleDocumentSelect reads its result from
     * the "SELECTED_DOCS" extra.
     */
    private fun selectWithFile() {
        FilePickerBuilder.getInstance().setMaxCount(1)
            .pickFile(activity, REQUEST_CODE_DOCUMENT)
    }

    /**
     * ACTION_GET_CONTENT with an audio MIME pattern returns a content URI, which handleAudioSelect
     * resolves to a file path.
     */
    private fun selectWithAudio() {
        val intent = Intent()
        intent.type = "audio/*"
        intent.action = Intent.ACTION_GET_CONTENT
        activity.startActivityForResult(intent, REQUEST_CODE_AUDIO)

    }

    /**
     * Choice mode 1 is single selection, and handleContactSelect reads only the first entry of the
     * result.
     */
    private fun selectWithContact() {
        MultiContactPicker.Builder(activity) //Activity/fragment context
            .theme(R.style.MultiContactPicker_Green)
            .setTitleText(
                activity.getString(
                    R.string.select_contact
                )
            )
            .showTrack(true)
            .setChoiceMode(1) // single choice
            .setLoadingType(0)
            .limitToColumn(
                LimitColumn.NONE
            )
            .setActivityAnimations(
                android.R.anim.fade_in,
                android.R.anim.fade_out,
                android.R.anim.fade_in,
                android.R.anim.fade_out
            )
            .limitToColumn(LimitColumn.PHONE)
            .showPickerForResult(CONTACT_PICKER_REQUEST)
    }

    /**
     * A capture made here returns under SELECT_IMAGE_CAMERA and opens the multi-file preview with
     * comeFromCamera set to true.
     */
    private fun selectWithCamera() {
        activity.startActivityForResult(
            CameraActivity.getIntent(activity, false, 0),
            SELECT_IMAGE_CAMERA
        )
    }

    /**
     * Same camera intent as selectWithCamera, but the distinct request code sends the capture to
     * the single preview instead.
     */
    fun selectWithCameraSingle() {
        activity.startActivityForResult(
            CameraActivity.getIntent(activity, false, 0),
            SELECT_IMAGE_CAMERA_SINGLE
        )

    }

    /**
     * Building the PlacePicker intent can throw when Google Play services are missing; the catch
     * shows an error toast and no picker opens.
     */
    private fun selectWithLocation() {
        try {
            val builder = PlacePicker.IntentBuilder()
            activity.startActivityForResult(builder.build(activity), REQUEST_CODE_LOCATION)
        } catch (e: Exception) {
            Toasty.error(activity, "Google play services not available", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Allows up to 15 images or videos, which then pass through the preview screen before anything
     * is sent.
     */
    private fun selectWithGallery() {
        FilePickerBuilder.getInstance()
            .setMaxCount(15)
            .enableImagePicker(true)
            .enableVideoPicker(true)
            .enableCameraSupport(true)
            .pickPhoto(activity, REQUEST_CODE_IMAGE_CHOOSE)
    }

    fun selectWithGallerySingle() {
        FilePickerBuilder.getInstance()
            .setMaxCount(1)
            .enableImagePicker(true)
            .enableVideoPicker(true)
            .enableCameraSupport(true)
            .pickPhoto(activity, REQUEST_CODE_IMAGE_CHOOSE_SINGLE)
    }

    /**
     * Every handler is called for every result, and each ignores codes other than its own, so the
     * call order does not change the outcome.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        handleContactSelect(requestCode, resultCode, data)
        handleGallerySelect(requestCode, resultCode, data)
        handleCameraSelect(requestCode, resultCode, data)
        handleLocationSelect(requestCode, resultCode, data)
        handleAudioSelect(requestCode, resultCode, data)
        handleDocumentSelect(requestCode, resultCode, data)
    }

    /**
     * On RESULT_OK, the data!! and the extra's !! throw if the intent or "SELECTED_DOCS" is
     * missing. Each path starts its own main-thread coroutine, which calls the listener and then
     * suspends for 300 ms. The title is an empty string.
     */
    private fun handleDocumentSelect(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_DOCUMENT && resultCode == Activity.RESULT_OK) {
            var paths = ArrayList<String>()
            paths.addAll(data!!.getStringArrayListExtra("SELECTED_DOCS")!!)
            paths.forEach {
                GlobalScope.launch(Dispatchers.Main) {
                    attachmentListener.onAttachmentSelected(
                        Attachment(
                            AttachmentClickHelper.AttachmentItem.FILE,
                            it,
                            MessageType.DOCUMENT,
                            "",
                            sentTime = XmppPacketBuilder.getTimestampLong()
                        )
                    )
                    delay(300)
                }
            }
        }
    }

    /**
     * The returned URI is turned into a file path by DocumentUtils; if data is null, a null URI is
     * passed to it.
     */
    private fun handleAudioSelect(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_AUDIO && resultCode == Activity.RESULT_OK) {
            val selectedFileUri = data?.data
            val selectedFilePath = DocumentUtils.getPath(activity, selectedFileUri)
            attachmentListener.onAttachmentSelected(
                Attachment(
                    AttachmentClickHelper.AttachmentItem.AUDIO,
                    selectedFilePath,
                    MessageType.AUDIO,
                    "",
                    sentTime = XmppPacketBuilder.getTimestampLong()
                )
            )
        }
    }

    /**
     * A cancelled pick is ignored. A chosen place is sent as a JSON string with the keys
     * "address", "longitude" and "latitude", for example {"address":"Main
     * St","longitude":2.35,"latitude":48.85}.
     */
    private fun handleLocationSelect(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_LOCATION) {
            if (resultCode == Activity.RESULT_OK) {
                val place: Place = PlacePicker.getPlace(activity, data)
                val jsonObj = JSONObject()
                jsonObj.put("address", place.address)
                jsonObj.put("longitude", place.latLng.longitude)
                jsonObj.put("latitude", place.latLng.latitude)
                attachmentListener.onAttachmentSelected(
                    Attachment(
                        AttachmentClickHelper.AttachmentItem.LOCATION,
                        jsonObj.toString(),
                        MessageType.PLACE_LOCATION,
                        "",
                        sentTime = XmppPacketBuilder.getTimestampLong()
                    )
                )
            }
        }
    }

    /**
     * The camera returns the captured file's path in the "file" extra, and each branch wraps it as
     * a one-element list.
     */
    private fun handleCameraSelect(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == SELECT_IMAGE_CAMERA && resultCode == Activity.RESULT_OK) {
            val filePath = data!!.getStringExtra("file")
            val file = File(filePath)
            val imagesList = arrayListOf(file)
            openGaleryPreview(imagesList, true)

        }

        if (requestCode == SELECT_IMAGE_CAMERA_SINGLE && resultCode == Activity.RESULT_OK) {
            val filePath = data!!.getStringExtra("file")
            val file = File(filePath)
            val selectedFiles = arrayListOf(file)
            openSingleGaleryPreview(selectedFiles)

        }
    }

    /**
     * The contact is sent only if it has at least one phone number; otherwise a toast is shown and
     * the listener is not called. The timestamp is passed positionally as sentTime.
     */
    private fun handleContactSelect(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CONTACT_PICKER_REQUEST && resultCode == Activity.RESULT_OK) {
            val result = MultiContactPicker.obtainResult(data)[0]
            if (result.phoneNumbers.size > 0) {
                attachmentListener.onAttachmentSelected(
                    Attachment(
                        AttachmentClickHelper.AttachmentItem.CONTACT,
                        MessageContentHelper.getContactJSONString(result),
                        MessageType.CONTACT,
                        "",
                        XmppPacketBuilder.getTimestampLong()
                    )
                )
            } else {
                Toasty.error(activity, "Contact has no phone number", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The preview's result returns under REQUEST_CODE_GALLERY_PREVIEW and is handled at the end of
     * handleGallerySelect. The profile image and name come from the listener.
     */
    fun openGaleryPreview(imagesList: ArrayList<File>, comeFromCamera: Boolean) {
        activity.startActivityForResult(
            MediaPreviewActivity.getIntent(
                activity,
                imagesList,
                attachmentListener.getProfileImage(),
                attachmentListener.getProfileName(),
                comeFromCamera
            ),
            REQUEST_CODE_GALLERY_PREVIEW
        )

    }

    /**
     * Passes one extra false argument to MediaPreviewActivity compared with openGaleryPreview. Its
     * result code is handled by the same branch as the multi preview.
     */
    fun openSingleGaleryPreview(imagesList: ArrayList<File>) {
        activity.startActivityForResult(
            MediaPreviewActivity.getIntent(
                activity,
                imagesList,
                attachmentListener.getProfileImage(),
                attachmentListener.getProfileName(),
                false, false
            ),
            REQUEST_CODE_GALLERY_PREVIEW_SINGLE
        )

    }


    /**
     * Handles three stages: a single gallery pick, a multi gallery pick (both open the preview),
     * and the preview's own result, which produces the attachments.
     */
    private fun handleGallerySelect(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == REQUEST_CODE_IMAGE_CHOOSE_SINGLE && resultCode == Activity.RESULT_OK) {
            var paths = ArrayList<String>()
            paths.addAll(data!!.getStringArrayListExtra("SELECTED_PHOTOS")!!)
            val selectedFiles = ArrayList<File>()
            paths.forEach { selectedFiles.add(File(it)) }
            openSingleGaleryPreview(selectedFiles)
        }


        // This branch builds the same intent as openGaleryPreview with comeFromCamera set to
        // false.
        if (requestCode == REQUEST_CODE_IMAGE_CHOOSE && resultCode == Activity.RESULT_OK) {
            var paths = ArrayList<String>()
            paths.addAll(data!!.getStringArrayListExtra("SELECTED_PHOTOS")!!)
            val selectedFiles = ArrayList<File>()
            paths.forEach { selectedFiles.add(File(it)) }

            activity.startActivityForResult(
                MediaPreviewActivity.getIntent(
                    activity,
                    selectedFiles,
                    attachmentListener.getProfileImage(),
                    attachmentListener.getProfileName(),
                    false
                ),
                REQUEST_CODE_GALLERY_PREVIEW
            )
        }

        // Both preview codes share this branch, so single and multi previews produce attachments
        // in the same way.
        if ((requestCode == REQUEST_CODE_GALLERY_PREVIEW || requestCode == REQUEST_CODE_GALLERY_PREVIEW_SINGLE) && resultCode == Activity.RESULT_OK) {
            val comeFromCamera = data?.getBooleanExtra("comeFromCamera", false)
            // The preview can ask to retake a photo. In that case the multi-mode camera is
            // reopened and nothing is sent, even if the preview was opened in single mode.
            if (comeFromCamera == true) {
                selectWithCamera()
                return
            }
            val files = data?.getStringArrayListExtra("files")
            val captions = data?.getStringArrayListExtra("captions")
            // The base time is the preview's "sendTime", or the current timestamp if that extra is
            // absent. Each file adds 1, so a base of 1000 with three files gives 1001, 1002 and
            // 1003, keeping the sent times distinct and in list order.
            var tempBaseTime = data!!.getLongExtra("sendTime", XmppPacketBuilder.getTimestampLong())
            val scheduledFromPicker = data.getBooleanExtra("isScheduled", false)
            files?.forEachIndexed { index, s ->
                tempBaseTime += 1
                // Captions are matched to files by index. A null caption gives the plain IMAGE or
                // VIDEO type, while any non-null caption, even an empty one, gives the WITH_TEXT
                // type.
                val caption = captions?.get(index)
                val messageType = if (File(s).isVideoFile(activity)) {
                    if (caption != null) MessageType.VIDEO_WITH_TEXT else MessageType.VIDEO
                } else {
                    if (caption != null) MessageType.IMAGE_WITH_TEXT else MessageType.IMAGE
                }
                attachmentListener.onAttachmentSelected(
                    Attachment(
                        AttachmentClickHelper.AttachmentItem.GALLERY,
                        s,
                        messageType,
                        caption,
                        sentTime = tempBaseTime,
                        isScheduled = scheduledFromPicker
                    )
                )


            }
        }
    }

    /**
     * data holds a file path for media, audio and documents, and a JSON string for places and
     * contacts. title holds the caption, or an empty string when there is none.
     */
    data class Attachment(
        val attachmentItem: AttachmentClickHelper.AttachmentItem,
        val data: String,
        val messageType: MessageType,
        val title: String?,
        val sentTime: Long,
        var isScheduled: Boolean = false
    )

    /**
     * The profile image and name supplied here are passed to MediaPreviewActivity for display.
     */
    interface AttachmentListener {
        fun onAttachmentSelected(attachment: Attachment)
        fun getProfileImage(): String?
        fun getProfileName(): String?
    }

}
