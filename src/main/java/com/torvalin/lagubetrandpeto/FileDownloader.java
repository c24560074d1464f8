/*
 * Fetches a URI into a file on the service's single worker thread and reports each stage as a
 * local broadcast whose action ends in the stage name. Every reply copies the request's FROM_URI,
 * TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT extras, so receivers can match it to
 * its request. Cancels are recorded in cancelTimes on the main thread as soon as the intent
 * arrives, before it waits in the queue. The worker therefore sees them before starting a queued
 * download and between chunks of a running one.
 */
package com.torvalin.lagubetrandpeto;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR. CANCEL stops a queued or running download of
 * FROM_URI that was asked for before the cancel's TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.example.audioapp.extra.";
    private static final String ACTION_CANCEL = "com.example.audioapp.FileDownloader.action.CANCEL";

    /**
     * The time of the last cancel of each URI.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel without TIMESTAMP counts from now, so it stops every download of that URI asked
        // for up to this moment. The cancel intent still goes on to the queue, where
        // onHandleIntent ignores it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request asked for at or before the last cancel of its URI is cancelled. A request
        // stamped 1000 is stopped by a cancel stamped 1000 or 1500 but not by one stamped 900. A
        // request without TIMESTAMP counts as 0, so any cancel stops it.
        return (cancelTime != null) && (request.getLongExtra(EXTRA + "TIMESTAMP", 0L) <= cancelTime);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        if (isCancelled(request)) {
            reply(request, "CANCELLED");
            return;
        }
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // Data goes into a .part file beside the target and is renamed only when complete, so the
        // target path never holds a partial download.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            String type = connection.getContentType();
            // Keeps only the media type, so audio/mpeg; charset=x is compared as audio/mpeg; a
            // missing type becomes an empty string.
            type = (type != null) ? type.split(";")[0].trim() : "";
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ((unacceptable != null) && unacceptable.contains(type)) {
                throw new IOException("Unacceptable content type " + type);
            }
            reply(request, "DOWNLOADING");
            // This is -1 when the server sends no length, and that -1 goes out as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            File folder = target.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked between chunks so a cancel stops a running download without writing
                    // any more data.
                    if (isCancelled(request)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    Intent progress = reply(request, null);
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    send(progress, "PROGRESS");
                }
            }
            // Checked again because the loop may have ended by breaking on a cancel; a cancel that
            // arrives after the last chunk also discards the finished file.
            if (isCancelled(request)) {
                part.delete();
                reply(request, "CANCELLED");
            } else if (part.renameTo(target)) {
                reply(request, "DOWNLOADED");
            } else {
                throw new IOException("Unable to write " + target.getPath());
            }
        } catch (IOException | RuntimeException e) {
            // Any failure, including a status other than 200 or a refused content type, removes
            // the partial file and sends ERROR with the exception message.
            part.delete();
            Intent error = reply(request, null);
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            send(error, "ERROR");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Makes a reply that hands back the request's extras, and sends it when a name is given.
     */
    private Intent reply(Intent request, String name) {
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        for (String extra : new String[]{"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            reply.putExtra(EXTRA + extra, request.getStringExtra(EXTRA + extra));
        }
        reply.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        reply.putExtra(EXTRA + "AUTOPLAY_INTENT", (android.os.Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        if (name != null) {
            send(reply, name);
        }
        return reply;
    }

    private void send(Intent reply, String name) {
        reply.setAction("com.example.audioapp.FileDownloader.broadcast." + name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
