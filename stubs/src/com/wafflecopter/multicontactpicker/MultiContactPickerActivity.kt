// Stand-in for multicontactpicker's picker screen (com.wafflecopter.multicontactpicker): lists device contacts and returns the picked ones.
package com.wafflecopter.multicontactpicker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView

class MultiContactPickerActivity : Activity() {

    private lateinit var contacts: List<ContactResult>

    override fun onCreate(savedInstanceState: Bundle?) {
        intent.getIntExtra(MultiContactPicker.EXTRA_THEME, 0).let { if (it != 0) setTheme(it) }
        super.onCreate(savedInstanceState)
        intent.getStringExtra(MultiContactPicker.EXTRA_TITLE)?.let { title = it }
        val single = intent.getBooleanExtra(MultiContactPicker.EXTRA_SINGLE, false)
        contacts = RxContacts.fetch(this, intent.getBooleanExtra(MultiContactPicker.EXTRA_ONLY_WITH_PHONE, false))

        val list = ListView(this)
        // Rows are a plain list with no search box, unlike the library's picker, which lets the
        // user filter contacts by name.
        val rows = contacts.map { contact -> "${contact.displayName ?: ""}  ${contact.phoneNumbers.joinToString { it.number }}" }
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        if (single) {
            list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
            list.setOnItemClickListener { _, _, position, _ -> finishWith(listOf(contacts[position])) }
        } else {
            list.choiceMode = ListView.CHOICE_MODE_MULTIPLE
            list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, rows)
            val done = Button(this)
            done.setText(android.R.string.ok)
            done.setOnClickListener { finishWith(contacts.filterIndexed { i, _ -> list.isItemChecked(i) }) }
            layout.addView(done)
        }
        setContentView(layout)
    }

    private fun finishWith(picked: List<ContactResult>) {
        setResult(RESULT_OK, Intent().putExtra(MultiContactPicker.EXTRA_RESULT, ArrayList(picked)))
        finish()
    }

    override fun finish() {
        super.finish()
        intent.getIntArrayExtra(MultiContactPicker.EXTRA_CLOSE_ANIMATIONS)?.let { overridePendingTransition(it[0], it[1]) }
    }
}
