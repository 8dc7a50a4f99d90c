/*
 * Shows a contact card inside a sent chat message, binding it the same way as the incoming contact
 * holder but on the outgoing base class. Each bind parses the message text as JSON, fills the
 * name, number and letter avatar, and sets the action button to start a chat with that number. The
 * four views are found once and reused on every bind. If parsing fails, the row is cleared.
 */
package com.tallenia.bowerchat.ui.chat.adapter.contact

import android.view.View
import android.widget.TextView

import com.tallenia.bowerchat.Constants
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.ui.chat.ChatActivity
import com.tallenia.bowerchat.ui.chat.adapter.base.BaseOutcomingMessageViewHolder
import com.tallenia.bowerchat.utils.ColorUtils
import com.tallenia.bowerchat.widget.RoundLetterView

import org.json.JSONException
import org.json.JSONObject

class OutcomingContactViewHolder(itemView: View, payload: Any) :
    BaseOutcomingMessageViewHolder(itemView, payload) {

    internal var tvContactName: TextView
    internal var tvNumber: TextView
    internal var actionButton: TextView
    internal var roundLetterView: RoundLetterView

    /**
     * The item layout passed in must contain all four IDs, because the views found here are kept
     * for every later bind.
     */
    init {
        tvContactName = itemView.findViewById(R.id.tvContactName)
        tvNumber = itemView.findViewById(R.id.tvNumber)
        roundLetterView = itemView.findViewById(R.id.vRoundLetterView)
        actionButton = itemView.findViewById(R.id.action_button)
    }

    override fun onBind(message: LocalMessageUi) {
        super.onBind(message)
        try {
            // message.text must be a JSON object with string "phone" and "name"; bad JSON or a
            // missing key throws JSONException, caught below, where the views and click listener
            // are cleared.
            val jsonObject = JSONObject(message.text)

            val number = jsonObject.getString("phone")
            var name = jsonObject.getString("name")
            // The surname, when present, is joined directly to the name: "Bo" plus "Ng" is shown
            // as "BoNg".
            if (jsonObject.has("surname")) {
                name += jsonObject.getString("surname")
            }
            // The avatar shows the upper-cased first character of the combined name, or nothing if
            // the name is empty.
            roundLetterView.titleText = name.take(1).toUpperCase()
            tvNumber.text = number
            tvContactName.text = name
            roundLetterView.setBackgroundColor(
                ColorUtils.getRandomMaterialColor(
                    name.take(
                        1
                    ).toUpperCase()
                )
            )
            // The listener captures this bind's number, so a rebind with another contact replaces
            // the target of the tap.
            actionButton.setOnClickListener { view ->
                val context = view.context
                context.startActivity(ChatActivity.getIntent(context, Constants.getJid(number)))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            // All views are cleared and the listener is removed so that a contact from a previous
            // bind does not linger on screen or respond to taps.
            roundLetterView.titleText = ""
            tvNumber.text = ""
            tvContactName.text = ""
            actionButton.setOnClickListener(null)
        }

    }
}
