/*
 * Shows one message in a single-item chat list and lets the user change its timestamp in a
 * bottom-sheet date picker, edit its text, or delete it. onCreate asks the presenter for the
 * message named by the "message_id" extra, and setMessage displays the result: it stores
 * fetchedMessage, builds a fresh adapter holding just that message, and opens the picker. Edits
 * from the text dialog and the picker change the LocalMessage in place, show it again through
 * setMessage, and then pass it to presenter.updateMessage. Between onStart and onStop the activity
 * listens on EventBus, and events whose message id matches fetchedMessage replace the shown row.
 */
package com.tallenia.bowerchat.ui.assistant

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog
import com.stfalcon.chatkit.messages.MessagesList
import com.stfalcon.chatkit.messages.MessagesListAdapter
import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BaseActivity
import com.tallenia.bowerchat.database.AuthManager
import com.tallenia.bowerchat.database.BowerDatabase
import com.tallenia.bowerchat.events.MessageUpdateEvent
import com.tallenia.bowerchat.events.NewMessageEvent
import com.tallenia.bowerchat.model.room.LocalMessage
import com.tallenia.bowerchat.model.room.LocalMessageUi
import com.tallenia.bowerchat.network.xmpp.isNetworkAvailable
import com.tallenia.bowerchat.ui.chat.adapter.AdapterBuilder
import com.tallenia.bowerchat.ui.chat.adapter.ScreenWidthHelper
import com.tallenia.bowerchat.ui.chat.adapter.base.ChatItems
import com.tallenia.bowerchat.ui.chat.adapter.base.ChatPayload
import com.yarolegovich.lovelydialog.LovelyTextInputDialog
import com.yarolegovich.lovelydialog.ViewConfigurator

