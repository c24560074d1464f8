package com.torvalin.lagubetrandpeto;

/**
 * A live stream's status as its server's /7.html page gives it: current listeners, stream
 * status, peak listeners, max listeners, unique listeners, bitrate and song title.
 */
public class StreamStatus {
    private static final StreamStatus EMPTY = new StreamStatus();

    int currentListeners;
    int onlineState;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle = "";

    public static StreamStatus empty() {
        return EMPTY;
    }

    /**
     * Reads the comma-separated body of a /7.html page; the song title may hold commas itself.
     *
     * @return The status, or empty() if the body is not such a list.
     */
    static StreamStatus parse(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        StreamStatus status = new StreamStatus();
        try {
            status.currentListeners = Integer.parseInt(fields[0].trim());
            status.onlineState = Integer.parseInt(fields[1].trim());
            status.peakListeners = Integer.parseInt(fields[2].trim());
            status.maxListeners = Integer.parseInt(fields[3].trim());
            status.uniqueListeners = Integer.parseInt(fields[4].trim());
            status.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        status.songTitle = fields[6].trim();
        return status;
    }

    /**
     * The title of the song on air.
     */
    public String getName() {
        return songTitle;
    }
}
