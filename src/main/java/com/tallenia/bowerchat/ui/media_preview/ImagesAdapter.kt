/*
 * Shows the files as a strip of thumbnails and tracks which one is selected. A tap sets the
 * selection, reports its position and file to the listener, and redraws every row. setPosition
 * lets outside code, such as a pager, move the same selection. The adapter stores the ArrayList
 * reference it was given, so changes the caller makes appear after a notify.
 */
package com.tallenia.bowerchat.ui.media_preview

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.tallenia.bowerchat.R

import java.io.File
import java.util.ArrayList

class ImagesAdapter(var list:ArrayList<File>, var onSelectListener: OnSelectListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val IMAGE=1
    private var ADD_FILE=0
    /**
     * Starts on the first file, or null for an empty list; the selection is a File, not an index.
     */
    var selectedFile= if(list.isEmpty()) null else list[0]

    fun setPosition(pos:Int){
        // Throws if pos is outside the list; callers pass a page index that is within it.
        selectedFile=list[pos]
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        return IMAGE
    }
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {

        if (viewType == IMAGE) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.image_view_holdr, parent, false)
            return ImageViewHolder(view)
        }
            val view = LayoutInflater.from(parent.context).inflate(R.layout.image_view_holdr, parent, false)
            return AddFileHolder(view)


    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is AddFileHolder) {
            holder.bind(onSelectListener)
        }
        else if(holder is ImageViewHolder){
            holder.bind(list[position], selectedFile)
            holder.itemView.setOnClickListener {
                // position is captured at bind time; notifyDataSetChanged rebinds every row, so
                // the captured value stays current after the list changes.
                selectedFile=list[position]
                onSelectListener.onSelect(position,list[position])
                notifyDataSetChanged()
            }
        }
    }
    fun addItem(file:File){
        list.add(file)
        notifyDataSetChanged()
    }
    fun refresh(){
        notifyDataSetChanged()
    }

}
