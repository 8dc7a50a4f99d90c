// Stand-in for SubtitleCollapsingToolbarLayout (com.google.android.material.appbar, not in material 1.2.1): a CollapsingToolbarLayout that also shows a subtitle, on its Toolbar.
package com.google.android.material.appbar

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children

class SubtitleCollapsingToolbarLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    CollapsingToolbarLayout(context, attrs) {

    var subtitle: CharSequence? = null
        set(value) {
            field = value
            children.filterIsInstance<Toolbar>().forEach { it.subtitle = value }
        }
}
