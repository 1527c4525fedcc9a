/*
 * Worker service that writes one registered cache map to its file while running in the foreground.
 * It also holds the two helpers the other cache services share: startForeground posts the notice a
 * foreground service needs, and reply broadcasts a result within the app, carrying the request's
 * extras.
 */
package com.ralnonix.yanbuajildakhir;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Saves the map that AudioCacheService registered under FILENAME to that file in the app's files
 * directory, and answers with AudioCacheSaver SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the intent is handed to IntentService, which then calls onHandleIntent on
        // its worker thread; 1 is this service's own notice id.
        startForeground(this, 1);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.FILENAME");
        String result = "SAVED";
        try {
            // When no map is registered under the name, getCache's null makes this throw
            // NullPointerException, which the catch does not cover.
            AudioCacheService.getCache(filename).write(this, filename);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        reply(this, "com.ralnonix.yanbuajildakhir.AudioCacheSaver.broadcast." + result, intent);
    }

    /**
     * Services started with startForegroundService must call startForeground. The "audio_cache"
     * channel is the one AudioCacheService creates before it starts them. Each service takes its
     * own id, apart from R.id.audio_download_notification, so none removes another's notice.
     */
    static void startForeground(Service service, int id) {
        // A new notice on each call, titled with the app name and showing a stock system icon.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    /**
     * Broadcasts the action with every extra of the request.
     */
    static void reply(Service service, String action, Intent request) {
        Intent broadcastIntent = new Intent(action);
        // A broadcast matches only filters that list all of its categories, so receivers must list
        // CATEGORY_DEFAULT too.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra, so FILENAME and the rest reach the receiver unchanged.
        broadcastIntent.putExtras(request);
        // The local broadcast stays within this process.
        LocalBroadcastManager.getInstance(service).sendBroadcast(broadcastIntent);
    }
}
