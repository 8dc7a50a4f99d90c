/*
 * Builds and reads the JSON strings that carry the content of chat messages: images, videos,
 * documents, audio, contacts and locations. Each get...JSONString builder fills a fresh org.json
 * JSONObject from its arguments and returns its text, or null if a put throws JSONException. Each
 * reader parses such text and pulls one key, returning null when the text is not valid JSON or the
 * key is absent. Builders and readers are matched only by key name, so a key renamed on one side
 * must be renamed on the other. Nothing is shared between calls.
 */
package com.tallenia.bowerchat.utils;

import android.util.Log;

import com.wafflecopter.multicontactpicker.ContactResult;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageContentHelper {

    /**
     * Pairs a local file path with a caption, and getImagePath and getImageDescription read the
     * two keys back. A null argument leaves its key out, since org.json's put removes a mapping
     * when the value is null.
     */
    public static String getImageWithDescriptionJSONString(String filePath, String title){
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("filePath", filePath);
            jsonObject.put("title", title);


        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return jsonObject.toString();
    }

    /**
     * Returns the innermost filePath. It unwraps up to three levels where the stored path is
     * itself a serialized JSON object, possibly behind a leading slash. Example: an outer filePath
     * of "/{"filePath":"/p/a.jpg"}" loses its slash, is parsed again, and "/p/a.jpg" is returned.
     * Any parse failure or missing key yields null.
     */
    public static String getImagePath(String jsonStr){
        String filePath = null;

        //{"filePath":"\/storage\/emulated\/0\/Android\/data\/com.tallenia.bowerchat\/files\/Pictures\/20180213_173041_2.jpg","title":"\"\""}
        //\/\/{\"filePath\":\"\\\/storage\\\/emulated\\\/0\\\/Android\\\/data\\\/com.tallenia.bowerchat\\\/files\\\/Pictures\\\/20180213_173041_2.jpg\",\"title\":\"\\\"\\\"\"}

        //{"filePath":"{\"filePath\":\"\\\/{\\\"filePath\\\":\\\"\\\\\\/storage\\\\\\/emulated\\\\\\/0\\\\\\/Android\\\\\\/data\\\\\\/com.tallenia.bowerchat\\\\\\/files\\\\\\/Pictures\\\\\\/20180213_173041.jpg\\\",\\\"title\\\":\\\"\\\"\\\"}\",\"title\":\"\""}
        //{"filePath":"{\"filePath\":\"/{\\\"filePath\\\":\\\"\\\\\\/storage\\\\\\/emulated\\\\\\/0\\\\\\/Android\\\\\\/data\\\\\\/com.tallenia.bowerchat\\\\\\/files\\\\\\/Pictures\\\\\\/20180213_173041_1.jpg\\\",\\\"title\\\":\\\"\\\"\\\"}\",\"title\":\"\""}

        try {
            Log.e("AMG", "getImagePath: "+jsonStr );
            JSONObject jsonObject = new JSONObject(jsonStr);
            jsonStr = jsonObject.getString("filePath");
            Log.e("AMG", "getImagePath: jsonstr "+jsonStr );
            // Only a slash directly before the brace is dropped. A plain path such as
            // "/storage/..." starts with "/s" and passes through unchanged.
            if(jsonStr.startsWith("/{")){
                jsonStr = jsonStr.substring(1);
            }

            if(jsonStr.startsWith("{")){
                jsonObject = new JSONObject(jsonStr);
                jsonStr = jsonObject.getString("filePath");
                Log.e("AMG", "getImagePath: 2nd if: "+jsonStr );
                // A third level is unwrapped but no further, and this level does no slash
                // stripping, so a deeper nesting is returned as raw JSON text.
                if(jsonStr.startsWith("{")){
                    jsonObject = new JSONObject(jsonStr);
                    jsonStr = jsonObject.getString("filePath");
                    Log.e("AMG", "getImagePath: 3th if: "+jsonStr );
                }
            }
            filePath = jsonStr;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return filePath;
    }

    /**
     * Reads the caption only from the top level. For a nested value of the kind getImagePath
     * unwraps, it returns the outer title, not the inner one.
     */
    public static String getImageDescription(String jsonStr){
        String title = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            title = jsonObject.getString("title");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return title;
    }



    /*Image message content
      @param:   "fileName":
                "message_type":
                "message_id":               message ID
                "title":                    Image description
                "fileUrl":                  url of the uploaded image
                "filePath":                 local device file path
    * */

    public static String getImageJSONString(String fileName,String message_type , String message_id, String title,String fileUrl,String filePath){
        // Writes the six fields named in the comment above. Unlike the MediaJsonClass.Image
        // overload, it writes no thumbnail key.
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("fileName", fileName);
            jsonObject.put("message_type", message_type);
            jsonObject.put("message_id", message_id);
            jsonObject.put("title", title);
            jsonObject.put("fileUrl", fileUrl);
            jsonObject.put("filePath", filePath);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return jsonObject.toString();
    }

    public static String getImageJSONString(MediaJsonClass.Image image) {

        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("fileName", image.getFileName());
            jsonObject.put("message_type", image.getMessage_type());
            jsonObject.put("message_id", image.getMessage_id());
            jsonObject.put("title", image.getTitle());
            jsonObject.put("fileUrl", image.getFileUrl());
            jsonObject.put("filePath", image.getFilePath());
            // The thumbnail path is stored under "thumbnail", while getVideoJSONString uses
            // "thumbnailPath" for the same getter name, so readers must pick the key by media
            // type.
            jsonObject.put("thumbnail", image.getThumbnailPath());
            Log.d("AMG35","getImageJSONString2: "+jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("AMG35","getImageJSONString2: "+e.getMessage());
            return null;
        }

        return jsonObject.toString();
    }

    public static String getVideoJSONString(MediaJsonClass.Video video){

        JSONObject jsonObject = new JSONObject();

        try {

            // Video content keeps two thumbnail entries: getThumbnail under "thumbnail" and
            // getThumbnailPath under "thumbnailPath".
            jsonObject.put("thumbnail", video.getThumbnail());
            jsonObject.put("fileName", video.getFileName());
            jsonObject.put("message_id", video.getMessage_id());
            jsonObject.put("message_type", video.getMessage_type());
            jsonObject.put("duration", video.getDuration());
            jsonObject.put("title", video.getTitle());
            jsonObject.put("fileUrl", video.getFileUrl());
            jsonObject.put("filePath",video.getFilePath());
            jsonObject.put("thumbnailPath",video.getThumbnailPath());


        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return jsonObject.toString();

    }

    /**
     * Documents carry no message_type, message_id or title, only the name, remote URL, local path
     * and size.
     */
    public static String getDocumentJSONString(MediaJsonClass.Document document) {

        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("fileName", document.getFileName());
            jsonObject.put("fileUrl", document.getFileUrl());
            jsonObject.put("filePath", document.getFilePath());
            jsonObject.put("fileSize", document.getFileSize());

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return jsonObject.toString();
    }

    public static String getContactJSONString(ContactResult contactResult) {
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("name", contactResult.getDisplayName());
            // Surname is always written empty, and getContactNameAndSurname reads only "name", so
            // the display name is the whole name.
            jsonObject.put("surname", "");
            // Only the first phone number of the picked contact is kept.
            jsonObject.put("phone", contactResult.getPhoneNumbers().get(0).getNumber());

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return jsonObject.toString();
    }

    /**
     * Returns the "phone" value written by getContactJSONString, or null when the text is not JSON
     * or has no phone key.
     */
    public static String getContactPhoneNumber(String msg){

        try {
            JSONObject jsonObject = new JSONObject(msg);
            msg = jsonObject.getString("phone");

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return msg;
    }

    public static String getContactNameAndSurname(String msg){
        try {
            JSONObject jsonObject = new JSONObject(msg);
            msg = jsonObject.getString("name");

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return msg;
    }


    /**
     * Shares the "name" key with contact content. Text from getCurrentLocationJSONString has no
     * name, so this returns null for it, while output of getPlaceLocationJSONString yields the
     * place name.
     */
    public static String getLocationMessagePlaceName(String msg){
        try {
            JSONObject jsonObject = new JSONObject(msg);
            msg = jsonObject.getString("name");

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return msg;
    }

    public static String getLocationMessageAddress(String msg){
        try {
            JSONObject jsonObject = new JSONObject(msg);
            msg = jsonObject.getString("address");

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return msg;
    }

    /**
     * Returns a two-element array, with index 0 the latitude and index 1 the longitude, or null if
     * either key is missing or not numeric.
     */
    public static double[] getLocationMessageLatLang(String msg){

        try {
            JSONObject jsonObject = new JSONObject(msg);
            double[] latLang = new double[2];
            latLang[0] = jsonObject.getDouble("latitude");
            latLang[1] = jsonObject.getDouble("longitude");

            return latLang;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Current-position content holds coordinates and address but no place name. org.json rejects
     * NaN or infinite doubles with JSONException, which makes this return null.
     */
    public static String getCurrentLocationJSONString(double latitude, double longitude, String address){

        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
            jsonObject.put("address", address);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return jsonObject.toString();
    }

    /**
     * Uses the same keys as getCurrentLocationJSONString plus "name", which
     * getLocationMessagePlaceName reads back.
     */
    public static String getPlaceLocationJSONString(double latitude, double longitude, String address, String name){

        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
            jsonObject.put("address", address);
            jsonObject.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return jsonObject.toString();
    }

    public static String getAudioJSONString(MediaJsonClass.Audio audio){

        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("filePath", audio.getFilePath());
            jsonObject.put("duration", audio.getDuration());
            jsonObject.put("fileUrl", audio.getFileUrl());
            // Besides file locations, audio content stores playback state: the position under
            // current_time and the isPlaying flag.
            jsonObject.put("current_time",audio.getCurrent_time());
            jsonObject.put("isPlaying", audio.getIsPlaying());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return jsonObject.toString();
    }
}
