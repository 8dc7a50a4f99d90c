package com.tallenia.bowerchat.widget

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

// A grid with as many columns of about 100 dp as the list's width holds
class GridAutofitLayoutManager(context: Context) : GridLayoutManager(context, 1) {
    private val columnWidth = (100 * context.resources.displayMetrics.density).toInt()

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        if (width > 0) spanCount = maxOf(1, (width - paddingLeft - paddingRight) / columnWidth)
        super.onLayoutChildren(recycler, state)
    }
}