import java.lang.reflect.Field
import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class AssistantMessageInfoActivity: BaseActivity<AssistantMessaageInfoPresenter>(), AssistantMessageInfoView, ChatItems,
    MessagesListAdapter.SelectionListener {


    override fun isEditEnabled(): Boolean = false

    override fun instantiatePresenter(): AssistantMessaageInfoPresenter {
        return AssistantMessaageInfoPresenter(this)
    }

    override fun onClickForward(message: LocalMessage) {}

    /**
     * Does nothing unless isEdit is true. On confirm, the text is applied only when a network is
     * available; offline, it shows an error and leaves the message untouched. Online, it sets the
     * content in place, rebuilds the list through setMessage, and then sends the message to the
     * presenter.
     */
    override fun onEditMessage(message: LocalMessage, isEdit: Boolean) {
        if(!isEdit) return
        LovelyTextInputDialog(this)
            .setTopColor(resources.getColor(R.color.bowerGreen))
            .setTopTitleColor(Color.WHITE)
            .setTopTitle(getString(R.string.edit_message))
            .configureEditText(object : ViewConfigurator<EditText> {
                // Runs while the dialog sets up its input field, so the field has focus and the
                // keyboard is up when the dialog opens.
                override fun configureView(v: EditText) {
                    v.requestFocus()
                    showKeyboard()
                }
            })
            .setInitialInput(message.content)
            .setConfirmButton(
                android.R.string.ok,
                object : LovelyTextInputDialog.OnTextInputConfirmListener {
                    override fun onTextInputConfirmed(text: String) {
                        if(isNetworkAvailable(this@AssistantMessageInfoActivity)) {
                            message.content = text
                            setMessage(message)
                            presenter.updateMessage(message)
                        } else {
                            showError(getString(R.string.network_not_available))
                        }
                    }
                }
            )
            .setConfirmButtonColor(resources.getColor(R.color.bowerGreen))
            .show()
    }

    override fun repliedMessageClicked(messageId: String) {

    }

    override fun onBackPressed() {
        finish()
    }

    /**
     * With FLAG_NOT_TOUCH_MODAL, touches outside this window's bounds go to the windows behind it
     * instead of being consumed here.
     */
    override fun onAttachedToWindow() {
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        super.onAttachedToWindow()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter.setWindowBackground(window)
        setContentView(R.layout.assistant_message_info)
        showTitle(getString(R.string.message_details))
        showBackButton()
        // getIntent in the companion stores the id under this same key; if the activity is started
        // another way, the value may be null and is passed on as is.
        presenter.fetchMessage(intent.getStringExtra("message_id"))
    }

    /**
     * Assigned only inside setMessage; every reader checks isInitialized first, because menu
     * clicks or events can arrive before the fetch finishes.
     */
    lateinit var fetchedMessage: LocalMessage

    lateinit var assistantDialog: SingleDateAndTimePickerDialog

    private fun showAssistantDialog(localMessage: LocalMessage) {
        // setMessage calls this again after every edit; while the picker is still showing, this
        // guard stops a second picker from stacking on top.
        if(this::assistantDialog.isInitialized && assistantDialog.isDisplaying) return
        val defaultDate = Date(localMessage.messageTimeStamp)
        // The sheet height is the keyboard-height dimension plus a tenth of the screen height,
        // e.g. 300 px + 2400/10 = 540 px.
        assistantDialog = SingleDateAndTimePickerDialog.Builder(this)
            .curved()
            .bottomSheet()
            .defaultDate(defaultDate)
            .displayListener(object : SingleDateAndTimePickerDialog.DisplayListener {
                override fun onDisplayed(picker: SingleDateAndTimePicker) {
                    // These casts assume the picker sits in a LinearLayout inside a FrameLayout;
                    // any other layout throws ClassCastException.
                    val parent = picker.parent as LinearLayout
                    val grandParent = parent.parent as FrameLayout
                    grandParent.isClickable = false
                    grandParent.isFocusable = false
                    grandParent.setOnClickListener(null)
                    // The outer frame loses its click handling and gets a 32x32 translucent
                    // WindowManager.LayoutParams in place of its own.
                    grandParent.layoutParams = WindowManager.LayoutParams(32, 32, PixelFormat.TRANSLUCENT)
                    val parentTitle = parent.findViewById<View>(R.id.sheetTitle)
                    parentTitle.visibility = View.INVISIBLE
                    val picker1 = parent.findViewById<SingleDateAndTimePicker>(R.id.picker)
                    val buttonOk = parent.findViewById<TextView>(R.id.buttonOk)
                    // The label is the update string followed by four spaces, with the send icon
                    // drawn at its start.
                    buttonOk.text = "${getString(R.string.update)}    "
                    buttonOk.setTextColor(resources.getColor(R.color.bowerGreen))
                    buttonOk.setCompoundDrawablesWithIntrinsicBounds(
                        ContextCompat.getDrawable(this@AssistantMessageInfoActivity,
                            R.drawable.ic_send_black_24dp), null, null ,null)
                    // This replaces the OK button's own click handling, so the empty
                    // onDateSelected below never gets the date; this handler is the only path that
                    // applies it. The check is strictly greater: at 12:00:00, a pick of exactly
                    // 12:01:00 is ignored without any message, and 12:02:00 is applied. The dialog
                    // is not dismissed here.
                    buttonOk.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Only accept a time at least one minute ahead
                            if(picker1.date.time>(System.currentTimeMillis() + 60000)) {
                                // Because the picker is still displayed, the setMessage call below
                                // rebuilds the list but returns early from showAssistantDialog.
                                localMessage.messageTimeStamp = picker1.date.time
                                setMessage(localMessage)
                                presenter.updateMessage(localMessage)
                            }
                        }

                    })
                }
            })
            .title("")
            .listener(object : SingleDateAndTimePickerDialog.Listener {
                override fun onDateSelected(date: Date?) {
                }
            })
            .mainColor(resources.getColor(R.color.black))
            .displayAmPm(false)
            .minutesStep(1)
            .mustBeOnFuture()
            .bottomSheetHeight(resources.getDimensionPixelSize(R.dimen.keyboard_height) + (ScreenWidthHelper.getHeight(this)/10))
            .build()
        assistantDialog.display(true)
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyUp(keyCode, event)
    }


    override fun getDatabase(): BowerDatabase = presenter.database


    /**
     * No threadMode is given, so this runs on whichever thread posts the event. adapter is
     * assigned in the same block as fetchedMessage, so it is ready once the check passes, and
     * update replaces the row whose id matches.
     */
    @Subscribe
    fun onMessageUpdate(
        messageUpdateEvent: MessageUpdateEvent
    ){

        if(this::fetchedMessage.isInitialized){
            if(fetchedMessage.id == messageUpdateEvent.message.id) {
                adapter.update(
                    LocalMessageUi(messageUpdateEvent.message)
                )
            }
        }

    }


    /**
     * Same id match as onMessageUpdate, here applied when a NewMessageEvent carries the message
     * already on screen.
     */
    @Subscribe
    fun onNewMessageEvent(event: NewMessageEvent){

        if(this::fetchedMessage.isInitialized){
            if(fetchedMessage.id==event.message.id) {
                adapter.update(LocalMessageUi(event.message))
            }
        }

    }

    companion object {
        fun getIntent(
            context: Context,
            messageId: String
        ): Intent {
            val intent = Intent(context, AssistantMessageInfoActivity::class.java)
            intent.putExtra("message_id", messageId)
            return intent
        }
    }

    override fun onStart() {
        // Registration lasts only from onStart to the unregister in onStop, so events posted while
        // the activity is stopped are not received.
        EventBus.getDefault().register(this)
        super.onStart()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.assistant_message_info, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Delete and edit are checked separately. Delete hands the message to the presenter and
        // closes the screen at once; both need fetchedMessage to be set.
        if (item.itemId == R.id.menuDelete && this::fetchedMessage.isInitialized) {
            presenter.delete(fetchedMessage)
            finish()
        }
        if (item.itemId == R.id.menuEdit && this::fetchedMessage.isInitialized) {
            onEditMessage(fetchedMessage, true)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /**
     * Any change in selection turns selection mode off again, so no items stay selected.
     */
    override fun onSelectionChanged(count: Int) {
        // Selection is not supported on this screen
        adapter.disableSelectionMode()
    }


    /**
     * Reads MessagesListAdapter's private "items" field by reflection and casts it unchecked. If
     * the library has no field with this name, getDeclaredField throws NoSuchFieldException.
     */
    fun  getItemsFromAdapter(adapter: MessagesListAdapter<LocalMessageUi>) : List<MessagesListAdapter<LocalMessageUi>.Wrapper<Any>>{
        val f : Field = MessagesListAdapter::class.java.getDeclaredField("items")
        f.isAccessible = true
        return f.get(adapter) as List<MessagesListAdapter<LocalMessageUi>.Wrapper<Any>>
    }


    override fun getItems(): List<MessagesListAdapter<LocalMessageUi>.Wrapper<Any>> {
        return getItemsFromAdapter(adapter)
    }

    lateinit var adapter: MessagesListAdapter<LocalMessageUi>

    /**
     * Each call builds a new adapter and puts it on the list instead of updating the old one, so
     * the list holds exactly this one message. The false passed to addToStart means the list does
     * not scroll. The whole block runs on the UI thread, and the picker opens last.
     */
    override fun setMessage(localMessage: LocalMessage) {

        runOnUiThread {

            fetchedMessage = localMessage

            val payload = ChatPayload(this)

            val jid = AuthManager.getJid(this)

            adapter = AdapterBuilder.build(jid, payload, this)

            findViewById<MessagesList>(R.id.messagesList).setAdapter(adapter)

            adapter.addToStart(LocalMessageUi(localMessage), false)

            showAssistantDialog(localMessage)

        }
    }

}
