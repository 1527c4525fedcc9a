/*
 * Holds the per-URI records of one cache and moves them to and from a JSON file. Its two lookups
 * differ: item() creates and stores a default record on first use, so every setter has one to
 * change, while getItem() hands back a fresh unstored record for an unknown URI, so reads never
 * grow the map. setState also tells statusListener, which is set directly on the field. write and
 * read are the two halves of the file format, and merge folds one map into another.
 */
package com.ralnonix.yanbuajildakhir;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache map of one cache file: a CacheItem per remote URI. The saver, loader and updater
 * services read and write it on their worker threads, hence the concurrent map.
 */
public class AudioCacheMap {
    /**
     * A shared map with capacity 0 and no delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheController.StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public interface DeleteListener {
        void onDeleteResult(String uri, String path, boolean success);
    }

    /**
     * @param size initial capacity of the map
     */
    AudioCacheMap(int size, DeleteListener deleteListener) {
        // ConcurrentHashMap rejects null keys, so a null URI throws NullPointerException in every
        // lookup.
        items = new ConcurrentHashMap<>(size);
        this.deleteListener = deleteListener;
    }

    /**
     * Answers the stored record for the URI, first storing a default one (empty path, not cached,
     * progress 0, READY) when there is none.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    String getDirectory() {
        // A fixed folder under the app's private files directory; this needs
        // AndromoApplication.onCreate to have run.
        return new File(AndromoApplication.getInstance().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * A file name of the URI's hash and its last segment, so two URIs ending in the same name get
     * different files, and no URI leads outside the directory.
     */
    String buildPath(String uri) {
        // For example, a URI ending in "/talk.mp3" whose hashCode is 255 gives "ff-talk.mp3"; a
        // negative hash gives eight hex digits, since toHexString reads the int as unsigned.
        String name = Integer.toHexString(uri.hashCode()) + "-" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    void setPath(String uri, String path) {
        item(uri).path = path;
    }

    String getPath(String uri) {
        return getItem(uri).path;
    }

    String getFolder(String uri) {
        // An unknown URI has the default empty path, which has no parent, so the answer is then
        // null.
        return new File(getPath(uri)).getParent();
    }

    void setFlag(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    void setProgressState(String uri, int progress, CacheItem.ItemState state) {
        // Progress is stored before setState runs, so a status listener that reads the item
        // already sees the new progress.
        setProgress(uri, progress);
        setState(uri, state);
    }

    void setState(String uri, CacheItem.ItemState state) {
        item(uri).state = state;
        // The listener runs on the caller's thread, which may be a service's worker thread.
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, state);
        }
    }

    CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A new record on every call and never stored, so changes to it are lost.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Whether this map holds an item for the URI.
     */
    boolean isReady(String uri) {
        // True once any setter has run for the URI, even if the file is not cached; getItem alone
        // never makes it true.
        return items.containsKey(uri);
    }

    /**
     * Adds the other map's items; where both hold a URI, the other map's item is kept.
     */
    void merge(AudioCacheMap other) {
        // putAll stores the other map's record objects themselves, so afterwards both maps share
        // them.
        items.putAll(other.items);
    }

    /**
     * Writes the map to the app's files directory as one JSON object:
     * {"uri": {"path": "...", "cached": true, "progress": 0, "state": "READY"}, ...}.
     */
    void write(Context context, String filename) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // Iterating a concurrent map is weakly consistent: entries changed during the write may or
        // may not be included.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // state.name() is the text that read turns back into the enum with valueOf.
            json.put(entry.getKey(), new JSONObject().put("path", item.path).put("cached", item.cached)
                    .put("progress", item.progress).put("state", item.state.name()));
        }
        // MODE_PRIVATE replaces any earlier file, and try-with-resources closes it even when the
        // write throws.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Reads a map that write wrote.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        JSONObject json;
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
            // write puts the whole object on one line, so a single readLine gets all of it.
            json = new JSONObject(in.readLine());
        }
        // Sized with AudioCacheService's default, and the map that is read has no delete listener.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            JSONObject value = json.getJSONObject(uri);
            // item() both creates and stores each record; a missing or mistyped field throws
            // JSONException, and an unknown state name throws IllegalArgumentException, so one bad
            // entry fails the whole read.
            CacheItem item = map.item(uri);
            item.path = value.getString("path");
            item.cached = value.getBoolean("cached");
            item.progress = value.getInt("progress");
            item.state = CacheItem.ItemState.valueOf(value.getString("state"));
        }
        return map;
    }
}
