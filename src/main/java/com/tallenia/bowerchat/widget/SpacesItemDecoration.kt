package com.tallenia.bowerchat.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

// The same space in pixels on every side of each item
class SpacesItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(space, space, space, space)
    }
}
