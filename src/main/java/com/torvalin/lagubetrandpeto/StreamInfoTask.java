/*
 * Runs as an InfoFetchTask. doInBackground works out the status page address from the stream uri,
 * fetches the page and parses it. onPostExecute then hands the result and the stream uri to the
 * callback. A non-200 reply, an IOException or a RuntimeException each produce
 * StreamStatus.empty(), so these failures reach the callback as an empty status instead of an
 * exception.
 */
package com.torvalin.lagubetrandpeto;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from the status page /7.html of the stream's server.
 */
public class StreamInfoTask extends InfoFetchTask<String> {

    public interface InfoFetchCallback {
        void statusReceived(String streamUri, StreamStatus status);
    }

    private final InfoFetchCallback callback;
    private String streamUri;

    public StreamInfoTask(InfoFetchCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... uris) {
        // The uri is kept in a field because onPostExecute receives only the result.
        streamUri = uris[0];
        HttpURLConnection connection = null;
        try {
            Uri stream = Uri.parse(streamUri);
            URL page = new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // Status pages answer browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamStatus.empty();
            }
            return StreamStatus.parse(TextFiles.read(connection.getInputStream()));
        } catch (IOException | RuntimeException e) {
            return StreamStatus.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object status) {
        callback.statusReceived(streamUri, (StreamStatus) status);
    }
}
