package com.torvalin.lagubetrandpeto;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: its items keyed by track URI, oldest first. Past its capacity the eldest
 * unlocked item is dropped and its downloaded file deleted. Used from the main thread and the
 * loader, saver and updater threads, so every access is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * A shared placeholder for "no cache"; it never becomes a service's working map.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile DeleteCallback deleteCallback;
    volatile StatusListener statusListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * The folder on external storage that downloads go to.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "com.torvalin.lagubetrandpeto/audio_cache").getPath();
    }

    /**
     * A file path in the cache folder for the key: its hash, then the URL's own file name.
     */
    public String makePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = (name != null) ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        return getDirectory() + "/" + Integer.toHexString(key.hashCode()) + "_" + name;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getItemState(String key) {
        return getItem(key).state;
    }

    /**
     * Whether a downloaded file's path is recorded for the key.
     */
    public synchronized boolean isCached(String key) {
        return getItem(key).path.length() > 0;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized String getName(String key) {
        String path = getPath(key);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = (path != null) ? path : "";
    }

    public synchronized void setLocked(String key, boolean locked) {
        obtain(key).locked = locked;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setState(String key, CacheItem.CacheState state) {
        CacheItem item;
        boolean changed;
        synchronized (this) {
            item = obtain(key);
            changed = item.state != state;
            item.state = state;
        }
        StatusListener listener = statusListener;
        if (changed && (listener != null)) {
            listener.onStatusChanged(key, state);
        }
    }

    public void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setState(key, state);
    }

    /**
     * Adds the other map's items; for a key both hold, the other map's item stays.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            synchronized (this) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item) {
        items.put(key, item);
        if (items.size() > capacity) {
            Iterator<CacheItem> iterator = items.values().iterator();
            while (iterator.hasNext()) {
                CacheItem eldest = iterator.next();
                if (!eldest.locked && (eldest != item)) {
                    iterator.remove();
                    dropFile(eldest);
                    return;
                }
            }
        }
    }

    private void dropFile(CacheItem item) {
        File file = new File(item.path);
        if ((item.path.length() > 0) && file.exists()) {
            boolean deleted = file.delete();
            DeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onDeleted(item.itemName, item.path, deleted);
            }
        }
    }

    /**
     * Writes the map to a file as JSON, through a temporary file so a reader never sees half.
     */
    public synchronized void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                array.put(new JSONObject().put("key", item.itemName).put("state", item.state.name())
                        .put("locked", item.locked).put("path", item.path).put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        TextFiles.write(file, array.toString());
    }

    /**
     * Reads a map that writeTo wrote.
     *
     * @throws IOException if the file can't be read or holds no cache.
     */
    public static AudioCacheMap readFrom(File file, int capacity) throws IOException {
        String text = TextFiles.read(new FileInputStream(file));
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = map.obtain(json.getString("key"));
                item.state = CacheItem.CacheState.valueOf(json.getString("state"));
                item.locked = json.getBoolean("locked");
                item.path = json.getString("path");
                item.progress = json.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
