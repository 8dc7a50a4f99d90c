// Stand-in for MaterialSearchView (com.miguelcatalan.materialsearchview): a search bar, hidden until its menu item is tapped, that reports typed and submitted queries.
package com.miguelcatalan.materialsearchview

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.core.widget.doAfterTextChanged

class MaterialSearchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    interface OnQueryTextListener {
        /** Returning false lets the search bar hide the keyboard. */
        fun onQueryTextSubmit(query: String): Boolean
        fun onQueryTextChange(newText: String): Boolean
    }

    interface SearchViewListener {
        fun onSearchViewShown()
        fun onSearchViewClosed()
    }

    private var queryListener: OnQueryTextListener? = null
    private var searchViewListener: SearchViewListener? = null
    private val editText = EditText(context)

    init {
        visibility = GONE
        setBackgroundColor(Color.WHITE)
        editText.setSingleLine()
        editText.setHint(android.R.string.search_go)
        editText.imeOptions = EditorInfo.IME_ACTION_SEARCH
        editText.doAfterTextChanged { queryListener?.onQueryTextChange(it.toString()) }
        editText.setOnEditorActionListener { _, _, _ ->
            if (queryListener?.onQueryTextSubmit(editText.text.toString()) != true) hideKeyboard()
            true
        }
        val close = ImageButton(context)
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
        close.setBackgroundColor(Color.TRANSPARENT)
        close.setOnClickListener { closeSearch() }
        val bar = LinearLayout(context)
        bar.addView(editText, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        bar.addView(close)
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setOnQueryTextListener(listener: OnQueryTextListener) {
        queryListener = listener
    }

    fun setOnSearchViewListener(listener: SearchViewListener) {
        searchViewListener = listener
    }

    /** Tapping the item opens the search bar. */
    fun setMenuItem(item: MenuItem?) {
        item?.setOnMenuItemClickListener {
            showSearch()
            true
        }
    }

    /**
     * Private here, where the library's showSearch is public and can animate the bar open.
     */
    private fun showSearch() {
        visibility = VISIBLE
        editText.requestFocus()
        inputMethodManager().showSoftInput(editText, 0)
        searchViewListener?.onSearchViewShown()
    }

    /** Clears the query (reported as an empty change) and hides the bar. */
    fun closeSearch() {
        if (visibility != VISIBLE) return
        if (editText.text.isNotEmpty()) editText.setText("")
        hideKeyboard()
        visibility = GONE
        searchViewListener?.onSearchViewClosed()
    }

    private fun hideKeyboard() {
        inputMethodManager().hideSoftInputFromWindow(editText.windowToken, 0)
    }

    private fun inputMethodManager() =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}
