package com.tallenia.bowerchat.testing

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tallenia.bowerchat.R
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** The rows of people (contact_row) a list shows, once the contact list's one-second reveal has passed. */
fun RecyclerView.contactRows(): List<View> {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    return (0 until childCount).map { getChildAt(it) }.filter { it.findViewById<View>(R.id.tvContactName) != null }
}

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
