/*
 * Fragment for the documents tab. It shows the conversation's files in a vertical list with
 * spacing between rows. newInstance puts the conversation id in the arguments bundle, which the
 * system keeps when it recreates the fragment. onCreate reads the id back before any view exists,
 * and onViewCreated then builds the list for that id. It reuses the media_fragment layout, which
 * must contain a RecyclerView with the id recycler_view.
 */
package com.tallenia.bowerchat.ui.conversation_medias

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.widget.SpacesItemDecoration

class DocumentFragment : Fragment() {

    companion object {
        private const val CONVERSATION_ID = "conversation_id"
        fun newInstance(conversationId: String): DocumentFragment {
            val arguments = Bundle()
            arguments.putString(CONVERSATION_ID, conversationId)
            val fragment = DocumentFragment()
            fragment.arguments = arguments
            return fragment
        }
    }

    lateinit var conversationId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws at once if the fragment was created without newInstance, because the
        // arguments would then hold no id.
        conversationId = arguments?.getString(CONVERSATION_ID)!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.media_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = DocumentAdapter(conversationId)

        val spacing = resources.getDimensionPixelSize(R.dimen.spacing)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(SpacesItemDecoration(spacing))
    }
}
