/*
 * Shows the details screen of one conversation, picked by the "conversation_id" extra, and turns
 * user actions into presenter calls. On each resume it registers for EventBus events, asks the
 * presenter to fetch the conversation and rebuilds the recent-media strip. The presenter answers
 * through the ConversationDetailView methods, which post their UI work with runOnUiThread.
 * setChannelConversation and setGroupConversation fill the header, notification and favorite
 * controls, and setUsers installs the member list. Results from member selection, the image picker
 * and custom notifications arrive in onActivityResult by request code, and onBackPressed reports
 * changes to the caller through result extras.
 */
package com.tallenia.bowerchat.ui.conversation_detail

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.widget.Toast
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.livinglifetechway.quickpermissions_kotlin.runWithPermissions
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.events.UpdateConversationEvent
import com.tallenia.bowerchat.events.UserBlockedUpdateEvent
import com.tallenia.bowerchat.model.room.Conversation
import com.tallenia.bowerchat.model.room.FriendUser
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.network.xmpp.getContactName
import com.tallenia.bowerchat.network.xmpp.isNetworkAvailable
import com.tallenia.bowerchat.service.CustomNotificationHelper
import com.tallenia.bowerchat.ui.chat.ChatActivity
import com.tallenia.bowerchat.ui.conversation_medias.ConversationMediaDetailActivity
import com.tallenia.bowerchat.ui.favorite_messages.FavoriteMessagesActivity
import com.tallenia.bowerchat.ui.fullscreen_media.FullscreenMediaActivity
import com.tallenia.bowerchat.ui.single_image_preview.SingleImageActivity
import com.tallenia.bowerchat.ui.user_selection.MultipleUserSelectionActivity
import com.tallenia.bowerchat.ui.user_selection.MultipleUserSelectionActivity.Companion.MODE
import com.tallenia.bowerchat.utils.ImagePickerActivity

import kotlinx.android.synthetic.main.conversation_detail_activity.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import java.io.File

/**
 * Tints every non-null compound drawable with the given color resource. SRC_IN keeps each
 * drawable's shape and alpha but paints it in that single color.
 */
fun TextView.setDrawableColor(color: Int) {
    compoundDrawables.filterNotNull().forEach { drawable ->
        drawable.colorFilter =
                PorterDuffColorFilter(ContextCompat.getColor(this.context, color), PorterDuff.Mode.SRC_IN)
    }
}

class ConversationDetailActivity : BaseActivity<ConversationDetailPresenter>(), ConversationDetailView, UsersAdapter.Callback, MediaAdapter.OnMediaClick {
    lateinit var conversation: Conversation
    var isDeleted = false
    lateinit var user : FriendUser
    lateinit var usersAdapter: UsersAdapter
    /**
     * Request codes: ADD_USER for member selection and CUSTOM_NOTIFICATION for the notification
     * settings screen. The image picker uses the literal 123.
     */
    val ADD_USER = 32
    val CUSTOM_NOTIFICATION = 3245
    /**
     * Starts true, and nothing in this class sets it false, so onBackPressed adds "isChanged"
     * unless other code clears it.
     */
    var isChanged = true

