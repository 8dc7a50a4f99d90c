/*
 * Lets the user pick a status from a fixed list or type their own, then sends it to the server
 * when leaving the screen. Each onResume rebuilds the list from statusArray, marks the entry equal
 * to the stored status and binds the views. Tapping an item saves it through AuthManager and shows
 * it in the label. Tapping the status area swaps the label for an edit field. Both back paths send
 * the edit field's text and finish once the request ends. onListItemClick uses views found in
 * initViews, so it relies on onResume having run first.
 */
package com.tallenia.bowerchat.ui.edit_status

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.network.RestApiImpl

import retrofit2.Call
import retrofit2.Response

class EditStatusActivity : AppCompatActivity(), EditStatusAdapter.ListItemClickListener {
    override fun onListItemClick(statusName: String) {
        // The label shows the value read back from the user object after saving, rather than the
        // tapped name directly.
        authManager!!.setStatus(statusName)
        val status = authManager!!.user.component23()
        statusTextView!!.visibility = View.VISIBLE
        statusTextView!!.text = status
        // Copying the value into the hidden edit field makes the text sent on back match the
        // tapped item.
        mainEditText!!.setText(status)
        mainEditText!!.visibility = View.GONE
    }

    private var authManager: AuthManager? = null
    private var statusTextView: TextView? = null
    private var mainEditText: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_status)
        authManager = AuthManager(this)

        val title = getString(R.string.status)
        showTitle(title)
        showBackButton()
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return true
    }

    fun showTitle(title: String) {
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.setDisplayUseLogoEnabled(false)
        supportActionBar?.title = title
    }

    fun showLogo(){
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayUseLogoEnabled(true)
        supportActionBar?.setLogo(R.drawable.bower_logo)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }


    fun showBackButton(){
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val toolbar: Toolbar? = findViewById(R.id.toolbar)
        toolbar?.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
    }

    override fun onResume() {
        super.onResume()
        initViews()
    }

    private fun initViews() {
        val recyclerView = findViewById<View>(R.id.editRecyclerView) as RecyclerView

        val statuses =  ArrayList<EditStatus>()

        // If no status is stored this is null: no entry is marked and both labels are set to null
        // text.
        val selectedItem = authManager!!.user.component23()
        // Items are added one per pass in array order, so statuses[i] is the item just added; a
        // stored value equal to the busy string marks index 2.
        for (i in statusArray.indices) {
            statuses.add(EditStatus(getString(statusArray[i])))
            if (selectedItem != null && selectedItem == getString(statusArray[i])) {
                statuses[i].isSelected = true
            }
        }

        val adapter = EditStatusAdapter(this, statuses, this)
        recyclerView.layoutManager = LinearLayoutManager(applicationContext)
        recyclerView.adapter = adapter
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = DefaultItemAnimator()
        statusTextView = findViewById<View>(R.id.statusTextView) as TextView
        statusTextView!!.text = selectedItem

        // The edit field is looked up and filled only on the first resume, so text typed before a
        // pause survives later resumes, while the label is reset every time.
        if (mainEditText == null) {
            mainEditText = findViewById<View>(R.id.mainEditText) as EditText
            mainEditText!!.setText(selectedItem)
        }

        val selectedStatusCounter = findViewById<View>(R.id.selectedStatusCounter) as TextView
        val statusRelativeLayout = findViewById<View>(R.id.status_container_relative_layout) as RelativeLayout
        // Tapping the status area switches from the label to the editable field
        statusRelativeLayout.setOnClickListener {
            statusTextView!!.visibility = View.GONE
            mainEditText!!.visibility = View.VISIBLE
            mainEditText!!.requestFocus()

            // Puts the cursor after the existing text, so typing appends to it.
            mainEditText!!.setSelection(mainEditText!!.text.toString().length)
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(mainEditText, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {
        private val statusArray =  intArrayOf(
            R.string.status_online,
            R.string.status_outside,
            R.string.status_busy,
            R.string.status_cinema,
            R.string.status_school,
            R.string.status_meeting,
            R.string.status_sleeping

        )
    }
    // Going back sends the status to the server; the screen closes once the request ends
    override fun onBackPressed() {
        // super is not called, so the screen closes only through finish() in the request callback.
        callStatusService()
    }

    private fun callStatusService() {
        // Sends whatever the edit field holds, either typed text or the last tapped item.
        RestApiImpl.getInstance().setUserStatus(mainEditText!!.text.toString(), authManager!!.token, "YOUR_API_KEY").enqueue(object: retrofit2.Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // Retrofit calls onResponse for any HTTP reply, error codes included, so the
                // screen closes without checking the result.
                finish()
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                // On a network failure the user sees an error toast, and the screen still closes.
                Toast.makeText(this@EditStatusActivity, R.string.generic_error, Toast.LENGTH_SHORT).show()
                finish()
            }
        })

    }
}
