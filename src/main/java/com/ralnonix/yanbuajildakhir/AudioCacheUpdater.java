/*
 * Worker service, run in the foreground, that marks one URI as cached in a named cache file. It
 * uses the map AudioCacheService still holds when there is one, so anyone reading that map sees
 * the change at once, and reads the file otherwise; either way it writes the whole file back.
 */
package com.ralnonix.yanbuajildakhir;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the current one, saves that file, and answers with AudioCacheUpdater SAVED or ERROR
 * (with every extra of the request, so KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT come back).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Id 2 keeps this notice apart from the saver's id 1.
        AudioCacheSaver.startForeground(this, 2);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.KEY");
        String result = "SAVED";
        try {
            // The map stays registered while the process lives; otherwise it is read from its file.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // A missing file throws FileNotFoundException, an IOException, so the result is
                // ERROR and nothing is written.
                map = AudioCacheMap.read(this, filename);
            }
            map.setPath(key, intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.PATH"));
            // Only the path and the cached flag change; progress and state stay as they were.
            map.setFlag(key, true);
            // The whole map is written again, not just this entry.
            map.write(this, filename);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The extras of the request come back as they were sent.
        AudioCacheSaver.reply(this, "com.ralnonix.yanbuajildakhir.AudioCacheUpdater.broadcast." + result, intent);
    }
}
