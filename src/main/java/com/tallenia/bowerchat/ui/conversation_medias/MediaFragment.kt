/*
 * Hosts the media grid for one conversation, whose id comes from the arguments that newInstance
 * sets. onCreate reads that id. onViewCreated gives the RecyclerView an auto-fitting grid, spacing
 * and a new MediaAdapter. A tapped cell opens the fullscreen viewer for that message.
 */
package com.tallenia.bowerchat.ui.conversation_medias

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.ui.fullscreen_media.FullscreenMediaActivity
import com.tallenia.bowerchat.widget.GridAutofitLayoutManager
import com.tallenia.bowerchat.widget.SpacesItemDecoration

import java.io.File

class MediaFragment : Fragment(), MediaAdapter.OnClickMedia {
    lateinit var conversationId: String
    lateinit var adapter: MediaAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The "conversation_id" argument is required. A fragment created without newInstance has
        // no value here, and the !! throws.
        conversationId = arguments?.getString("conversation_id")!!
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.media_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
            GridAutofitLayoutManager(context!!)
        // The adapter starts loading media as soon as it is built, so conversationId must already
        // be set in onCreate.
        adapter = MediaAdapter(view.context, conversationId, this)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        val spaceInPx = resources.getDimensionPixelSize(R.dimen.spacing)
        requireView().findViewById<RecyclerView>(R.id.recycler_view)
            .addItemDecoration(SpacesItemDecoration(spaceInPx))
    }

    override fun onResume() {
        super.onResume()
        // Rebinds the cells from the current files list when the screen returns. It does not
        // reload from the database.
        adapter.notifyDataSetChanged()
    }

    override fun onClickMedia(file: Pair<LocalMessage, File>) {
        // Only the message is passed on. The file in the pair is not used here.
        startActivity(FullscreenMediaActivity.getIntent(context!!, conversationId, file.first))
    }

    companion object {
        fun newInstance(conversationId: String): MediaFragment {
            val bundle = Bundle()
            bundle.putString("conversation_id", conversationId)
            val fragment = MediaFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
