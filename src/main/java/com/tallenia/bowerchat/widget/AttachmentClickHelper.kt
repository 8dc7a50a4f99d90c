/*
 * Wires an attachment picker layout so the caller learns which option was chosen through
 * OnClickItem. Six option views each report a fixed AttachmentItem, and a recent-media rail
 * reports the tapped item's mime type and URI. All wiring happens in the constructor, so rootView
 * must already contain every id looked up here. The rail is also handed to the activity's
 * LoaderManager as the callbacks for loader id 1.
 */
package com.tallenia.bowerchat.widget

import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentActivity
import androidx.loader.app.LoaderManager

import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.ui.chat.RecentPhotoViewRail

class AttachmentClickHelper(
    activity: FragmentActivity, val rootView: View,
    val onClickItem: OnClickItem
) {

    enum class AttachmentItem {
        GALLERY, AUDIO, FILE, CONTACT, CAMERA, LOCATION
    }

    interface OnClickItem {
        fun onClick(item: AttachmentItem)

        fun onClickLastMedia(mimeType: String?, uri: Uri?)
    }

    init {
        val galleryLayout: View = rootView.findViewById(R.id.gallery)
        val audioLayout: View = rootView.findViewById(R.id.audio)
        val fileLayout: View = rootView.findViewById(R.id.file)
        val contactLayout: View = rootView.findViewById(R.id.contact)
        val cameraLayout: View = rootView.findViewById(R.id.camera)
        val locationLayout: View = rootView.findViewById(R.id.location)
        // The cast throws if the last_gallery_item view is not a RecentPhotoViewRail.
        val recentPhotoViewRail =
            rootView.findViewById<View>(R.id.last_gallery_item) as RecentPhotoViewRail

        // initLoader reuses an existing loader with id 1 for this activity, so another loader
        // using that id would share it.
        LoaderManager.getInstance(activity)
            .initLoader(1, null as Bundle?, recentPhotoViewRail)

        setOnClick(galleryLayout, AttachmentItem.GALLERY)
        setOnClick(audioLayout, AttachmentItem.AUDIO)
        setOnClick(fileLayout, AttachmentItem.FILE)
        setOnClick(contactLayout, AttachmentItem.CONTACT)
        setOnClick(cameraLayout, AttachmentItem.CAMERA)
        setOnClick(locationLayout, AttachmentItem.LOCATION)
        recentPhotoViewRail.setListener(object : RecentPhotoViewRail.OnItemClickedListener {
            override fun onItemClicked(
                uri: Uri,
                mimeType: String,
                bucketId: String,
                dateTaken: Long,
                width: Int,
                height: Int,
                size: Long
            ) {
                // Only the mime type and URI are forwarded, and the bucket, date, size and
                // dimensions are dropped.
                onClickItem.onClickLastMedia(mimeType, uri)
            }
        })

    }

    /**
     * Each listener captures its own item, so a click on a view always reports the enum passed
     * here.
     */
    private fun setOnClick(view: View, item: AttachmentItem) {
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onClickItem.onClick(item)
            }
        })
    }
}
