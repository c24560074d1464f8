/*
 * Sends a HEAD request for a URI on a background thread. It passes the status code, or 0 when the
 * connection fails, to the callback on the main thread with an empty track info.
 */
package com.torvalin.lagubetrandpeto;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Requests a remote track's URI and reports the HTTP status.
 */
public class MetadataTask extends InfoFetchTask<String> {
    private final InfoFetchCallback callback;
    private String uri;

    public MetadataTask(InfoFetchCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... uris) {
        // Saved so onPostExecute can report which URI the status belongs to; only the first
        // argument is used.
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestMethod("HEAD");
            return connection.getResponseCode();
        } catch (IOException e) {
            return 0;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object status) {
        callback.trackInfoReceived(uri, (Integer) status, new AudioTrackInfo());
    }
}
