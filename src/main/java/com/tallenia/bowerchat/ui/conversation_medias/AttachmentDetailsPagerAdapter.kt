/*
 * Supplies the two pages of the conversation media screen: position 0 is the media list, and every
 * other position is the document list. Both are built for the same conversation id and get
 * matching string titles. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is
 * resumed.
 */
package com.tallenia.bowerchat.ui.conversation_medias

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.tallenia.bowerchat.R

class AttachmentDetailsPagerAdapter(
    val context: Context, fragmentManager: FragmentManager,
    val conversationId: String
) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getItem(position: Int): Fragment {

        if (position == 0)
            return MediaFragment.newInstance(conversationId)
        return DocumentFragment.newInstance(conversationId)
    }

    override fun getPageTitle(position: Int): CharSequence {
        if (position == 0)
            return context.getString(R.string.media)
        return context.getString(R.string.document)
    }

    override fun getCount() = 2

}
