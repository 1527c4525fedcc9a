/*
 * A plain record of one cached URI, whose fields AudioCacheMap reads and writes directly.
 */
package com.ralnonix.yanbuajildakhir;

/**
 * One entry of an AudioCacheMap: where the file of a remote URI lives and how far it got.
 */
public class CacheItem {
    /**
     * The names are stored in the cache file, so renaming one stops older files from being read.
     */
    public enum ItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    boolean cached;
    int progress;
    ItemState state = ItemState.READY;

    static CacheItem empty() {
        return new CacheItem();
    }
}
