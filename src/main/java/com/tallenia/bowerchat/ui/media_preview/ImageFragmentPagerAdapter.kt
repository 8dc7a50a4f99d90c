/*
 * Supplies one page per file: a video page when isVideoFile says so, an image page otherwise. It
 * remembers the last fragment created for each position, so notifyDataSetChanged can push each
 * current file into the fragment at the same index.
 */
package com.tallenia.bowerchat.ui.media_preview

import android.content.Context

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.tallenia.bowerchat.utils.isVideoFile

import java.io.File
import java.util.ArrayList

class ImageFragmentPagerAdapter(val context: Context, fragmentManager: FragmentManager, var list:ArrayList<File>)
    : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT){
    val fragmentMap=hashMapOf<Int,BaseMediaFragment>()
    override fun getItem(position: Int): BaseMediaFragment {

        fragmentMap[position]= if (list[position].isVideoFile(context)) VideoFragment.newInstance(list[position],position)
        else ImageFragment.newInstance(list[position],position)

        return fragmentMap[position]!!
    }
    override fun getCount(): Int {
        return list.size
    }

    override fun notifyDataSetChanged() {
        super.notifyDataSetChanged()
        var pos=0
        // pos walks in step with the list, so file n goes to the fragment made for position n; a
        // position with no recorded fragment gives null and is skipped.
        list.forEach {
            fragmentMap[pos]?.refresh(it)
            pos++
        }
    }

}
