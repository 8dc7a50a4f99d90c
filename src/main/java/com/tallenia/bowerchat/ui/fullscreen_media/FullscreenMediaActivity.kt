/*
 * Shows the media messages of one conversation in a swipeable pager. It opens at the message whose
 * id came in the launch intent, and offers buttons to star, delete or share the current item, plus
 * a menu that opens the conversation's full media list. onCreate wires the buttons, then initFiles
 * loads the list on an IO coroutine and returns to the UI thread to build the adapter, select the
 * start page and start playback. Every button handler except the menu reads files at
 * pager.currentItem, so files and the pager's pages must stay in step.
 */
package com.tallenia.bowerchat.ui.fullscreen_media

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.widget.PopupMenu
import androidx.core.content.FileProvider
import androidx.viewpager.widget.ViewPager

import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.events.MessageDeleteEvent
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.ui.chat.adapter.getMimeType
import com.tallenia.bowerchat.ui.conversation_medias.ConversationMediaDetailActivity
import com.tallenia.bowerchat.utils.DateUtils

import java.util.Locale

import kotlinx.android.synthetic.main.activity_fullscreen_media.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus

class FullscreenMediaActivity : BaseActivity<FullscreenMediaPresenter>(), FullscreenMediaView, ViewPager.OnPageChangeListener {

    lateinit var adapter: MediaFragmentPagerAdapter
    lateinit var database: BowerDatabase
    /**
     * Index in files of the page to open first; onPageSelected later overwrites it with whichever
     * page is shown.
     */
    var initialPosition:Int = 0
    /**
     * Media messages that have an attached file, in query order and without duplicates; the
     * adapter is built over this list.
     */
    var files = ArrayList<LocalMessage>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        database = BowerDatabase.getInstance(this)!!

        setContentView(R.layout.activity_fullscreen_media)

        // Loading is asynchronous, so the listeners below are set before any page exists.
        if(files.isEmpty()) {
            initFiles()
        }
        star.setOnClickListener {
            // Until initFiles has built the adapter, or when no media was found, taps are ignored
            // instead of indexing an empty list.
            if (!::adapter.isInitialized || files.isEmpty()) return@setOnClickListener
            val message  = files[pager.currentItem]
            message.isFavoriteMessage = !message.isFavoriteMessage

            // The icon flips at once, while the toggled flag is saved by insertMessageSync on an
            // IO coroutine so the tap does not wait for the write.
            setIsFavorite(message.isFavoriteMessage)
            GlobalScope.launch(Dispatchers.IO) {
                database.messageDao().insertMessageSync(message)
            }
        }

        delete.setOnClickListener {
            if (!::adapter.isInitialized || files.isEmpty()) return@setOnClickListener
            val message  = files[pager.currentItem]

            // The row delete, the MessageDeleteEvent post and the file removal all run off the
            // main thread; the event tells other listeners that this message is gone.
            GlobalScope.launch(Dispatchers.IO) {
                database.messageDao().deleteMessage(message)
                EventBus.getDefault().post(MessageDeleteEvent(message))
                message.extraFile?.delete()
            }

            // The list and pager are updated on the UI thread right away, without waiting for the
            // database coroutine, and the screen then closes.
            files.remove(message)

            adapter.removeItem(pager.currentItem)

            finish()

        }

        share.setOnClickListener {
            if (!::adapter.isInitialized || files.isEmpty()) return@setOnClickListener

            val message  = files[pager.currentItem]

            val shareIntent = Intent(Intent.ACTION_SEND)
            // The MIME type comes from the file path; the stream is a content URI from
            // FileProvider under the authority packageName + ".provider".
            shareIntent.type = getMimeType(message.extraFile!!.path)
            shareIntent.putExtra(
                Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(
                    /* context = */ this,
                    /* authority = */ applicationContext.packageName + ".provider",
                    /* file = */ message.extraFile!!
                )
            )
            // Lets the app chosen in the share sheet read the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share)))
        }

        more.setOnClickListener{
            val activity = this
            val popup = PopupMenu(activity, more)

            val inflater = popup.menuInflater
            inflater.inflate(R.menu.fullscreen_media_menu, popup.menu)

            popup.setOnMenuItemClickListener { item ->

                if(item.itemId == R.id.all_media) {
                    activity.startActivity(
                        ConversationMediaDetailActivity.getIntent(
                            context = activity,
                            conversation_id = intent.getStringExtra("conversation_id")
                        )
                    )

                    // Only the all_media item closes this screen; returning true below consumes
                    // clicks on any item.
                    finish()
                }

                true
            }

            popup.show()
        }
    }

    override fun onResume() {
        super.onResume()

    }

    private fun initFiles() = GlobalScope.launch(Dispatchers.IO){
        val conversation_id = intent.getStringExtra("conversation_id")
        // Looked up only to find which entry the pager should open on.
        val message = database.messageDao().getMessageSync(intent.getStringExtra("message_id"))

        BowerDatabase.getInstance(this@FullscreenMediaActivity)!!.messageDao()
            .getMediaMessages(conversation_id)
            .toMutableList()
            .forEachIndexed { _, localMessage ->
                if(localMessage.extraFile != null && !files.contains(localMessage)) {
                    files.add(localMessage)
                    if(localMessage.id == message.id) {
                        // position within the pager's list, not the query result
                        initialPosition = files.size - 1
                    }
                }
            }

        // With no media, no adapter is built, so the button guards keep ignoring taps.
        if(files.isEmpty()) {
            return@launch
        }

        runOnUiThread {

            back.setOnClickListener {
                finish()
            }
            initAdapter()
            pager.currentItem = initialPosition
            setMessage(files[initialPosition])
            pager.addOnPageChangeListener(this@FullscreenMediaActivity)
            // Playback of the opening page is queued 500 ms after this setup block runs.
            pager.postDelayed({
                adapter.getItem(initialPosition).play()
            }, 500)

        }
    }

    fun initAdapter(){
        adapter = MediaFragmentPagerAdapter(this, supportFragmentManager, files)
        pager.adapter = adapter
    }

    fun setMessage(message:LocalMessage){
        date.text = DateUtils.getBriefRelativeTimeSpanString(
            this,
            Locale.getDefault(),
            message.messageTimeStamp )

        setIsFavorite(message.isFavoriteMessage)
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    /**
     * Keeps initialPosition equal to the visible page and refreshes its date and star.
     */
    override fun onPageSelected(position: Int) {
        initialPosition = position
        setMessage(files[position])
    }

    companion object {

        /**
         * Only the ids travel in the intent; the activity reloads the messages from the database
         * under the same extra keys.
         */
        fun getIntent(context: Context,conversation_id:String, message: LocalMessage): Intent {
            return Intent(context, FullscreenMediaActivity::class.java).apply {
                putExtra("conversation_id", conversation_id)
                putExtra("message_id", message.id)
            }
        }

    }

    override fun instantiatePresenter(): FullscreenMediaPresenter {
        return FullscreenMediaPresenter(this)
    }

    /**
     * Filled star for a favorite, outlined star otherwise.
     */
    fun setIsFavorite(isFavorite: Boolean){
        if(isFavorite){
            star_image.setImageResource(R.drawable.ic_star_black_24dp)
        }else{
            star_image.setImageResource(R.drawable.ic_star_border_black_24dp)
        }
    }
}
