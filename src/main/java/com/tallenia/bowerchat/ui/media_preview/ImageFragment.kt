/*
 * Shows one image file in a zoomable view and passes taps on the edit button to the hosting
 * context, together with the page position and the current file. newInstance stores the path and
 * position in the argument bundle, and onCreate reads them back. The view is loaded after it is
 * created, and loaded again whenever refresh supplies a new file. The callback is taken from the
 * context only when that context implements onEditClick.
 */
package com.tallenia.bowerchat.ui.media_preview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.tallenia.bowerchat.R

import java.io.File

class ImageFragment : BaseMediaFragment() {
    lateinit var path:File
    var pos:Int=-1
    lateinit var callback:onEditClick
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires the bundle that newInstance builds: a missing bundle or a missing path throws
        // here.
        path= File(arguments!!.getString("path")!!)
        pos=arguments!!.getInt("pos")
        if(context is onEditClick){
            callback=context as onEditClick
        }

    }
    fun interface onEditClick{
        fun onEditClick(pos:Int,path:File)
    }

    companion object {
        fun newInstance(file: File,pos:Int): ImageFragment {
            val fragmentFirst =
                ImageFragment()
            val args = Bundle()
            args.putString("path", file.path)
            args.putInt("pos",pos)
            fragmentFirst.arguments = args
            return fragmentFirst
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.image_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        refreshImage()
    }
    fun refreshImage(){
        // Returns early once detached; past this point requireView needs the view that
        // onViewCreated has already created.
        if(isDetached){
            return
        }
        Glide.with(requireView().findViewById<PhotoView>(R.id.photoEditorView)).load(path).into(requireView().findViewById<PhotoView>(R.id.photoEditorView))
        view?.findViewById<ImageView>(R.id.edit_photo_button)?.setOnClickListener {

            // path is read at tap time, not at bind time, so a later refresh changes which file is
            // reported.
            callback.onEditClick(pos,path)
        }
    }
    override fun refresh(file: File) {
        // The file is stored even while the fragment has no view, so a later edit click reports
        // the new path.
        path=file
        if(view != null) {
            refreshImage(file)
        }
    }
    /**
     * Loads the given file rather than path; refresh sets both to the same value before calling
     * this.
     */
    fun  refreshImage(file:File){
        if(isDetached){
            return
        }

        Glide.with(requireView().findViewById<PhotoView>(R.id.photoEditorView)).load(file).into(requireView().findViewById<PhotoView>(R.id.photoEditorView))
        view?.findViewById<ImageView>(R.id.edit_photo_button)?.setOnClickListener {
            callback.onEditClick(pos,path)
        }
    }

}
