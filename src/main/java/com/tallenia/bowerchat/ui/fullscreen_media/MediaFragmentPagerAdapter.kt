/*
 * Serves one pre-built fragment per message to a ViewPager. Messages of type VIDEO or
 * VIDEO_WITH_TEXT get a VideoFragment, and all others get an ImageFragment. removeItem drops a
 * fragment, then notifyDataSetChanged pushes list[i].extraFile into each remaining fragment i
 * through refresh. For this to work, list must be updated in step and hold at least as many
 * entries as fragmentList.
 */
package com.tallenia.bowerchat.ui.fullscreen_media

import android.content.Context
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.network.xmpp.MessageType
import com.tallenia.bowerchat.ui.media_preview.BaseMediaFragment

class MediaFragmentPagerAdapter(
    val context: Context,
    fragmentManager: FragmentManager,
    var list: ArrayList<LocalMessage>
) : FragmentPagerAdapter(
    fragmentManager,
    BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
) {

    val fragmentList = ArrayList<BaseMediaFragment>()

    init {
        list.forEachIndexed { i, msg ->
            fragmentList.add(
                if (msg.type== MessageType.VIDEO||msg.type== MessageType.VIDEO_WITH_TEXT) {
                    // Every message must carry extraFile. The loop index i becomes the fragment's
                    // pos.
                    VideoFragment.newInstance(msg.extraFile!!,i)
                }else {
                    ImageFragment.newInstance(msg.extraFile!!,i)
                }
            )
        }
    }

    override fun getItem(position: Int): BaseMediaFragment {
        return fragmentList[position]
    }

    override fun getCount(): Int {
        return fragmentList.size
    }

    fun removeItem(index: Int){
        fragmentList.removeAt(index)
        // Calling this also re-synchronises every remaining fragment's file with list.
        notifyDataSetChanged()
    }
    override fun notifyDataSetChanged() {
        super.notifyDataSetChanged()
        fragmentList.forEachIndexed { i, fragment ->
            fragment.refresh(list[i].extraFile!!)
        }
    }
    /**
     * A remaining fragment reports its new index, and a removed one reports POSITION_NONE so the
     * pager destroys it. For example, after removeItem(1) on three fragments, the old third
     * fragment reports 1.
     */
    override fun getItemPosition(`object`: Any): Int {
        val index = fragmentList.indexOf(`object`)
        return if (index == -1) {
            PagerAdapter.POSITION_NONE
        } else {
            index
        }
    }
}
