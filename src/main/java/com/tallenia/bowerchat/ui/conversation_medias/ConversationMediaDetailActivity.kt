/*
 * Shows a conversation's attachments in two tabs, media and documents, paged by a ViewPager and
 * driven by a presenter that has no logic of its own.
 */
package com.tallenia.bowerchat.ui.conversation_medias

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity

class ConversationMediaDetailActivity : BaseActivity<ConversationMediaDetailPresenter>(), ConversationMediaView {

    override fun instantiatePresenter(): ConversationMediaDetailPresenter {
        return ConversationMediaDetailPresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.conversation_activity)

        supportActionBar?.elevation = 0f

        showTitle(getString(R.string.media))
        showBackButton()

        // setupWithViewPager follows later adapter changes, so the tabs take their titles from the
        // adapter set two lines below.
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(findViewById<ViewPager>(R.id.pager))
        // Read with the same key that getIntent writes, so the screen gets its conversation id
        // only when it is started through that method.
        val conversation_id = intent.getStringExtra(CONVERSATION_ID)
        findViewById<ViewPager>(R.id.pager).adapter = AttachmentDetailsPagerAdapter(this, supportFragmentManager, conversation_id)
    }

    companion object {
        private const val CONVERSATION_ID = "conversation_id"
        /**
         * Builds the intent this screen expects, storing the conversation id under the private key
         * that onCreate reads.
         */
        fun getIntent(context: Context, conversation_id: String) =
            Intent(context, ConversationMediaDetailActivity::class.java).apply {
                putExtra(CONVERSATION_ID, conversation_id)
            }
    }

}
