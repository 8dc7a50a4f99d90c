/*
 * Keeps a lookup between upload ids and message ids in one static HashMap, persisted with Paper
 * under the key "UPLOAD_ID_MESSAGE". Every public method calls readFromDisk first. put and remove
 * then write the whole map back, so the stored copy follows each change.
 */
package com.tallenia.bowerchat.service;

import io.paperdb.Paper;

import java.util.HashMap;
import java.util.Map;

public class UploadMemDb {
    private static HashMap<String, String> uploadIdMessageId = new HashMap<>();

    public static void put(String uploadId, String messageId) {
        readFromDisk();
        uploadIdMessageId.put(uploadId, messageId);
        writeToDisk();
    }

    public static String getMessageId(String uploadId) {
        readFromDisk();
        return uploadIdMessageId.get(uploadId);
    }

    public static String getUploadId(String messageId) {
        readFromDisk();
        // The reverse lookup scans every entry. If several uploads map to one message, the key
        // returned depends on HashMap iteration order.
        for (Map.Entry<String, String> entry : uploadIdMessageId.entrySet()) {
            if (entry.getValue().equals(messageId)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static boolean has(String uploadId) {
        readFromDisk();
        return uploadIdMessageId.containsKey(uploadId);
    }

    public static void remove(String uploadId) {
        readFromDisk();
        uploadIdMessageId.remove(uploadId);
        writeToDisk();
    }

    public static boolean hasMessage(String messageId) {
        readFromDisk();
        return uploadIdMessageId.values().contains(messageId);
    }

    private static void readFromDisk() {
        // Loads only while the map is empty, so once the map holds any entry the disk copy is not
        // reread. A read failure is printed and the current map is kept.
        if (uploadIdMessageId.size() == 0 && Paper.book().contains("UPLOAD_ID_MESSAGE")) {
            try {
                uploadIdMessageId = Paper.book().read("UPLOAD_ID_MESSAGE");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void writeToDisk() {
        Paper.book().write("UPLOAD_ID_MESSAGE", uploadIdMessageId);
    }
}
