/*
 * Checks on a background thread whether the media retriever can open the track at the descriptor's
 * offset and length. It then tells the callback 200 or 0, with a null URI and an empty track info.
 */
package com.torvalin.lagubetrandpeto;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Reads an asset track's metadata through its AssetFileDescriptor.
 */
public class LocalInfoTask extends InfoFetchTask<AssetFileDescriptor> {
    private final InfoFetchCallback callback;

    public LocalInfoTask(InfoFetchCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        int status = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(),
                    descriptors[0].getLength());
            // Reached only when setDataSource didn't throw; a failure leaves status at 0.
            status = HttpURLConnection.HTTP_OK;
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            // The retriever is released and the descriptor closed whether or not reading
            // succeeded, so the task consumes the descriptor it is given.
            try {
                retriever.release();
                descriptors[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return status;
    }

    @Override
    protected void onPostExecute(Object status) {
        callback.trackInfoReceived(null, (Integer) status, new AudioTrackInfo());
    }
}
