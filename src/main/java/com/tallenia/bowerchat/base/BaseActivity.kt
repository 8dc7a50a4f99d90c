/*
 * Base for activities paired with a presenter. onCreate builds the presenter through the
 * subclass's instantiatePresenter, and onDestroy notifies it before the activity's own teardown.
 * The XMPP service is started in onCreate and again in onResume. Subclasses also get helpers for
 * the action bar, toasts, the soft keyboard and purchase dialogs, and UI changes in these helpers
 * run through runOnUiThread.
 */
package com.tallenia.bowerchat.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.service.XmppService
import es.dmoral.toasty.Toasty

abstract class BaseActivity<P : BasePresenter<out BaseView>> : AppCompatActivity(), BaseView {

    /**
     * Assigned in onCreate, and reading it earlier throws because it is lateinit. Subclasses may
     * replace it through the protected setter.
     */
    lateinit var presenter: P
        protected set

    protected abstract fun instantiatePresenter(): P

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be set before anything touches the presenter, because onDestroy calls it
        // unconditionally.
        presenter = instantiatePresenter()
        startXmppService()

        showLogo()
    }

    fun showTitle(title: String) {
        runOnUiThread {
            supportActionBar?.setDisplayShowTitleEnabled(true)
            supportActionBar?.setDisplayUseLogoEnabled(false)
            supportActionBar?.title = title
        }
    }

    /**
     * Finishes this activity after starting the next one. overridePendingTransition(0, 0) also
     * suppresses the exit animation, so the switch looks like an in-place swap.
     */
    fun startActivityWithNoAnimation(intent: Intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(intent)
        overridePendingTransition(0, 0)
        finish();
    }

    fun showLogo() {
        runOnUiThread {
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayUseLogoEnabled(true)
            supportActionBar?.setLogo(R.drawable.bower_logo)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }
    }

    fun showBackButton() {
        runOnUiThread {
            supportActionBar?.setDisplayHomeAsUpEnabled(true);
            // findViewById returns null when the layout has no R.id.toolbar, and the safe call
            // then skips setting the icon.
            var toolbar =  findViewById<Toolbar>(R.id.toolbar)
            toolbar?.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
        }
    }

    // A signed-in user's app connects on every start, unless the service already runs
    private fun startXmppService() {
        if (AuthManager(this).hasUser() && !XmppService.IS_RUNNING) startService(Intent(this, XmppService::class.java))
    }

    override fun onResume() {
        super.onResume()
        // Runs again on resume, so the service is started whenever a signed-in user returns and
        // IS_RUNNING is false.
        startXmppService()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        // The presenter is notified before super.onDestroy, while the activity still exists.
        presenter.onViewDestroyed()
        super.onDestroy()
    }

    override fun showError(errorMessage: String) {
        // runOnUiThread lets presenters call this from any thread.
        runOnUiThread {
            Toasty.error(this, errorMessage, Toast.LENGTH_SHORT, true).show();
        }
    }

    fun showBuyAssistantDialog() {
        showBuyAssistantDialog(this);
    }

    fun showBuyReminderDialog() {
        showBuyReminderDialog(this);
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The home (up) button closes this activity. Every other item is also reported as
            // handled, so none of them reach super.
            android.R.id.home -> {
                finish();
                true
            }
            else -> true
        }
    }

    override fun showSuccess(successMessage: String) {
        runOnUiThread {
            Toasty.success(this, successMessage, Toast.LENGTH_SHORT, true).show();
        }
    }


    override fun getContext(): Context {
        return this;
    }


    fun showKeyboard() {
        val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
    }

    fun showKeyboardNoAnim(editTextMessage: EditText) {
        val inputMethodManager = getContext().getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // Unlike showKeyboard, this uses SHOW_FORCED.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    fun hideKeyboard() {
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(
                (currentFocus ?: View(this)).windowToken, 0)
    }
}
