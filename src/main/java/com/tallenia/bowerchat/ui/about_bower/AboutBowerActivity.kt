/*
 * Static about screen. It inflates the layout, shows a back arrow and the title, and writes the
 * app-version label followed by a fixed version number into versionName. The home button finishes
 * the activity, and any other menu item is reported as handled without doing anything.
 */
package com.tallenia.bowerchat.ui.about_bower

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.tallenia.bowerchat.R

class AboutBowerActivity : AppCompatActivity()  {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_bower)
        showBackButton()
        showTitle(getString(R.string.about_bower))
        initViews()
    }

    private fun initViews() {
        findViewById<TextView>(R.id.versionName).text = getString(
            R.string.app_version) + " 3.1.8"
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
            return true
        }
        return true
    }


    /**
     * Each call is null-safe, so the method does nothing without an action bar.
     */
    fun showTitle(title: String) {
        supportActionBar?.setDisplayShowTitleEnabled(true)
        supportActionBar?.setDisplayUseLogoEnabled(false)
        supportActionBar?.title = title
    }

    fun showLogo() {
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayUseLogoEnabled(true)
        supportActionBar?.setLogo(R.drawable.bower_logo)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    fun showBackButton() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // findViewById returns null when the layout has no toolbar, and the navigation icon is
        // then left unset.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar?.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp)
    }
}
