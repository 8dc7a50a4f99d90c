/*
 * Renames the group through a text input dialog prefilled with the current name. On confirm with
 * the network available, the toolbar title is updated and the presenter is asked to change the
 * group name; offline, only an error is shown and the title stays as it was.
 */
package com.tallenia.bowerchat.ui.conversation_detail

import android.graphics.Color
import android.view.View
import android.widget.EditText

import com.google.android.material.appbar.SubtitleCollapsingToolbarLayout
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.network.xmpp.isNetworkAvailable
import com.yarolegovich.lovelydialog.LovelyTextInputDialog
import com.yarolegovich.lovelydialog.ViewConfigurator

/**
 * OnClick group edit title event handler
 */
class GroupEditClickListener internal constructor(private val outer: GroupConversationRunnable) : View.OnClickListener {
    override fun onClick(view: View) {
        LovelyTextInputDialog(this.outer.activity)
                .setTopColor(this.outer.activity.resources.getColor(R.color.bowerGreen))
                .setTopTitleColor(Color.WHITE)
                .setTopTitle(this.outer.activity.getString(R.string.change_group_title))
                .configureEditText(ViewConfigurator<EditText> { text ->
                    text.requestFocus()
                    // Focuses the field and opens the keyboard as soon as the dialog's EditText is
                    // configured, so typing can start at once.
                    this.outer.activity.showKeyboard()
                })
                .setInitialInput(this.outer.conversation.name(this.outer.activity))
                .setConfirmButton(android.R.string.ok) { title ->
                    if (isNetworkAvailable(this.outer.activity.getContext())) {

                        // The title is set locally before changeGroupName is called, so the
                        // toolbar updates without waiting on the presenter.
                        this.outer.activity.findViewById<SubtitleCollapsingToolbarLayout>(R.id.toolbar_layout).title = title
                        this.outer.activity.presenter.changeGroupName(this.outer.conversation, title)
                    } else {
                        this.outer.activity.showError(this.outer.activity.getString(R.string.network_not_available))
                    }
                }
                .setConfirmButtonColor(this.outer.activity.resources.getColor(R.color.bowerGreen))
                .show()


    }
}
