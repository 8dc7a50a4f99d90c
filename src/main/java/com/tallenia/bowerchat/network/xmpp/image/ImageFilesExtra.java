/*
 * Holds an image attached to a message: the local file path, an optional remote URL, an upload id
 * and a title. The outer uploadId and the Image's public uploadId are separate fields, set
 * independently.
 */
package com.tallenia.bowerchat.network.xmpp.image;

import java.io.File;

public class ImageFilesExtra {

    String uploadId;
    String title;
    Image image;

    public ImageFilesExtra(File file) {
        image = new Image(file);
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    /**
     * Counts as uploaded as soon as the nested image has a remote URL.
     */
    public boolean isUploaded() {
        return image.isUploaded();
    }

    public String getTitle() {
        // A null title reads as an empty string.
        return title == null ? "" : title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public static class Image {
        String localFile;
        String remoteUrl;
        public boolean failed;
        public String uploadId;

        public Image(File file) {
            localFile = file.getPath();
        }

        public String getRemoteUrl() {
            return remoteUrl;
        }

        public void setRemoteUrl(String remoteUrl) {
            this.remoteUrl = remoteUrl;
        }

        boolean isUploaded() {
            return remoteUrl != null;
        }

        public File getLocalFile() {
            // Builds a new File from the stored path on each call.
            return new File(localFile);
        }

        public String getUploadId() {
            return uploadId;
        }
    }

    public Image getImage() {
        return image;
    }
}
