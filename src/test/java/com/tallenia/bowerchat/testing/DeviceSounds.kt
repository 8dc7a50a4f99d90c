/*
 * Stands in for the media provider's list of notification sounds, so the app's sound picker sees
 * two tones that the media player can open. install registers the provider, gives each tone's uri
 * a media entry, and makes the first tone the default notification sound. Queries answer only for
 * internal audio selected by the notification flag.
 */
package com.tallenia.bowerchat.testing

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.media.RingtoneManager
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The phone's notification sounds as the host's media provider lists them, each one playable. */
class DeviceSounds : ContentProvider() {
    companion object {
        val titles = listOf("Chime", "Pop")

        fun install() {
            ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, DeviceSounds())
            val app = RuntimeEnvironment.getApplication()
            // MediaInfo(500, 0) gives each sound a length of 500 ms and no preparation delay.
            titles.indices.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri(it)), ShadowMediaPlayer.MediaInfo(500, 0)) }
            RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION, uri(0))
        }

        /**
         * Index and row id are the same number, so uri(1) ends in "1", and the _ID that the query
         * returns leads back to that same uri.
         */
        fun uri(index: Int): Uri = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "$index")
    }

    // Notification sounds only; columns as asked: ids, titles, and the quoted content uri that RingtoneManager selects as a literal
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(projection).apply {
            // selection!! throws on a query that has no selection; any other uri gets an empty
            // cursor with the asked columns.
            if (uri.toString().startsWith(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString()) && selection!!.contains(MediaStore.Audio.AudioColumns.IS_NOTIFICATION))
                titles.forEachIndexed { i, title ->
                    addRow(projection!!.map { if (it == MediaStore.MediaColumns._ID) i else if (it.startsWith("\"")) it.trim('"') else title })
                }
        }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
