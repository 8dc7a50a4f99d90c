// Stand-in for multicontactpicker's MultiContactPicker (com.wafflecopter.multicontactpicker): starts the contact picker activity and reads its result.
package com.wafflecopter.multicontactpicker

import android.app.Activity
import android.content.Intent

class MultiContactPicker {

    class Builder(private val activity: Activity) {
        private val intent = Intent(activity, MultiContactPickerActivity::class.java)
        private var animations: IntArray? = null

        fun theme(theme: Int) = apply { intent.putExtra(EXTRA_THEME, theme) }

        fun setTitleText(title: String) = apply { intent.putExtra(EXTRA_TITLE, title) }

        /** 0: pick several contacts and confirm; 1: pick one with a tap. */
        fun setChoiceMode(mode: Int) = apply { intent.putExtra(EXTRA_SINGLE, mode == 1) }

        fun limitToColumn(column: LimitColumn) = apply { intent.putExtra(EXTRA_ONLY_WITH_PHONE, column == LimitColumn.PHONE) }

        /** The picker opens with the first two animations and closes with the last two. */
        fun setActivityAnimations(openEnter: Int, openExit: Int, closeEnter: Int, closeExit: Int) = apply {
            animations = intArrayOf(openEnter, openExit)
            intent.putExtra(EXTRA_CLOSE_ANIMATIONS, intArrayOf(closeEnter, closeExit))
        }

        // No effect: this picker has no fast-scroll track, handle or bubble, no search icon, and loads
        // the list at once.
        fun showTrack(show: Boolean) = this
        fun handleColor(color: Int) = this
        fun bubbleColor(color: Int) = this
        fun searchIconColor(color: Int) = this
        fun setLoadingType(type: Int) = this

        fun showPickerForResult(requestCode: Int) {
            activity.startActivityForResult(intent, requestCode)
            animations?.let { activity.overridePendingTransition(it[0], it[1]) }
        }
    }

    companion object {
        internal const val EXTRA_THEME = "theme"
        internal const val EXTRA_TITLE = "title"
        internal const val EXTRA_SINGLE = "single"
        internal const val EXTRA_ONLY_WITH_PHONE = "only_with_phone"
        internal const val EXTRA_CLOSE_ANIMATIONS = "close_animations"
        internal const val EXTRA_RESULT = "picked_contacts"

        /** The picked contacts; empty when there is no result. */
        @Suppress("UNCHECKED_CAST")
        fun obtainResult(data: Intent?): ArrayList<ContactResult> =
            data?.getSerializableExtra(EXTRA_RESULT) as? ArrayList<ContactResult> ?: ArrayList()
    }
}
