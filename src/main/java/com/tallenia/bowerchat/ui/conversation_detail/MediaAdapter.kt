/*
 * Lists thumbnails for a conversation's media messages that have an attached file. The adapter
 * starts empty, loads the messages from the database on an IO coroutine when it is created, then
 * adds them on the main thread and redraws the whole list. Each holder loads the file with Glide
 * and shows a video badge only for video files. Taps go to OnMediaClick with the message, the file
 * and the holder's position at click time.
 */
package com.tallenia.bowerchat.ui.conversation_detail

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
import com.tallenia.bowerchat.utils.isVideoFile

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MediaAdapter (val context: Context, val conversation_id: String, val callback: OnMediaClick) : RecyclerView.Adapter<MediaAdapter.MediaViewHolder>() {
    /**
     * Empty until the background load finishes, so getItemCount returns 0 at first; it is only
     * changed on the main thread.
     */
    var files: MutableList<Pair<LocalMessage, File>> = ArrayList()

    interface OnMediaClick {
        fun onClickMedia (localMessage: LocalMessage, file: File, position: Int)
    }

    init {
        //populate from db
        GlobalScope.launch(Dispatchers.IO) {
            val msgs = BowerDatabase.getInstance(context)!!.messageDao().getMediaMessages(conversation_id)
            val loaded = ArrayList<Pair<LocalMessage, File>>()
            msgs.forEach {
                val f = it.extraFile
                // Messages without an extraFile are skipped and never appear in the list.
                if (f != null)
                    loaded.add(Pair<LocalMessage, File>(it, f))
            }
            // Switches to the main thread because RecyclerView adapter data and change
            // notifications must be updated there.
            GlobalScope.launch(Dispatchers.Main) {
                files.addAll(loaded)
                notifyDataSetChanged()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder {
        // Inflate the custom layout
        val contactView = LayoutInflater.from(parent.context)
                .inflate(R.layout.recent_photo_view_item, parent, false)
        return MediaViewHolder(contactView)
    }

    override fun getItemCount(): Int {
        return files.size
    }

    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
        holder.bind(files[position], this.callback)
    }

    class MediaViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image = itemView.findViewById(R.id.thumbnail) as ImageView
        val is_video = itemView.findViewById(R.id.is_video) as ImageView

        /**
         * The click listener is replaced on every bind, and adapterPosition is read when the tap
         * happens, so it reflects the item's current position.
         */
        fun bind(file: Pair<LocalMessage, File>, callback: OnMediaClick) {
            Glide.with(image).load(file.second).into(image)

            image.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    callback.onClickMedia(file.first, file.second, adapterPosition)
                }
            })

            // Visibility is set in both branches because recycled holders keep the badge state
            // from their previous item.
            if (file.second.isVideoFile(image.context))
                is_video.visibility = View.VISIBLE
            else
                is_video.visibility = View.GONE
        }
    }
}
