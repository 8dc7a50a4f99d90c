/*
 * Draws one thumbnail with a border width and corner radius of 8, and colours the border green
 * only when its file equals the selected one.
 */
package com.tallenia.bowerchat.ui.media_preview

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView

import es.dmoral.toasty.R

import java.io.File

class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    lateinit var image: RoundedImageView
    init {
        image=itemView.findViewById(R.id.image)
    }
    fun bind(file: File, selectedFile: File?){
        Glide.with(image).load(file).into(image)
        image.borderWidth=8.0f
        // File equality compares paths, so a different File object with the same path still counts
        // as selected; a null selection matches nothing.
        if(file==selectedFile){
            image.borderColor=image.resources.getColor(com.tallenia.bowerchat.R.color.bowerGreen)
            image.cornerRadius=8.0f
        }
        else{
            image.borderColor=image.resources.getColor(com.tallenia.bowerchat.R.color.transparent)
            image.cornerRadius=8.0f
        }
    }
}
