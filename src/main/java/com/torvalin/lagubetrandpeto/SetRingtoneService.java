/*
 * Handles one intent at a time on the IntentService worker thread. It reads the track, the asset
 * folder and the sound type from the extras, fills the MediaStore columns, copies the audio bytes,
 * and makes the new MediaStore entry the default sound for that type. On Q and later the entry is
 * inserted first and the copy streams into it. On earlier versions the file is written to the
 * public directory first and then registered by its path. After either path a local broadcast goes
 * out whose action is the prefix followed by RINGTONE_SET or ERROR.
 */
package com.torvalin.lagubetrandpeto;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset of AUDIO_FOLDER, or a remote file) into the public Ringtones,
 * Notifications or Alarms folder through MediaStore and makes it the default sound of
 * RINGTONE_TYPE; broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.torvalin.lagubetrandpeto.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no extra the type is the ringtone. Any type other than ringtone or notification
        // selects the Alarms folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try {
            String directory = (type == RingtoneManager.TYPE_RINGTONE) ? Environment.DIRECTORY_RINGTONES
                    : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_ALARMS;
            // The file is named after the last path segment of the track's uri, so
            // ".../tones/bell.mp3" gives bell.mp3. That same name is what the MIME type is guessed
            // from.
            String name = Uri.parse(item.uri).getLastPathSegment();
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // If the name's extension gives no known type, the entry is stored as audio/mpeg.
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri sound;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore places the file in the public folder and hands out its stream.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try {
                    copy(item, folder, getContentResolver().openOutputStream(sound));
                } catch (IOException | RuntimeException e) {
                    // A failed copy takes its empty sound out of MediaStore again.
                    getContentResolver().delete(sound, null, null);
                    // The exception is rethrown so the outer catch logs it and the ERROR broadcast
                    // is still sent.
                    throw e;
                }
            } else {
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                target.getParentFile().mkdirs();
                copy(item, folder, new FileOutputStream(target));
                // The path is added only after the copy, and the entry is inserted under the
                // content uri that matches this file's location.
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            }
            // insert can return null; then no default is set and the result stays ERROR.
            if (sound != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent(PREFIX + result);
        // Every category of an intent must be listed in a receiver's filter for it to match, so
        // only receivers whose filter includes the default category get this reply.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Opens the source, copies it to out in 16384-byte chunks, and in the finally block closes
     * both streams and any connection. out is closed here as well as written to. An asset is
     * opened under the folder: folder "tones" with uri "bell.mp3" opens "tones/bell.mp3", while a
     * null or empty folder opens the uri alone.
     */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        InputStream in;
        HttpURLConnection connection = null;
        if (item.isAsset()) {
            in = getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
        } else {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // Any reply other than 200 ends the connection and fails the copy, so no error page is
            // written as audio.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            in = connection.getInputStream();
        }
        try {
            byte[] buffer = new byte[16384];
            int count;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
