/*
 * Shows a sent location message as a static map. The outgoing base holder binds first, then the
 * JSON message text supplies the coordinates that Glide loads into the imageMap view.
 */
package com.tallenia.bowerchat.ui.chat.adapter.location

import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.ui.chat.adapter.base.BaseOutcomingMessageViewHolder

import org.json.JSONException
import org.json.JSONObject

class OutcomingLocationViewHolder(root: View, chatPayload: Any) : BaseOutcomingMessageViewHolder(root, chatPayload)
{
    var mapImage: ImageView? = null

    init {
       mapImage = root.findViewById(R.id.imageMap)
    }

    override fun onBind(message: LocalMessageUi)
    {
        super.onBind(message)
        try
        {
            // Bad JSON, a missing address, or a latitude or longitude that is not a number all end
            // in the catch. Nothing is loaded into the image, and the time colour is applied
            // afterwards either way.
            val jsonObject = JSONObject(message.text)
            // The address is not shown, but a message without it is treated as malformed
            jsonObject.getString("address")
            val longitude = jsonObject.getDouble("longitude")
            val latitude = jsonObject.getDouble("latitude")

            val url = "http://maps.google.com/maps/api/staticmap?center=${latitude},${longitude}&zoom=15&size=500x300&sensor=false&key=YOUR_API_KEY"
            // The layout must contain imageMap, because init looks it up and both non-null
            // assertions depend on it.
            Glide.with(mapImage!!).load(url).into(mapImage!!)
        }
        catch (e: JSONException)
        {
            e.printStackTrace()
        }
        time.setTextColor(-0x1)
    }
}
