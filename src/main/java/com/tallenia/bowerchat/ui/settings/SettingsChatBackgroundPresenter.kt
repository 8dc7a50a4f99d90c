/*
 * Shows chat background choices in a grid and routes taps to the view. A tap opens a preview of a
 * built-in drawable, a saved image file or the add tile. A long press on a saved file offers to
 * delete it. The adapter and both listeners index the same three lists in the same order, so a
 * position names the same item in each. After a deletion the view is asked to rebuild the grid,
 * which reads the folder again.
 */
package com.tallenia.bowerchat.ui.settings

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BasePresenter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SettingsChatBackgroundPresenter(view: SettingsChatBackgroundView) :
    BasePresenter<SettingsChatBackgroundView>(view) {
    /**
     * The grid must be non-null, because the !! below throws otherwise. The file array is read
     * once here, so positions stay tied to this snapshot until initGrid runs again.
     */
    fun initGrid(grid: GridView?) {
        val defaults = listOf(
            R.drawable.background_1,
            R.drawable.background_17,
            R.drawable.background_18,
            R.drawable.background_19,
            R.drawable.background_20,
            R.drawable.background_21,
            R.drawable.background_22,
            R.drawable.background_23,
            R.drawable.background_24
        )
        val folder = File(Constants.getBackgroundsFolder())
        // listFiles returns null when the folder is missing or unreadable, and the empty array
        // then leaves only the built-ins and the add tile.
        val files = folder.listFiles() ?: arrayOf()
        val add = listOf(R.drawable.ic_folder_add)
        // Grid order: built-in backgrounds, then custom files, then the "add" tile
        grid!!.adapter = DefaultsAdapter(view.getContext(), defaults, files.toList(), add)
        grid.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, clickedView: View?, position: Int, id: Long) {
                // The progress indicator is shown before any preview opens and is not hidden by
                // this presenter.
                view.showProgress()
                when {
                    position < defaults.size -> view.openPreview(defaults[position])
                    // With 9 built-ins and 2 files, position 10 maps to files[1] and position 11
                    // falls through to the add tile.
                    position < defaults.size + files.size -> view.openPreview(files[position - defaults.size].absolutePath)
                    else -> view.openPreview(R.drawable.ic_folder_add)
                }
            }
        }
        grid.onItemLongClickListener = object : AdapterView.OnItemLongClickListener {
            override fun onItemLongClick(parent: AdapterView<*>?, clickedView: View?, position: Int, id: Long): Boolean {
                // Only custom backgrounds can be removed
                if (position in defaults.size until defaults.size + files.size) {
                    val builder = AlertDialog.Builder(view.getContext())
                    builder.setTitle("${view.getContext().getString(R.string.remove)}?")
                    builder.setPositiveButton(R.string.yes, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            view.showProgress()
                            GlobalScope.launch(Dispatchers.IO) {
                                // The file is deleted off the main thread, and its index reuses
                                // the long-pressed position against the snapshot taken when the
                                // grid was built.
                                File(files[position - defaults.size].absolutePath).delete()
                                // Asks the view to rebuild the grid so that positions match what
                                // is left in the folder.
                                view.initGrid()
                            }
                        }
                    })
                    builder.setNegativeButton(R.string.no, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {}
                    })
                    builder.create().show()
                }
                // Returning true for every position consumes the long press, so no click follows
                // it, even on built-ins or the add tile.
                return true
            }
        }
    }

    /**
     * Presents three lists as one sequence. The last section always reads add[0], so the add list
     * needs at least one element.
     */
    class DefaultsAdapter(var context: Context, var defaults: List<Int>, var customs: List<File>, var add: List<Int>) :
        BaseAdapter() {
        override fun getCount(): Int {
            return (defaults.size + customs.size+add.size)
        }

        /**
         * Returns an Int resource id for built-ins and the add tile but a File for saved
         * backgrounds, so callers must check the type.
         */
        override fun getItem(pos: Int): Any? {
            return when {
                pos < defaults.size -> defaults[pos]
                pos < defaults.size + customs.size -> customs[pos - defaults.size]
                else -> add[0]
            }
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Reuses the ImageView the grid passes back and creates one 320 pixels tall with center
         * crop only when none is given. Saved files are decoded from disk on every bind, and
         * Drawable.createFromPath returns null for an unreadable file, which leaves that tile
         * blank.
         */
        override fun getView(pos: Int, view: View?, parent: ViewGroup?): View {
            val img: ImageView
            if (null == view) {
                img = ImageView(context)
                img.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 320)
                img.scaleType = ImageView.ScaleType.CENTER_CROP
            } else {
                img = view as ImageView
            }
            when {
                pos < defaults.size -> img.setImageResource(defaults[pos])
                pos < defaults.size + customs.size -> img.setImageDrawable(
                    Drawable.createFromPath(customs[pos - defaults.size].absolutePath)
                )
                else -> img.setImageResource(add[0])
            }
            return img
        }
    }
}
