/*
 * Shows one image file in a zoomable PhotoView loaded by Glide, and passes taps on the edit button
 * to the host. newInstance puts the file path and pager position in the arguments. onCreate reads
 * them back and keeps the host context as the callback when it implements onEditClick. The image
 * loads in onViewCreated. refresh can swap the file later and reloads at once only when a view
 * exists.
 */
package com.tallenia.bowerchat.ui.fullscreen_media

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.ui.media_preview.BaseMediaFragment
import java.io.File

/**
 * Shows a single image of the fullscreen media pager.
 */
class ImageFragment : BaseMediaFragment() {

    companion object {
        /**
         * Creates a fragment for the given image file and pager position.
         */
        fun  newInstance(file: File,pos:Int): ImageFragment {
            // Arguments travel in a Bundle, so the fragment framework can recreate the fragment
            // with the same path and position.
            val fragment = ImageFragment()
            val bundle=Bundle()
            bundle.putString("path",file.path)
            bundle.putInt("pos",pos)
            fragment.arguments=bundle
            return fragment

        }
    }
    /**
     * The file currently shown. It changes when refresh is called, so it can differ from the
     * "path" argument.
     */
    lateinit var path: File
    /**
     * Stays -1 until onCreate copies the pager index from the arguments.
     */
    var pos=-1
    lateinit var callback:onEditClick

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both arguments are required: the non-null assertion throws if the fragment was built
        // without newInstance.
        path = File(arguments?.getString("path")!!)
        pos =arguments?.getInt("pos")!!
        // The host is adopted as callback only when it implements onEditClick.
        if (context is onEditClick){
            callback=(context as onEditClick)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.image_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        refreshImage()
    }

    fun refreshImage() {
        Glide.with(requireView().findViewById<PhotoView>(R.id.photoEditorView)).load(path).into(requireView().findViewById<PhotoView>(
            R.id.photoEditorView
        ))
        view?.findViewById<ImageView>(R.id.edit_image)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // pos and path are read when the tap happens, so a file set later by refresh is
                // the one reported.
                callback.onEditClick(pos,path)
            }

        })
    }

    interface onEditClick{
        fun onEditClick(pos: Int,path: File)
    }
    /**
     * The path is stored even when the fragment has no view, so a later onViewCreated loads the
     * new file.
     */
    override fun refresh(file: File) {
        // Stored first, so that if there is no view yet, onViewCreated's refreshImage loads this
        // file.
        path=file
        if(view != null){
            refreshImage(path)
        }

    }
    fun refreshImage(file: File) {
        Glide.with(requireView().findViewById<PhotoView>(R.id.photoEditorView)).load(file).into(requireView().findViewById<PhotoView>(
            R.id.photoEditorView
        ))
        view?.findViewById<ImageView>(R.id.edit_image)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                callback.onEditClick(pos,this@ImageFragment.path)
            }

        })
    }
}
