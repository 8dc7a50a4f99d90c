/*
 * Gives access to an audio row's duration label, play/pause icon and seek bar, and sets a play
 * flag.
 */
package com.tallenia.bowerchat.ui.chat.adapter.audio;

import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public interface AudioPlayer {
    TextView getDurationText();
    ImageView getPlayPause();
    SeekBar getSeekBar();
    void setPlay(Boolean play);
}
