/*
 * Builds three per-conversation notification pickers as dialogs (tone, vibration pattern and
 * notification light), saves the choice through CustomNotificationHelper, then asks the view to
 * refresh the matching label. The tone picker keeps state across dialog callbacks. Each tap in the
 * list records that tone's location and name in the inSelection fields and plays it. OK, Cancel or
 * dismissal stops playback, and only OK saves the recorded pair. The vibrate and light pickers
 * save and close on the first tap, and the view must be an Activity because it is cast to one to
 * build every dialog.
 */
package com.tallenia.bowerchat.ui.conversation_detail

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Vibrator

import androidx.appcompat.app.AlertDialog

import com.tallenia.bowerchat.R
import com.tallenia.bowerchat.base.BasePresenter
import com.tallenia.bowerchat.service.CustomNotificationHelper

class CustomNotificationPresenter(view: CustomNotificationView) : BasePresenter<CustomNotificationView>(view) {
    /**
     * Tone currently being previewed, kept so the next preview or the closing button can stop it.
     */
    var inSelectionRingtone: Ringtone? = null
    /**
     * Location of the last tapped tone; together with the name below, this is what OK saves.
     */
    var inSelectionToneLocation: String? = null
    /**
     * Reset to null each time the tone dialog opens, so pressing OK without tapping a tone saves
     * nothing.
     */
    var inSelectionToneName: String? = null

    /**
     * A label's position in these arrays is the index saved for the conversation, so reordering
     * the resource arrays changes what stored indices mean.
     */
    val vibrateOptions: Array<String>
    val notificationLightOptions: Array<String>

    init {
        //set up vibrate options
        vibrateOptions = view.getContext().resources.getStringArray(R.array.vibrate_options);
        notificationLightOptions = view.getContext().resources.getStringArray(R.array.notification_light_options);
    }

    fun notificationToneClicked(conversationId: String) {
        //get list of all ringtones
        val ringtoneManager = RingtoneManager(view.getContext())
        // Restricts the cursor to notification sounds only.
        ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION)

        val cursor = ringtoneManager.getCursor();
        val ringtonePairs = ArrayList<String>();
        val locationPairs = ArrayList<String>();
        // Titles and locations are appended in step, so the same index refers to the same tone in
        // both lists.
        while (cursor.moveToNext()) {
            //title
            val title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            //uri
            val uri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + cursor.getString(RingtoneManager.ID_COLUMN_INDEX);
            // The location joins the collection URI, "/" and the row id into one tone's URI; this
            // string form is what indexOf compares with the default and stored locations below.
            ringtonePairs.add(title);
            locationPairs.add(uri);
        }
        cursor.close();
        val ringtoneTitles = ringtonePairs.toTypedArray();

        inSelectionToneLocation = RingtoneManager.getActualDefaultRingtoneUri(view.getContext(), RingtoneManager.TYPE_NOTIFICATION).toString();
        inSelectionToneName = null;
        // indexOf gives -1 when the location is not in the list, and the dialog then opens with no
        // item checked.
        var currentToneLoc = locationPairs.indexOf(inSelectionToneLocation!!);

        // A tone already stored for this conversation overrides the system default as the
        // preselected item.
        val toneInformation = CustomNotificationHelper.getCustomTone(conversationId)
        if (toneInformation != null) {
            currentToneLoc = locationPairs.indexOf(toneInformation.location);
        }

