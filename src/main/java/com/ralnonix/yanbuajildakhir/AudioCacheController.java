/*
 * Contract between AudioCacheService and its bound clients. The per-URI setters and lookups mirror
 * AudioCacheMap's methods of the same names without "Item", downloads are asked for through
 * download or requestDownload, and a StatusListener hears each state change.
 */
package com.ralnonix.yanbuajildakhir;

import android.app.PendingIntent;

/**
 * What bound clients of AudioCacheService call; the keys are the remote URIs.
 */
public interface AudioCacheController {

    interface StatusListener {
        /**
         * file is the remote URI whose state changed, as AudioCacheMap.setState passes it.
         */
        void onStatusChanged(String file, CacheItem.ItemState state);
    }

    String getCacheDirectory();

    void setItemFlag(String uri, boolean b);

    void setItemProgress(String uri, int progress);

    void setItemProgressState(String uri, int progress, CacheItem.ItemState state);

    void setItemState(String uri, CacheItem.ItemState state);

    CacheItem getItem(String uri);

    boolean isItemReady(String uri);

    boolean isItemCached(String uri);

    String getItemPath(String uri);

    String getItemFolder(String uri);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean requestDownload(String uri);

    boolean deleteCachedFile(String uri);
}
