/*
 * Shows a horizontal strip of the device's images and videos, most recently added first, and
 * passes a tapped item's MediaStore details to a listener. The view is its own LoaderManager
 * callback. Once a loader is started with it, onCreateLoader queries MediaStore's external files
 * table, onLoadFinished stores the returned cursor and refreshes the strip, and onLoaderReset
 * drops the cursor. The inline adapter reads every row from that one shared cursor, moving it to
 * each bound position, so the item count and contents always follow the latest load. Until a load
 * finishes, the strip is empty.
 */
package com.tallenia.bowerchat.ui.chat

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.tallenia.bowerchat.R

/**
 * A row of the newest photos and videos on the device, read from MediaStore.
 */
class RecentPhotoViewRail(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs),
    LoaderManager.LoaderCallbacks<Cursor> {

    interface OnItemClickedListener {
        fun onItemClicked(uri: Uri, mimeType: String, bucketId: String, dateTaken: Long, width: Int, height: Int, size: Long)
    }

    /**
     * Stays null until setListener is called, and taps made before then do nothing.
     */
    private var listener: OnItemClickedListener? = null
    /**
     * The loader hands this cursor over and manages it, and this view only reads from it and never
     * closes it.
     */
    private var cursor: Cursor? = null

    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        adapter = object : Adapter<ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = object : ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.recent_photo_view_item, parent, false)) {}

            // With no cursor, before the first load or after a reset, the count is zero, so
            // onBindViewHolder never sees a null cursor.
            override fun getItemCount() = cursor?.count ?: 0

            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                // Adapter positions map one to one onto cursor rows in DATE_ADDED descending
                // order, so moving to the position selects the bound item.
                val c = cursor!!.apply { moveToPosition(position) }
                val isVideo = c.getInt(c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE)) ==
                        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                // The Files row's _ID is appended to the image or the video content URI according
                // to the media type. For example, a video row with _ID 42 yields the video content
                // URI ending in /42.
                val uri = ContentUris.withAppendedId(
                    if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    c.getLong(c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)))
                // A null MIME type or bucket id becomes an empty string, so the listener always
                // receives non-null strings.
                val mimeType = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)) ?: ""
                val bucketId = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_ID)) ?: ""
                val dateTaken = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN))
                val width = c.getInt(c.getColumnIndexOrThrow(MediaStore.MediaColumns.WIDTH))
                val height = c.getInt(c.getColumnIndexOrThrow(MediaStore.MediaColumns.HEIGHT))
                val size = c.getLong(c.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE))
                Glide.with(holder.itemView).load(uri).into(holder.itemView.findViewById<ImageView>(R.id.thumbnail))
                holder.itemView.findViewById<View>(R.id.is_video).visibility = if (isVideo) View.VISIBLE else View.GONE
                // The values are captured at bind time, so a tap reports the row as it was bound,
                // even if a newer cursor arrives before the next rebind.
                holder.itemView.setOnClickListener {
                    listener?.onItemClicked(uri, mimeType, bucketId, dateTaken, width, height, size)
                }
            }
        }
    }

    fun setListener(listener: OnItemClickedListener) {
        this.listener = listener
    }

    /**
     * The selection keeps only rows whose MEDIA_TYPE equals one of the two bound arguments, image
     * or video, and the projection holds exactly the columns that onBindViewHolder reads.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> = CursorLoader(
        context, MediaStore.Files.getContentUri("external"),
        arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE, MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT,
            MediaStore.MediaColumns.SIZE, MediaStore.Files.FileColumns.MEDIA_TYPE),
        MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (?, ?)",
        arrayOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(), MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString()),
        MediaStore.MediaColumns.DATE_ADDED + " DESC")

    /**
     * A null cursor from the loader simply leaves the strip empty.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        cursor = data
        adapter?.notifyDataSetChanged()
    }

    /**
     * The cursor reference is cleared before notifying, so the adapter reports zero items and
     * never reads a cursor the loader is discarding.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        cursor = null
        adapter?.notifyDataSetChanged()
    }
}