        // Single-choice taps do not close this dialog, so the user can preview several tones
        // before choosing OK or Cancel.
        AlertDialog.Builder((view as Activity))
                .setTitle(R.string.notification_tone)
                .setSingleChoiceItems(ringtoneTitles, currentToneLoc, DialogInterface.OnClickListener { dialogInterface, selection ->
                    playNotificationTone(locationPairs[selection], ringtonePairs[selection])
                })
                .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { dialogInterface, _ ->
                    updateNotificationTone(conversationId, true)
                    dialogInterface.dismiss()
                })
                .setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { dialogInterface, _ ->
                    updateNotificationTone(conversationId, false)
                    dialogInterface.dismiss()})
                .setOnCancelListener(DialogInterface.OnCancelListener { _ ->
                    updateNotificationTone(conversationId, false)
                })
                .create()
                .show()

    }

    /**
     * Stops any earlier preview first, so only one tone plays at a time, then records the tapped
     * tone for a later OK.
     */
    private fun playNotificationTone(location: String, name: String) {
        if (inSelectionRingtone != null && inSelectionRingtone!!.isPlaying) {
            inSelectionRingtone!!.stop()
        }
        inSelectionToneLocation = location
        inSelectionToneName = name
        inSelectionRingtone = RingtoneManager.getRingtone(view.getContext(), Uri.parse(inSelectionToneLocation))
        // Plays on the notification stream, so the preview follows notification volume.
        inSelectionRingtone!!.streamType = AudioManager.STREAM_NOTIFICATION
        inSelectionRingtone!!.play()
    }

    /**
     * update is true only for OK; playback stops on every path, including back press or outside
     * tap.
     */
    private fun updateNotificationTone(conversationId: String, update: Boolean) {
        if (inSelectionRingtone != null && inSelectionRingtone!!.isPlaying) {
            inSelectionRingtone!!.stop()
        }
        // Both values are set only after a tap, so an untouched dialog leaves the stored tone
        // unchanged.
        if (update && inSelectionToneLocation != null && inSelectionToneName != null) {
            CustomNotificationHelper.setCustomTone(conversationId, inSelectionToneName!!, inSelectionToneLocation!!)
            view.updateToneName()
        }
    }

    /**
     * The stored index preselects the matching row in the dialog.
     */
    fun vibrateClicked(conversationId: String) {
        val vibrateIndex = CustomNotificationHelper.getVibrateIndex(conversationId)

        AlertDialog.Builder((view as Activity))
                .setTitle(R.string.vibrate)
                .setSingleChoiceItems(vibrateOptions, vibrateIndex!!, DialogInterface.OnClickListener { dialogInterface, selection ->
                    //preview the selected pattern in a thread
                    Thread(
                            Runnable {
                                // The preview runs on a new thread. Each pattern is a start delay
                                // followed by alternating on/off times in ms, and -1 means no
                                // repeat. For example, option 1 gives two 120 ms buzzes 120 ms
                                // apart, and options 2 and 3 give one 500 or 1000 ms buzz. Any
                                // other position does not vibrate.
                                val vibrator = view.getContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                                when(selection) {
                                    1 -> vibrator.vibrate(longArrayOf(0, 120, 120, 120), -1)
                                    2 -> vibrator.vibrate(longArrayOf(0, 500), -1)
                                    3 -> vibrator.vibrate(longArrayOf(0, 1000), -1)
                                }
                            }
                    ).start()

                    // Only a changed choice is saved and relabelled; tapping the current option
                    // just closes the dialog.
                    if (vibrateIndex == null || selection != vibrateIndex) {
                        CustomNotificationHelper.setVibrateIndex(conversationId, selection)
                        view.updateVibrateName()
                    }
                    dialogInterface.dismiss()
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show()

    }

    /**
     * Same flow as the vibrate picker, without a preview.
     */
    fun lightClicked(conversationId: String) {
        val selected = CustomNotificationHelper.getNotificationLightIndex(conversationId)

        AlertDialog.Builder((view as Activity))
                .setTitle(R.string.light)
                .setSingleChoiceItems(notificationLightOptions, selected!!, DialogInterface.OnClickListener { dialogInterface, selection ->
                    if (selected == null || selection != selected) {
                        CustomNotificationHelper.setNotificationLightIndex(conversationId, selection)
                        view.updateNotificationLightName()
                    }
                    dialogInterface.dismiss()
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show()
    }

    fun priorityNotificationsClicked() {
    }

}
