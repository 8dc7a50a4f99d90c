/*
 * Screen that loads a video from a file path and lets the user trim it with a K4LVideoTrimmer
 * view, then returns the result to the caller. onCreate reads the path from the launching intent
 * and caps the trim length at the file's duration in seconds. It also registers this activity as
 * the trimmer's listener. The trimmer then drives the rest through callbacks: onTrimStarted shows
 * a blocking progress dialog, and getResult, cancelAction or onError close it. getResult hands
 * back the trimmed file's URI with RESULT_OK, and cancelAction finishes without setting a result.
 */
package com.tallenia.bowerchat.ui.media_preview;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tallenia.bowerchat.R;
import com.tallenia.bowerchat.utils.AudioFile;

import es.dmoral.toasty.Toasty;

import java.io.File;

import life.knowledge4.videotrimmer.K4LVideoTrimmer;
import life.knowledge4.videotrimmer.interfaces.OnK4LVideoListener;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

public class TrimmerActivity extends AppCompatActivity implements OnTrimVideoListener, OnK4LVideoListener {

    /**
     * This is the key onCreate reads the path from, and getIntent writes the same text as a
     * literal, so the two must stay equal.
     */
    public static String EXTRA_VIDEO_PATH = "video_path";
    private ProgressDialog mProgressDialog;
    private K4LVideoTrimmer mVideoTrimmer;

    /**
     * Callers start this screen with startActivityForResult on this intent so they receive the URI
     * and "path" extra that getResult sets.
     */
    public static Intent getIntent(final Context context, final String videoPath) {

        Intent intent = new Intent(context, TrimmerActivity.class);
        intent.putExtra("video_path", videoPath);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trimmer);

        setTitle(R.string.trim_video);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // The path stays empty when the activity has no intent. Otherwise it takes the extra as
        // stored.
        String path = "";
        if(intent != null)
           path = intent.getStringExtra(EXTRA_VIDEO_PATH);

        mProgressDialog = new ProgressDialog(this);
        // The dialog cannot be dismissed by the user, so it stays up until one of the callbacks
        // below cancels it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.trimming_progress));

        mVideoTrimmer = findViewById(R.id.timeLine);
        if (mVideoTrimmer != null) {
            // The maximum trim duration is the whole file length in seconds, truncated to an int.
            // For example, a 12.8 s file gives 12.
            mVideoTrimmer.setMaxDuration((int)AudioFile.getDurationSecond(new File(path)));
            mVideoTrimmer.setOnTrimVideoListener(this);
            mVideoTrimmer.setOnK4LVideoListener(this);
            mVideoTrimmer.setVideoURI(Uri.parse(path));
            mVideoTrimmer.setVideoInformationVisibility(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the up arrow enabled in onCreate, closes the screen with no
        // result set.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTrimStarted() {
        mProgressDialog.show();
    }

    @Override
    public void getResult(final Uri uri) {
        mProgressDialog.cancel();
        // The returned intent carries the trimmed video both as its data URI and as a plain file
        // path under the "path" extra.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.putExtra("path", uri.getPath());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void cancelAction() {
        mProgressDialog.cancel();
        // The trimmer is destroyed before finishing so the view releases what it holds on the way
        // out.
        mVideoTrimmer.destroy();
        finish();
    }

    @Override
    public void onError(final String message) {
        mProgressDialog.cancel();

        // The toast is posted to the UI thread because this callback can be invoked off the main
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toasty.error(TrimmerActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onVideoPrepared() {
    }

}
