/*
 * Holds one track's URI, texts and TrackType, and classifies the URI. A URI with no scheme is an
 * asset, an http or https URI is remote, and only remote tracks count as cacheable. Items move
 * between components as JSON (toJson, fromJson) and as a Parcel, and both forms carry the same
 * seven fields.
 */
package com.torvalin.lagubetrandpeto;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. Its uri is an asset path (no scheme) or a remote http(s) URL.
 */
public class AudioItem implements Parcelable {

    /**
     * What kind of track an item is: a file, or a live stream that has no end.
     */
    public enum TrackType {
        FILE,
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * Every empty() call returns this one instance, so a change to its fields would show for all
     * callers.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    String uri;
    String title;
    String description;
    /**
     * The constructor does not set these, so they start empty rather than null.
     */
    String artist = "";
    String album = "";
    String year = "";
    TrackType trackType;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * For example "songs/a.mp3" is an asset, while an empty or null URI is not. A URI with any
     * scheme, such as "content", is never an asset.
     */
    public boolean isAsset() {
        return (uri != null) && (uri.length() > 0) && (Uri.parse(uri).getScheme() == null);
    }

    public boolean isRemote() {
        String scheme = (uri != null) ? Uri.parse(uri).getScheme() : null;
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Only remote tracks are downloaded into the cache.
     */
    public boolean isCacheable() {
        return isRemote();
    }

    /**
     * Returns the URI without surrounding blanks or a trailing slash, "" for null.
     */
    public static String normalizeUri(String uri) {
        // For example " a/b// " becomes "a/b".
        String normalized = (uri != null) ? uri.trim() : "";
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Whether both items stand for the same track: their normalized URIs match, ignoring case.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Unlike equals, only the URIs count here, so two items with different titles can still be
        // the same track. A null item never matches.
        return (a != null) && (b != null) && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return ObjectUtils.equal(uri, item.uri) && ObjectUtils.equal(title, item.title)
                && ObjectUtils.equal(description, item.description) && ObjectUtils.equal(artist, item.artist)
                && ObjectUtils.equal(album, item.album) && ObjectUtils.equal(year, item.year)
                && (trackType == item.trackType);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal items hash alike.
        return java.util.Arrays.hashCode(new Object[]{uri, title, description, artist, album, year, trackType});
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("uri", uri).put("title", title).put("description", description)
                .put("artist", artist).put("album", album).put("year", year).put("trackType", trackType.name());
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        // A missing "uri" throws JSONException. The other texts default to "" and trackType
        // defaults to FILE. An unknown trackType name makes valueOf throw
        // IllegalArgumentException.
        AudioItem item = new AudioItem(json.getString("uri"), json.optString("title"), json.optString("description"),
                TrackType.valueOf(json.optString("trackType", TrackType.FILE.name())));
        item.artist = json.optString("artist");
        item.album = json.optString("album");
        item.year = json.optString("year");
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the reads in CREATOR.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // trackType is passed as null here and then set from the last string read, which keeps
            // the read order equal to the write order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
