/*
 * Worker service that loads one cache file off the main thread: it parses the JSON that
 * AudioCacheMap.write produced, hands the map to AudioCacheService under the file's name, and
 * broadcasts the outcome within the app together with every extra of the request.
 */
package com.ralnonix.yanbuajildakhir;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a map registered under that name with AudioCacheService, and
 * answers with AudioCacheLoader LOADED, FILE_NOT_FOUND or ERROR (echoing MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action ends in the result word, as in
        // "com.ralnonix.yanbuajildakhir.AudioCacheLoader.broadcast.LOADED", and extras such as
        // MERGE_AND_DELETE come back unchanged.
        AudioCacheSaver.reply(this, "com.ralnonix.yanbuajildakhir.AudioCacheLoader.broadcast." + result, intent);
    }
}
