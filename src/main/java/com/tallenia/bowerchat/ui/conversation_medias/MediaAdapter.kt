/*
 * Shows a conversation's media messages as a grid of square thumbnails. The constructor starts a
 * background load from the message database, and the result is appended to files on the main
 * thread; getItemCount and onBindViewHolder read that list. Each bound cell loads its file with
 * Glide, shows a video badge when needed, and reports taps through OnClickMedia.
 */
package com.tallenia.bowerchat.ui.conversation_medias

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.ui.chat.adapter.ScreenWidthHelper
import com.tallenia.bowerchat.utils.isVideoFile

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MediaAdapter(
    context: Context,
    val conversation_id: String,
    val onClickMedia: OnClickMedia
) : RecyclerView.Adapter<MediaAdapter.MediaViewHolder>() {
    /**
     * Each pair holds a media message and its attached file. The list stays empty until the first
     * load ends, so the grid starts with no items.
     */
    var files: MutableList<Pair<LocalMessage, File>> = mutableListOf()

    init {
        // Load the conversation's media messages off the main thread, then refresh on the main thread
        GlobalScope.launch(Dispatchers.IO) {
            val database = BowerDatabase.getInstance(context)!!
            val messages = database.messageDao().getMediaMessages(conversation_id)
            val loaded = mutableListOf<Pair<LocalMessage, File>>()
            for (message in messages) {
                // Messages with a null extraFile are skipped. For example, 5 media messages where
                // 2 have no file give 3 cells.
                message.extraFile?.let {
                    loaded.add(Pair(message, it))
                }
            }
            // The list and notifyDataSetChanged are changed only on the main thread, where
            // RecyclerView reads adapter data. Loaded items are appended to the list, not swapped
            // in for it.
            GlobalScope.launch(Dispatchers.Main) {
                files.addAll(loaded)
                notifyDataSetChanged()
            }
        }
    }

    class MediaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image = itemView.findViewById<ImageView>(R.id.image)
        val is_video = itemView.findViewById<ImageView>(R.id.is_video)

        fun bind(file: Pair<LocalMessage, File>, onClickMedia: OnClickMedia) {
            Glide.with(image).load(file.second).into(image)
            image.setOnClickListener {
                onClickMedia.onClickMedia(file)
            }
            // Visibility is set in both branches because a recycled holder may still show the
            // badge from an earlier video item.
            if (file.second.isVideoFile(image.context)) {
                is_video.visibility = View.VISIBLE
            } else {
                is_video.visibility = View.GONE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.media_item, parent, false)
        itemView.findViewById<ImageView>(R.id.image).apply {
            // Width and height get the same value, so each cell is square. For a 1080 px wide
            // screen that is 1080 / 3 - 15 = 345 px per side.
            layoutParams.width = ScreenWidthHelper.getWidth(context) / 3 - 15
        }.apply {
            layoutParams.height = ScreenWidthHelper.getWidth(context) / 3 - 15
        }
        return MediaViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return files.size
    }

    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
        holder.bind(files[position], onClickMedia)
    }

    /**
     * The host reacts to a tapped cell here and gets the same message and file pair that was
     * bound.
     */
    interface OnClickMedia {
        fun onClickMedia(file: Pair<LocalMessage, File>)
    }
}
