/*
 * Pairs a title with a nested Document that keeps the file as a path string. isUploaded turns true
 * once setRemoteUrl stores a non-null URL, so a caller uploads first and then sets the URL.
 */
package com.tallenia.bowerchat.network.xmpp.document;

import java.io.File;

/**
 * Document attachment: the local file, its remote URL once uploaded, and a title.
 */
public class DocumentFileExtra {

    String title;
    Document document;

    public DocumentFileExtra(File file, String title) {
        document = new Document(file);
        this.title = title;
    }

    public boolean isUploaded() {
        return document.remoteUrl != null;
    }

    public Document getDocument() {
        return document;
    }

    public static class Document {
        String localFile;
        String remoteUrl;

        public Document(File file) {
            localFile = file.getPath();
        }

        public File getLocalFile() {
            // Builds a new File object from the stored path on each call.
            return new File(localFile);
        }

        public String getRemoteUrl() {
            return remoteUrl;
        }

        public void setRemoteUrl(String remoteUrl) {
            this.remoteUrl = remoteUrl;
        }
    }
}