        override fun instantiatePresenter(): ConversationDetailPresenter {
        return ConversationDetailPresenter(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.conversation_detail_activity)
        setSupportActionBar(toolbar)
        title=""
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        // verticalOffset runs from 0 when expanded down to minus totalScrollRange when collapsed,
        // so the title fades as the bar collapses. For example, an offset of -150 with a range of
        // 300 gives an alpha of 0.5.
        app_bar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            toolbar_title_container.alpha = 1 + (verticalOffset / appBarLayout.totalScrollRange.toFloat())
        })
        media_count.setDrawableColor(R.color.chatMessageTime)
        // Tapping this needs conversation and usersAdapter already set by the presenter callbacks,
        // because both are lateinit. The current member jids are passed along so the picker knows
        // who is already in.
        add_user.setOnClickListener {
            if (conversation.isChannel() || conversation.isGroup()) {
                startActivityForResult(
                    MultipleUserSelectionActivity.getIntent(
                        this,
                        MODE.ADD_USER,
                        usersAdapter.getJidsList()
                    ), ADD_USER
                )
            }
        }
    }
    /**
     * The presenter's pickImage runs only once the camera permission has been granted.
     */
    fun startImageSelection(){
        runWithPermissions(Manifest.permission.CAMERA){
            presenter.pickImage()
        }
    }

    override fun showPicture() {
        // An empty groupPicture means there is no picture to show, so nothing opens.
        if(conversation.groupPicture != ""){
            startActivity(SingleImageActivity.getIntent(this,conversation.groupPicture))
        }
    }
    override fun removePicture() {
        // The dialog has only a confirming button. Dismissing it any other way leaves the picture
        // as it is.
        val dialog = AlertDialog.Builder(this).create()
        dialog.setMessage(getString(R.string.confirm_remove_group_photo))
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes)) { dialog, which ->
            presenter.removePicture(conversation)
        }
        dialog.show()
    }

    override fun hideProgress() {
        // Once the upload finishes, the upload indicator is hidden and the screen closes through
        // onBackPressed, which sends its result extras.
        runOnUiThread(Runnable {
            upload_picture.visibility=View.GONE
            onBackPressed()
        })
    }

    override fun setGroupImageRemoteUrl(imagePath: String?) {
        runOnUiThread(Runnable {
            // The presenter may answer after the activity is gone, and Glide refuses to load into
            // a destroyed activity, so such calls are skipped.
            if (isDestroyed()) return@Runnable
            Glide.with(this)
                .load(imagePath)
                .placeholder(R.drawable.group_icon)
                .error(R.drawable.group_icon)
                .into(expandedImage)
        })
    }

    override fun onResume() {
        super.onResume()
        // The register call here is paired with the unregister in onPause, so events arrive only
        // while the screen is in the foreground. The conversation is fetched again on every resume
        // so that changes made on other screens show up.
        EventBus.getDefault().register(this)
        presenter.fetchConversation(intent.getStringExtra("conversation_id"))
        setRecentMedia()
    }

    override fun onPause() {
        super.onPause()
        EventBus . getDefault ().unregister(this)
    }

    fun setRecentMedia(){
        // Each call creates a new MediaAdapter for the strip and sets the click that opens the
        // full media screen.
        media_container.setOnClickListener {
            startActivity(ConversationMediaDetailActivity.getIntent(this, getConversationId()))
        }
        media_recent_container.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        media_recent_container.itemAnimator = DefaultItemAnimator()
        media_recent_container.adapter = MediaAdapter(this, getConversationId(), this)
    }

    override fun onClickMedia(localMessage: LocalMessage,file: File, position: Int) {
        startActivity(
            FullscreenMediaActivity.getIntent(
                this,
                getConversationId(),
                localMessage
            )
        )
    }

    fun getConversationId() : String {
        return intent.getStringExtra("conversation_id")
    }

    /**
     * Expects at least one user. The first one becomes `user`, and FriendUserRunnable fills the
     * screen for it.
     */
    override fun setFriendUser(users: ArrayList<FriendUser>) {
        runOnUiThread(Runnable {
            user = users[0]
            FriendUserRunnable(this, users).run()
        })
    }

    internal fun refreshBlock(jid : String){
        // The contact lookup runs on the thread pool. A missing contact closes the screen;
        // otherwise setBlockListener posts its UI work back to the main thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(Runnable {
            val user = ContactRepository.getInstance().getUser(jid)
            if(user != null){
                setBlockListener(jid)
            }else{
                finish()
            }
        })
    }

    /**
     * Shows nothing until setUsers has assigned usersAdapter.
     */
    override fun refreshUserCount(){
        if (::usersAdapter.isInitialized) user_count.text = usersAdapter.itemCount.toString()
    }

    fun setBlockListener(jid :String){
        // The block and unblock states are read once, when the listener is set. The click uses
        // those values, not the state at the moment of the click.
        runOnUiThread(Runnable {
            val block = ContactRepository.getInstance().isBlocked(jid)
            val unblock = ContactRepository.getInstance().isUnblocked(jid)
            block_user.visibility = View.VISIBLE
            if(block){
                block_user_text.text = getString(R.string.unlock_user)
            }
            else{
                block_user_text.text = getString(R.string.block_user)
            }
            block_user.setOnClickListener {
                // The progress bar stays visible until onUserBlockedUpdateEvent hides it.
                progressBar.visibility = View.VISIBLE
                if (!block) presenter.block(jid)
                if(unblock)presenter.unblock(jid)
            }

        })
    }

    internal fun showAlertDialogForRemove(conversation: Conversation) {
        android.app.AlertDialog.Builder(this)
            .setMessage(this.getString(R.string.delete_conversation_alert) + conversation.name(this))
            .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { dialogInterface, i ->
                presenter.deleteConversation(conversation)
                // Set before leaving so that onBackPressed adds "isRemoved" to the result.
                isDeleted = true
                onBackPressed()
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    override fun setChannelConversation(conversation: Conversation) {
        runOnUiThread(Runnable {
            // This assignment is what makes the lateinit field usable by add_user,
            // onActivityResult and the member popup.
            this.conversation = conversation
            // Members are requested before the rest of the header is filled. refreshUserCount
            // below shows nothing until setUsers has built usersAdapter.
            presenter.fetchUsers(conversation)
            conversation_detail_name.text = getString(R.string.channel)
            setMute(conversation.id)
            setCustomNotificationClick(conversation.id)
            setFavoriteClick(conversation.id)
            admins_view.visibility = View.GONE
            media_recent_container.visibility = View.GONE
            conversation_detaile_name_card_view.visibility = View.GONE
            // A broadcast list is titled by its members, with no group name, picture or membership to change.
            toolbar_layout.title = conversation.name(this)
            edit.visibility = View.GONE
            change_picture.visibility = View.GONE
            exit_group.visibility = View.GONE
            refreshUserCount()
            setImage(conversation)
            delete_conversation.setOnClickListener {
                showAlertDialogForRemove(conversation)
            }

            group_users_layout.setOnClickListener {
                startActivity(GroupMembersActivity.getIntent(
                    this,
                    conversation
                    ))
            }
        })
    }

    override fun setGroupConversation(conversation: Conversation) {
        runOnUiThread(Runnable {
            // Runs synchronously on the UI thread, before the shared controls below are filled.
            GroupConversationRunnable(this, conversation).run()
            conversation_detail_name.text = conversation.name(this)
            setImage(conversation)
            setMute(conversation.id)
            setCustomNotificationClick(conversation.id)
            setFavoriteClick(conversation.id)

            // getNumberOfMedia blocks the UI thread until the database query on the IO dispatcher
            // returns.
            media_count.text = conversation.getNumberOfMedia().toString()
            refreshUserCount()
            // The listener captures the conversation passed to this call, so later taps use its
            // picture and admin list.
            expandedImage.setOnClickListener {
                // The popup is skipped only when there is no picture and isAdmin() does not hold.
                // In every other case the menu opens.
                if(!(conversation.groupPicture=="" && !conversation.isAdmin())) {
                    val options = PopupMenu(this, it)
                    options.menuInflater.inflate(R.menu.picture_options_menu, options.menu)
                    if(conversation.groupPicture==""){
                        // With no picture, "show picture" is hidden, leaving the edit and remove
                        // options.
                        options.menu.findItem(R.id.show_picture)?.isVisible = false
                    }
                    options.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem): Boolean {
                            when (item.itemId) {
                                R.id.show_picture -> {
                                    showPicture()
                                }
                                R.id.remove_picture -> {
                                    removePicture()
                                }
                                R.id.edit_picture -> {
                                    // Editing is checked again here, so non-admins get an error
                                    // instead of the picker. Removing is not checked here.
                                    if (AuthManager.getJid(this@ConversationDetailActivity) in conversation.groupAdmins) {
                                        startImageSelection()
                                    } else {
                                        showError(getString(R.string.only_admins_can_set_group_photo))
                                    }
                                }
                            }
                            return true
                        }
                    })
                    options.show()
                }
            }
            delete_conversation.setOnClickListener {
                showAlertDialogForRemove(conversation)
            }

            group_users_layout.setOnClickListener {
                startActivity(GroupMembersActivity.getIntent(
                    this,
                    conversation
                ))
            }
        })
    }

    override fun onBackPressed() {
        val intent = Intent()
            // The result is always RESULT_OK with "same" set. The caller learns about changes or
            // deletion only from the optional extras.
            if(isChanged){
                intent.putExtra("isChanged",true)
            }
            if(isDeleted){
                intent.putExtra("isRemoved",true)
            }
        intent.putExtra("same",true)
        setResult(Activity . RESULT_OK,intent)
        finish()
    }

    /**
     * Triggered by a block or unblock result. It hides the progress shown by the block click and
     * reloads the conversation to refresh the screen.
     */
    @Subscribe(threadMode =  ThreadMode.MAIN)
    fun onUserBlockedUpdateEvent(event : UserBlockedUpdateEvent){
        progressBar.visibility = View.GONE
        presenter.fetchConversation(intent.getStringExtra("conversation_id"))
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread instead of running it inside the post call.
     * Events can arrive before the first conversation callback, hence the isInitialized check.
     * Events for other conversations are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onUpdateConversation(event: UpdateConversationEvent) {
        if (::conversation.isInitialized && event.con.id == conversation.id) {
            presenter.fetchConversation(event.con.id)
        }
    }

    override fun onLongClickListener(friendUser: FriendUser, view: View) {
        val popupMenu = PopupMenu(this, view)
        popupMenu.menuInflater.inflate(R.menu.conversation_detail_users_popup_menu,popupMenu.menu)
        val userName = getContactName(this,friendUser.phoneNumber)
        popupMenu.menu.findItem(R.id.open_message).title = getString(R.string.message) + " " + userName
        popupMenu.menu.findItem(R.id.show_user).title = getString(R.string.show) + "  " + userName
        popupMenu.menu.findItem(R.id.remove).title = getString(R.string.remove) + " " + userName
        // In groups, removing members and making admins are offered only when the current user's
        // jid is among groupAdmins. Channels never offer make_admin.
        if(conversation.isGroup()){
            val isAdmin = AuthManager.getJid(this) in conversation.groupAdmins
            popupMenu.menu.findItem(R.id.remove).isVisible = isAdmin
            popupMenu.menu.findItem(R.id.make_admin).isVisible = isAdmin
        }
        if (conversation.isChannel()){
            popupMenu.menu.findItem(R.id.make_admin).isVisible = false
        }
        popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                when (item?.itemId) {
                    R.id.show_user -> {
                        // Opens this same screen with the member's jid passed as the conversation
                        // id.
                        startActivity(
                            ConversationDetailActivity.getIntent(
                                this@ConversationDetailActivity,
                                friendUser.jid
                            )
                        )
                    }
                    R.id.open_message -> {
                        startActivity(
                            ChatActivity.getIntent(
                                this@ConversationDetailActivity,
                                friendUser.jid
                            )
                        )
                    }
                    R.id.remove -> {
                        if (isNetworkAvailable(this@ConversationDetailActivity)){
                            presenter.removeUserFromConversation(conversation, friendUser)
                        }else {
                            AlertDialog.Builder(this@ConversationDetailActivity)
                                .setMessage(R.string.network_not_connected_message)
                                .show()
                        }
                    }
                    R.id.make_admin -> {
                        if (isNetworkAvailable(this@ConversationDetailActivity)){
                            presenter.makeAdmin(conversation, friendUser.jid)
                        }else {
                            AlertDialog.Builder(this@ConversationDetailActivity)
                                .setMessage(R.string.network_not_connected_message)
                                .show()
                        }
                    }
                    R.id.copy_text -> {
                        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("label", friendUser.phoneNumber)
                        clipboard.setPrimaryClip(clip)
                        Toast.makeText(this@ConversationDetailActivity, getString(R.string.copy_clipboard), Toast.LENGTH_SHORT).show()
                    }
                }
                // Returning false leaves the click unconsumed after the action has run.
                return false
            }
        })
        popupMenu.show()
    }

    override fun setUsers(list: List<FriendUser>, conversation: Conversation) {
        runOnUiThread(Runnable {
            // Each call builds a new adapter from the admin list and a mutable copy of the
            // members. It replaces any earlier adapter, and refreshUserCount then has a count to
            // show.
            users_recyclerview.layoutManager = LinearLayoutManager(this)
            usersAdapter = UsersAdapter(
                conversation.groupAdmins,
                list.toMutableList(),
                this
            )
            users_recyclerview.adapter = usersAdapter
            refreshUserCount()
        })
    }

    override fun launchCameraIntent() {
        val intent = Intent(this, ImagePickerActivity::class.java)
        // Option 0 asks the picker for the camera. The result comes back under request code 123,
        // which the gallery launch shares.
        intent.putExtra("image_picker_option", 0)

        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", true)
        intent.putExtra("aspect_ratio_x", 1)
        intent.putExtra("aspect_ratio_Y", 1)

        // setting maximum bitmap width and height
        intent.putExtra("set_bitmap_max_width_height", true)
        // Only the camera path caps the bitmap at 1000 by 1000; the gallery launch sets no
        // maximum.
        intent.putExtra("max_width", 1000)
        intent.putExtra("max_height", 1000)

        startActivityForResult(intent, 123)

    }
    override fun launchGalleryIntent() {
        val intent = Intent(this, ImagePickerActivity::class.java)
        // Option 1 asks the picker for the gallery, with the same 1:1 aspect lock as the camera.
        intent.putExtra("image_picker_option", 1)

        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", true)
        intent.putExtra("aspect_ratio_x", 1)
        intent.putExtra("aspect_ratio_Y", 1)

        startActivityForResult(intent, 123)
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ADD_USER && resultCode == RESULT_OK ) {
            // Members are added to a channel without a network check, while a group first requires
            // an available network.
            if (conversation.isChannel()) {
                val users = data?.getStringArrayListExtra("users")
                // A successful result must carry a "users" string list; otherwise the !! throws.
                presenter.addUserToChannel(conversation,users!!)
            }
            if (conversation.isGroup()) {
                if(isNetworkAvailable(this)) {
                    val users = data?.getStringArrayListExtra("users")
                    presenter.addUserToGroup(conversation, users!!)
                }else {
                    showError(getString(R.string.network_not_available))
                }
            }
        }
        else if(requestCode == 123 && resultCode == Activity.RESULT_OK){
            // The picker must return a Uri under "path"; a null intent or a different type throws
            // here.
            val uri = data!!.getParcelableExtra<Parcelable>("path") as Uri
            if(isNetworkAvailable(this)) {
                // The upload indicator stays until hideProgress, which also closes the screen.
                upload_picture.visibility = View.VISIBLE
                presenter.uploadPicture(conversation.id, uri)
            }else{
                showError(getString(R.string.network_not_available))
            }
        }
        // This is a separate if, not part of the chain above. CustomNotificationActivity returns
        // the conversation id on back, which refreshes the "enabled" marker.
        if(requestCode == CUSTOM_NOTIFICATION && resultCode == Activity.RESULT_OK){
            val conversationId = data?.getStringExtra("conversationId")
            showCustomNofiticationEnabled(conversationId!!)
        }
    }
    internal fun setMute(conversationId : String) {
        // The checked state is restored before the listener is attached, so on the first call
        // restoring it does not write back through the listener.
        mute_notifiations.isChecked = CustomNotificationHelper.isMuted(conversationId)
        mute_notifiations.setOnCheckedChangeListener(MuteCheckedChangeListener(conversationId))
    }

    internal fun setFavoriteClick(conversationId: String) {
        favorite_messages.setOnClickListener{
            startActivity(FavoriteMessagesActivity.getIntent(this, conversationId))
        }
    }

    internal fun setCustomNotificationClick(conversationId: String) {
        // The marker is refreshed here and again after the settings screen returns.
        showCustomNofiticationEnabled(conversationId)
            custom_notifications.setOnClickListener {
                startActivityForResult(
                    CustomNotificationActivity.getIntent(this,conversationId),CUSTOM_NOTIFICATION
                )
            }
    }

    private fun showCustomNofiticationEnabled(conversationId: String) {
        if(CustomNotificationHelper.isCustomNotificationEnabled(conversationId)){
            custom_notifications_enabled.visibility = View.VISIBLE
        }else{
            custom_notifications_enabled.visibility = View.GONE
        }
    }

    private fun setImage(conversation: Conversation) {
        Glide.with(this).load(conversation.getImage()).placeholder(R.drawable.group_icon).into(expandedImage)
    }

    /**
     * runBlocking holds the calling thread while the query runs on Dispatchers.IO, and only the
     * size of the media list is kept.
     */
    private fun Conversation.getNumberOfMedia() =
        runBlocking(Dispatchers.IO) { presenter.database.messageDao().getMediaMessages(id).size }

    /**
     * True when the current user's jid is in this conversation's groupAdmins list.
     */
    private fun Conversation.isAdmin() = AuthManager.getJid(this@ConversationDetailActivity) in groupAdmins

    companion object {
        /**
         * The activity reads its conversation only from this "conversation_id" extra, so other
         * launch paths must set the same key.
         */
        fun getIntent(context : Context, conversation_id : String) : Intent{
            val intent = Intent(context,ConversationDetailActivity :: class.java)
            intent.putExtra("conversation_id",conversation_id)
            return intent
        }
    }

}
