/*
 * Describes a video attachment whose length is read once, when it is constructed, from the file's
 * metadata. Video keeps the path as a string and builds a new File on each getLocalFile call.
 * isUploaded turns true once setRemoteUrl stores a non-null URL. The thumbnail URL is set
 * separately, and isUploaded does not look at it.
 */
package com.tallenia.bowerchat.network.xmpp.video;

import android.media.MediaMetadataRetriever;

import java.io.File;

/**
 * Video attachment: the local file with its title and length in seconds, and the remote URLs of the
 * video and its thumbnail once uploaded.
 */
public class VideoFileExtra {

    Video video;

    public VideoFileExtra(File file, String title) {
        video = new Video(file, title);
    }

    public boolean isUploaded() {
        return video.remoteUrl != null;
    }

    public boolean hasVideo() {
        return video != null;
    }

    public Video getVideo() {
        return video;
    }

    public static class Video {
        String localFile;
        String remoteUrl;
        String thumbnailUrl;
        String title;
        /**
         * Stays "0" whenever the length cannot be read.
         */
        String duration = "0";

        public Video(File file, String title) {
            localFile = file.getPath();
            this.title = title;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(localFile);
                String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // METADATA_KEY_DURATION gives milliseconds, and integer division drops the
                // remainder, so "61999" becomes "61". A non-numeric value makes parseLong throw,
                // and the catch keeps "0".
                if (millis != null) duration = String.valueOf(Long.parseLong(millis) / 1000);
            } catch (Exception e) {
                // An unreadable file keeps the length 0
            } finally {
                // release runs even when reading failed, and its own exception is swallowed so
                // this cleanup step cannot throw out of the constructor.
                try {
                    retriever.release();
                } catch (Exception e) {
                    // Nothing more to free
                }
            }
        }

        public File getLocalFile() {
            return new File(localFile);
        }

        public String getRemoteUrl() {
            return remoteUrl;
        }

        public void setRemoteUrl(String remoteUrl) {
            this.remoteUrl = remoteUrl;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }

        public void setThumbnailUrl(String thumbnailUrl) {
            this.thumbnailUrl = thumbnailUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getDuration() {
            return duration;
        }
    }
}
