/*
 * Streams a file as an OkHttp request body while reporting upload progress as a percentage.
 * writeTo copies the file to the sink in 2048-byte chunks. After each chunk it posts a
 * ProgressUpdater to the main looper, so onProgressUpdate runs on the UI thread. The media type
 * comes from the string given to the constructor, such as the IMAGE, VIDEO or AUDIO constants.
 */
package com.tallenia.bowerchat.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class ProgressRequestBody extends RequestBody {
    private File mFile;
    private String mPath;
    private String mimeType;
    private UploadCallbacks mListener;
    public static final String IMAGE = "image/jpg";
    public static final String VIDEO = "video/mp4";
    public static final String AUDIO = "audio/mp4";

    private static final int DEFAULT_BUFFER_SIZE = 2048;

    public interface UploadCallbacks {
        void onProgressUpdate(int percentage);
        void onError();
        void onFinish();
    }

    public ProgressRequestBody(final File file, UploadCallbacks listener,String mimeType) {
        mFile = file;
        mListener = listener;
        this.mimeType = mimeType;
        Log.d("AMG","ProgressRequestBody: "+mimeType );
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(mimeType);
    }

    @Override
    public long contentLength() throws IOException {
        return mFile.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long fileLength = mFile.length();
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        FileInputStream in = new FileInputStream(mFile);
        long uploaded = 0;

        try {
            int read;
            Handler handler = new Handler(Looper.getMainLooper());
            // Example: a 5000-byte file is read as 2048, 2048 and 904 bytes, giving updates of 40,
            // 81 and 100 percent.
            while ((read = in.read(buffer)) != -1) {

                // update progress on UI thread
                uploaded += read;
                sink.write(buffer, 0, read);
                handler.post(new ProgressUpdater(uploaded, fileLength));
            }
        } finally {
            in.close();
        }
    }

    private class ProgressUpdater implements Runnable {
        private long mUploaded;
        private long mTotal;
        ProgressUpdater(long uploaded, long total) {
            mUploaded = uploaded;
            mTotal = total;
            // onFinish fires here, on the thread running writeTo, as soon as the last chunk is
            // counted. That happens before the 100 percent update for that chunk reaches the main
            // thread.
            if(uploaded==total){
                mListener.onFinish();
            }
        }

        @Override
        public void run() {
            mListener.onProgressUpdate((int)(100 * mUploaded / mTotal));
        }
    }
}
