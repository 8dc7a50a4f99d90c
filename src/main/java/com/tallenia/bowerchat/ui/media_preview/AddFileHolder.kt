/*
 * Binds a list cell that shows an add icon in a tinted circle, shrunk to half size, and sends taps
 * to the listener's onClickAdd. The image view is looked up once when the holder is built; bind
 * only restyles it and sets the click handler.
 */
package com.tallenia.bowerchat.ui.media_preview

import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView

import es.dmoral.toasty.R

class AddFileHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    lateinit var image: RoundedImageView
    init {
        image=itemView.findViewById(R.id.image)
    }
    fun bind(onSelectListener: OnSelectListener){

        Glide.with(image).load(com.tallenia.bowerchat.R.drawable.ic_add_black_24dp).into(image)
        image.setBackgroundResource(com.tallenia.bowerchat.R.drawable.circle)
        image.backgroundTintList=ContextCompat.getColorStateList(image.context,com.tallenia.bowerchat.R.color.selection_color)
        image.borderColor=image.resources.getColor(com.tallenia.bowerchat.R.color.transparent)
        // Scaling both axes to 0.5 halves the whole view, circle background included, around its
        // centre.
        image.scaleX=0.5f
        image.scaleY=0.5f
        itemView.setOnClickListener {
            onSelectListener.onClickAdd()
        }
    }
}
