/*
 * Runs an Android service that keeps a map of audio URIs to cached files, starts downloads into
 * that cache, and saves and loads the map through helper services. Commands arrive as intents in
 * onStartCommand or as direct calls to the public methods. The helper services report back through
 * local broadcasts, which four inner receivers turn into map state changes and outgoing AudioCache
 * broadcasts. The current map lives in cacheMap under currentFileName, and a static registry keyed
 * by file name holds maps between switches and saves. A foreground notification stays up while
 * activeDownloads is above zero; when the count drops to zero, the map is saved if a status change
 * came after the last confirmed save.
 */
package com.ralnonix.yanbuajildakhir;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheController is implemented by the public accessor and download methods below, which can
 * be called directly as well as reached through the intent actions in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Set in onCreate and used both to register the receivers and for every outgoing AudioCache
     * broadcast, so these messages stay inside the app's process.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Name of the file the current map belongs to. switchCache sets it, download tags each request
     * with it, and FileDownloaderReceiver compares that tag with it to tell this map's downloads
     * from those of another file.
     */
    String currentFileName = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the file whose save is in flight, or empty. startSaver sets it, and the saver
     * receiver acts only on results for this name and then clears it.
     */
    private String savingFileName;
    /**
     * Name of the file whose load is in flight, or empty. loadFile skips a name equal to it, so a
     * second request for the same file while it loads starts nothing.
     */
    private String loadingFileName;
    /**
     * A file name to load once the running save ends. Each saver result for the save in flight
     * loads it and clears it, and loadFile or a matching LOADED also clears it.
     */
    private String queuedFileName = "";
    /**
     * Count of open download requests behind the foreground notification, raised by
     * startForegroundNotification and lowered by stopForegroundNotification.
     */
    private int activeDownloads;
    /**
     * Takes the value of saveStartTime when a save is confirmed, and is compared with
     * lastChangeTime by hasChangedSinceSave.
     */
    private long lastSaveTime;
    /**
     * When the save in flight was started. A confirmed save counts from then, so a change made
     * while it ran stays unsaved.
     */
    private long saveStartTime;
    /**
     * Time of the last map change, set by cacheStatusListener on each status change and by the
     * loader receiver after a load or merge.
     */
    private long lastChangeTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs handed to the downloader and not yet finished, or null when there are none. A URI in
     * here makes download return at once, and downloader or updater results lower activeDownloads
     * only for URIs in it or tagged with the current file.
     */
    private Set<String> pendingDownloads;
    /**
     * Maps by file name, static so the registry outlives any one service instance. It is created
     * on first register, and as a ConcurrentHashMap it can be read and written from other threads
     * without locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Optional extra listener, told of each status change after the STATUS_CHANGE broadcast has
     * gone out.
     */
    private AudioCacheController.StatusListener listener;
    /**
     * Turns the map's delete results into DELETED or ERROR broadcasts. It is declared before
     * cacheMap because Java runs field initializers in textual order, so it is already set when
     * the map below is built.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built at construction with the delete listener but no status listener: cacheStatusListener
     * is declared further down and is still null at this point, so onCreate attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. This channel is low importance and hidden
        // on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing or EMPTY map, then attaches cacheStatusListener. Without that
        // listener, status changes would neither update lastChangeTime nor be broadcast.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = cacheStatusListener;

        // Each receiver listens to the local broadcasts of one helper service. The null checks
        // skip registration for a receiver that is already set.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralnonix.yanbuajildakhir.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ralnonix.yanbuajildakhir.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ralnonix.yanbuajildakhir.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ralnonix.yanbuajildakhir.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ralnonix.yanbuajildakhir.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralnonix.yanbuajildakhir.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ralnonix.yanbuajildakhir.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ralnonix.yanbuajildakhir.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralnonix.yanbuajildakhir.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ralnonix.yanbuajildakhir.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ralnonix.yanbuajildakhir.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ralnonix.yanbuajildakhir.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        // The updater reports on downloads that were recorded into another cache file;
        // FileDownloaderReceiver starts it.
        if (updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.ralnonix.yanbuajildakhir.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ralnonix.yanbuajildakhir.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ralnonix.yanbuajildakhir.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper result changes state while the service
        // shuts down.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a save if a change is unsaved. startSaver registers cacheMap in the static
        // registry, which still holds the map after the field is cleared below.
        saveIfChanged();

        // The listeners are detached because the map may stay in the registry, and its callbacks
        // would otherwise reach this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An action not matched below falls through, and only START_NOT_STICKY is returned.
        String action = intent.getAction();
        if (action.equals("com.ralnonix.yanbuajildakhir.AudioCache.action.START")) {
            // Starting the service is all that is needed.
        } else if (action.equals("com.ralnonix.yanbuajildakhir.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty file name falls back to currentFileName; if both are empty,
            // startSaver does nothing.
            String filename = intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null
                && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            // With ONLY_IF_CHANGED set, the save runs only when a status change is newer than the
            // last confirmed save.
            boolean changedOnly = intent.getBooleanExtra("com.ralnonix.yanbuajildakhir.extra.ONLY_IF_CHANGED", false);
            if (!changedOnly || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.ralnonix.yanbuajildakhir.AudioCache.action.LOAD_CACHE")) {
            // Uses the same fallback to currentFileName as SAVE_CACHE; with neither set, nothing
            // is loaded.
            String filename = intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null
                && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // A named file's map becomes current at once; on LOADED, switchCache merges it into
            // the loaded map.
            if (filename != null && filename.length() > 0) {
                // For a name not yet registered, switchCache creates and registers an empty map
                // and calls loadFile, which sets loadingFileName, so the loadFile call below
                // returns without starting a second load. For a registered name, the map is
                // swapped in and the call below starts the load. useCurrentAsSeed is false, so the
                // previous map is not merged at this step.
                switchCache(filename, false);
            }
            loadFile(filename);
        } else if (action.equals("com.ralnonix.yanbuajildakhir.AudioCache.action.SET_ITEM")) {
            // Not handled here.
        } else if (action.equals("com.ralnonix.yanbuajildakhir.AudioCache.action.DOWNLOAD")) {
            // The extras map directly onto download; overwrite and autoplay default to false when
            // absent.
            String fromUri = intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.FROM_URI");
            boolean overwrite =
                intent.getBooleanExtra("com.ralnonix.yanbuajildakhir.extra.OVERWRITE", false);
            boolean autoplay =
                intent.getBooleanExtra("com.ralnonix.yanbuajildakhir.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                intent.getParcelableExtra("com.ralnonix.yanbuajildakhir.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.ralnonix.yanbuajildakhir.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.FROM_URI");
            // The outcome is not returned here; it arrives later as a DELETED or ERROR broadcast,
            // or not at all when the file is already gone.
            deleteCachedFile(fromUri);
        }
        // With START_NOT_STICKY, a service killed by the system is not recreated until a new start
        // intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder built around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    /**
     * Size given to every AudioCacheMap this class creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Records that a cache file no longer exists, as notfound_ plus the name in the private
     * AudioCacheService preferences. apply writes the change asynchronously, and a null or empty
     * name is ignored.
     */
    private static void markFileNotFound(Context context, String path) {
        if (path != null && path.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + path, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each call raises activeDownloads and reposts the same notification id, so several downloads
     * share one foreground notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Lowers activeDownloads for a request or download that has ended. When none is left, the
     * map is saved and the notification removed.
     */
    private void stopForegroundNotification() {
        activeDownloads--;
        // The count is clamped at zero so an extra lowering cannot leave it negative. With a count
        // of 1, one call goes to 0, saves if changed and removes the notification; a second call
        // lands on -1 and is reset to 0.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Puts a map under a file name, or removes the entry when map is null; a null or empty name is
     * ignored. The registry is created lazily on first use.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for an unknown name, or when nothing has been registered
     * yet.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(filename);
        }
        return map;
    }

    /**
     * Skips a null map, an empty name, or a name whose save is already in flight. The map is
     * registered under the name before the saver starts, and saveStartTime is stamped so that a
     * confirmed save covers only changes made before this moment. Starting a save for another name
     * replaces savingFileName, so only the newest name's result is acted on.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null
            && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, map);
            intent.putExtra("com.ralnonix.yanbuajildakhir.extra.FILENAME", filename);
            savingFileName = filename;
            saveStartTime = System.currentTimeMillis();
            // On API 26 and later, startForegroundService requires the started service to call
            // startForeground shortly after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Saves the current map under currentFileName only when a change is newer than the last
     * confirmed save.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Announces a finished download; FROM_URI and TO_PATH carry the source and the local file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralnonix.yanbuajildakhir.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralnonix.yanbuajildakhir.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.ralnonix.yanbuajildakhir.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent instead of DOWNLOADED when download finds the URI already cached and its file present
     * on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralnonix.yanbuajildakhir.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralnonix.yanbuajildakhir.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.ralnonix.yanbuajildakhir.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Reports a cancelled load or save of the named cache file.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralnonix.yanbuajildakhir.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralnonix.yanbuajildakhir.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends an error with no message; FILE is set to an empty string so that receivers reading
     * FILE get a non-null value.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralnonix.yanbuajildakhir.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralnonix.yanbuajildakhir.extra.FILE", "");
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends an error tied to a URI, with a readable message in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String uri, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralnonix.yanbuajildakhir.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralnonix.yanbuajildakhir.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.ralnonix.yanbuajildakhir.extra.FILE", uri);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralnonix.yanbuajildakhir.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralnonix.yanbuajildakhir.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.ralnonix.yanbuajildakhir.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Reports that the named cache file was loaded, or merged into the current map.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralnonix.yanbuajildakhir.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralnonix.yanbuajildakhir.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * True when the last status change came after the start of the last confirmed save. Both times
     * start at zero, so a fresh service reports no change. For example, a change at 1500 after a
     * save started at 1000 gives true until a later save confirms.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Builds one notification builder lazily and reuses it. Callers set the content text and
     * progress on this shared builder before each build, so those values carry over from one
     * notification to the next.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use; adding a URI already present leaves the set unchanged.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Saves the current map under the given name, which need not be currentFileName.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * This and the accessors below return empty or false defaults when cacheMap is null, as it is
     * after onDestroy.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Forwards to the current map and does nothing when there is none, as do the other item
     * setters below.
     */
    public final void setItemFlag(String uri, boolean b) {
        if (cacheMap != null) {
            cacheMap.setFlag(uri, b);
        }
    }

    public final void setItemProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setItemProgressState(String uri, int progress, CacheItem.ItemState state) {
        if (cacheMap != null) {
            cacheMap.setProgressState(uri, progress, state);
        }
    }

    public final void setItemState(String uri, CacheItem.ItemState state) {
        if (cacheMap != null) {
            cacheMap.setState(uri, state);
        }
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * The map decides readiness here and caching in isItemCached; both are false when there is no
     * map.
     */
    public final boolean isItemReady(String uri) {
        boolean v = false;
        if (cacheMap != null) {
            v = cacheMap.isReady(uri);
        }
        return v;
    }

    public final boolean isItemCached(String uri) {
        boolean v = false;
        if (cacheMap != null) {
            v = cacheMap.isCached(uri);
        }
        return v;
    }

    /**
     * Returns an empty string rather than null when there is no map; getItemFolder does the same.
     */
    public final String getItemPath(String uri) {
        String s = "";
        if (cacheMap != null) {
            s = cacheMap.getPath(uri);
        }
        return s;
    }

    public final String getItemFolder(String uri) {
        String s = "";
        if (cacheMap != null) {
            s = cacheMap.getFolder(uri);
        }
        return s;
    }

    /**
     * A null set or a null URI gives false.
     */
    final boolean isPendingDownload(String uri) {
        return (pendingDownloads != null) && (uri != null) && pendingDownloads.contains(uri);
    }

    public final boolean download(String uri,
                                  boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already handed to the downloader is not queued again, and activeDownloads is not
        // raised for it, so the count stays at one per download.
        if (isPendingDownload(uri)) {
            return true;
        }

        // The foreground notification starts and activeDownloads goes up before any check below.
        // Each download that finishes, is cancelled or fails lowers the count, and so does a
        // request answered from the cache or not queued. The notification is removed when the
        // count reaches zero.
        Notification notification = getNotificationBuilder().setContentText("").build();
        startForegroundNotification(notification);

        if (cacheMap != null && uri != null && uri.length() > 0) {
            // Without overwrite, a cached URI whose file still exists is answered from the cache:
            // its state becomes READY, ALREADY_IN_CACHE is broadcast, and the count raised above
            // is lowered again. A cached entry whose file is gone falls through to a new download.
            if (!overwrite && cacheMap.isCached(uri)) {
                String toPath = cacheMap.getPath(uri);
                File file = new File(toPath);
                if (file.exists()) {
                    cacheMap.setState(uri, CacheItem.ItemState.READY);
                    broadcastAlreadyInCache(uri, toPath);
                    stopForegroundNotification();
                    return true;
                }
            }

            // With no connection nothing is queued, and control reaches the lowering at the end,
            // which returns false.
            if (ConnectivityChecker.isConnected()) {
                cacheMap.setState(uri, CacheItem.ItemState.QUEUED);

                // Creates the cache directory if it is missing; the result of mkdirs is not
                // checked, so a directory that already exists causes no difference.
                File directory = new File(cacheMap.getDirectory());
                directory.mkdirs();

                // The path is built and stored in the map before the intent is filled, so TO_PATH
                // reads the stored path back.
                String path = cacheMap.buildPath(uri);
                cacheMap.setPath(uri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ralnonix.yanbuajildakhir.extra.FROM_URI", uri);
                intent.putExtra("com.ralnonix.yanbuajildakhir.extra.TO_PATH", cacheMap.getPath(uri));
                intent.putExtra("com.ralnonix.yanbuajildakhir.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ralnonix.yanbuajildakhir.extra.AUTOPLAY", autoplay);
                // The current cache file name travels with the download and comes back in each
                // downloader broadcast, which is how FileDownloaderReceiver tells this map's
                // downloads from another file's.
                intent.putExtra("com.ralnonix.yanbuajildakhir.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.ralnonix.yanbuajildakhir.extra.TIMESTAMP",
                    System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.ralnonix.yanbuajildakhir.extra.AUTOPLAY_INTENT",
                        autoplayIntent);
                }
                // The downloader is always told not to overwrite; the overwrite argument only
                // decides whether the cache check above is skipped.
                intent.putExtra("com.ralnonix.yanbuajildakhir.extra.OVERWRITE", false);

                ArrayList<String> invalidMimeTypes = new ArrayList<>();
                invalidMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.ralnonix.yanbuajildakhir.extra.UNACCEPTABLE_MIME_TYPES",
                    invalidMimeTypes);

                // The URI is marked pending only after the downloader has been started, and
                // activeDownloads stays raised until a result for the URI arrives.
                startService(intent);
                addPendingDownload(uri);
                return true;
            }
        }
        // Reached for a null map, an empty URI, or no connection; the count raised above is
        // lowered again.
        stopForegroundNotification();
        return false;
    }

    public final boolean requestDownload(String uri) {
        // Requests a download without overwrite, autoplay or an autoplay intent.
        return download(uri, false, false, null);
    }

    /**
     * Starts the loader unless the name is empty or already loading. The name is stored first so a
     * repeated call is skipped, and a queued entry for the same name is cleared because this load
     * covers it.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ralnonix.yanbuajildakhir.extra.FILENAME", filename);

            loadingFileName = filename;
            startService(intent);

            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Makes the map for filename current. If none is registered, a new empty map is created,
     * registered and loaded. Otherwise the registered map gets this service's listeners and, when
     * useCurrentAsSeed is set and it is not already the current map, the current map is merged
     * into it before the swap. currentFileName is updated in both cases.
     */
    final void switchCache(String filename, boolean useCurrentAsSeed) {
        AudioCacheMap otherMap = getCache(filename);
        if (otherMap == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            registerCache(filename, cacheMap);
            loadFile(filename);
        } else {
            otherMap.deleteListener = deleteListener;
            otherMap.statusListener = cacheStatusListener;
            if (useCurrentAsSeed && (cacheMap != null) && otherMap != cacheMap) {
                otherMap.merge(cacheMap);
            }
            cacheMap = otherMap;
        }
        currentFileName = filename;
    }

    /**
     * Returns true as soon as the map, a non-empty URI, a connection and a cached entry are all
     * present, before any file is removed; otherwise it returns false.
     */
    public final boolean deleteCachedFile(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0 && ConnectivityChecker.isConnected()
                && cacheMap.isCached(uri)) {
            String path = cacheMap.getPath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // An existing file is removed on a FileDeleteTask, and the map is changed only in
                // its callback. A file that is already gone just has its flag cleared and its
                // state set to READY, with no DELETED broadcast.
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                cacheMap.setFlag(uri, false);
                                cacheMap.setState(uri, CacheItem.ItemState.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri,
                                    getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    cacheMap.setFlag(uri, false);
                    cacheMap.setState(uri, CacheItem.ItemState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Declared after cacheMap, so onCreate and switchCache attach it to each map. Each status
     * change stamps lastChangeTime, which is what marks the map unsaved for hasChangedSinceSave.
     */
    private AudioCacheController.StatusListener cacheStatusListener =
        new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String file, CacheItem.ItemState state) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.ralnonix.yanbuajildakhir.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent by its enum name, so receivers compare strings.
            intent.putExtra("com.ralnonix.yanbuajildakhir.extra.STATUS", state.name());
            intent.putExtra("com.ralnonix.yanbuajildakhir.extra.FILE", file);
            broadcaster.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(file, state);
            }
        }
    };



    /**
     * Handles loader results. A plain load counts only when it is for currentFileName and is
     * applied with switchCache; a MERGE_AND_DELETE load for another name is folded into the
     * current map, and that file is then deleted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action =  intent.getAction();
            if ("com.ralnonix.yanbuajildakhir.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // On the merge path, the map registered under filename takes the current map's
                    // entries, becomes current, and is registered under currentFileName, so the
                    // current name now points at the merged data. The source file is then deleted,
                    // marked not found and dropped from the registry. Nothing happens when
                    // filename is the current name or no map is registered for it.
                    if (intent.getBooleanExtra("com.ralnonix.yanbuajildakhir.extra.MERGE_AND_DELETE",
                        false)) {
                        boolean success = false;
                        if (filename != null && filename.length() > 0 &&
                            !filename.equals(currentFileName)) {
                            AudioCacheMap newMap = getCache(filename);
                            if (newMap != null) {
                                newMap.deleteListener = deleteListener;
                                newMap.statusListener = cacheStatusListener;
                                if (newMap != cacheMap && cacheMap != null) {
                                    newMap.merge(cacheMap);
                                }
                                cacheMap = newMap;
                                // currentFileName is not changed, so the next save writes the
                                // merged map to the current file.
                                registerCache(currentFileName, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // The merged file is removed without reporting the result.
                                        }
                                    }).execute(path);
                                }
                                // The file is marked not found right away, without waiting for the
                                // deletion task to finish or checking its result.
                                markFileNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 &&
                                    cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Stamping the change makes hasChangedSinceSave true, so the merged
                            // map is saved when the count next falls to zero or when the service
                            // is destroyed.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // switchCache runs while loadingFileName still equals filename, so if no
                        // map is registered, its own loadFile call is skipped; loadingFileName is
                        // cleared only afterwards. With useCurrentAsSeed set, the current map is
                        // merged into the registered one.
                        switchCache(filename, true);
                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // Marked as changed so that the map now in use is saved at the next
                        // saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.ralnonix.yanbuajildakhir.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.FILENAME");
                // Results for a name other than the one loading are ignored.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.ralnonix.yanbuajildakhir.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.FILENAME");
                // A missing merge source is only recorded in the preferences, and no error is
                // broadcast.
                if (intent.getBooleanExtra("com.ralnonix.yanbuajildakhir.extra.MERGE_AND_DELETE", false)) {
                    markFileNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.ralnonix.yanbuajildakhir.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.FILENAME");
                // Errors on a merge-and-delete load are dropped; only the load in flight is
                // reported.
                if (!intent.getBooleanExtra("com.ralnonix.yanbuajildakhir.extra.MERGE_AND_DELETE",
                    false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver results for the save in flight and ignores results for any other name. Each
     * outcome clears savingFileName and then starts any queued load, so a queued load begins only
     * after the save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action =  intent.getAction();
            if ("com.ralnonix.yanbuajildakhir.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // lastSaveTime only moves on a confirmed save, so a cancelled or failed save
                    // leaves the map counted as changed. It takes the time the save started, since
                    // a change made after that may not be in the file.
                    lastSaveTime = saveStartTime;

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ralnonix.yanbuajildakhir.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.ralnonix.yanbuajildakhir.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastIntent);

                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.ralnonix.yanbuajildakhir.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.ralnonix.yanbuajildakhir.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. isOurs is true when the download was tagged with
     * currentFileName; otherwise a broadcast is still applied to the current map if the map
     * reports the URI ready.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isOurs = false;
            String fileName = intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.AUDIO_CACHE_FILENAME");
            if (fileName != null && fileName.equals(currentFileName)) {
                isOurs = true;
            }

            if ("com.ralnonix.yanbuajildakhir.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // DOWNLOADING also marks the URI pending, so download() will not queue it
                    // again while the transfer runs.
                    if (isOurs || cacheMap.isReady(fromUri)) {
                        String toPath = intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.TO_PATH");
                        cacheMap.setState(fromUri, CacheItem.ItemState.DOWNLOADING);
                        addPendingDownload(fromUri);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ralnonix.yanbuajildakhir.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.ralnonix.yanbuajildakhir.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.ralnonix.yanbuajildakhir.extra.TO_PATH", toPath);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }

            if ("com.ralnonix.yanbuajildakhir.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isOurs || cacheMap.isReady(fromUri)) {
                        String toPath = intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.TO_PATH");
                        // The flag and the DOWNLOADED state are recorded before any autoplay
                        // starts.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.ItemState.DOWNLOADED);

                        // Autoplay sends the PendingIntent that the original request passed
                        // through the downloader.
                        if (intent.getBooleanExtra("com.ralnonix.yanbuajildakhir.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.ralnonix.yanbuajildakhir.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The autoplay target is gone; nothing to start.
                                }
                            }
                        }

                        // updateCount is decided before the URI is removed from pendingDownloads;
                        // after removal isPendingDownload would return false and the count would
                        // not be lowered.
                        boolean updateCount = isOurs;
                        if (!isOurs) {
                            updateCount = isPendingDownload(fromUri);
                        }
                        // The set is dropped when it empties, so isPendingDownload sees null.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (updateCount) {
                            stopForegroundNotification();
                        }
                    }

                    // Downloads for another cache file are recorded in that file.
                    if (!isOurs && fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty()) {
                        // The updater gets all of the downloader's extras, including AUTOPLAY and
                        // AUTOPLAY_INTENT, plus the cache file name, key and path. Its SAVED
                        // result lowers the count only if the URI is still pending: when the block
                        // above already ran and removed the URI, the count was lowered once there;
                        // otherwise it is lowered once in the updater receiver.
                        String toPath = intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.TO_PATH");
                        if (toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.ralnonix.yanbuajildakhir.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.ralnonix.yanbuajildakhir.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.ralnonix.yanbuajildakhir.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.ralnonix.yanbuajildakhir.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.ralnonix.yanbuajildakhir.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isOurs || cacheMap.isReady(fromUri)) {
                        long downloadedBytes =
                            intent.getLongExtra("com.ralnonix.yanbuajildakhir.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ralnonix.yanbuajildakhir.extra.TOTAL_BYTES", 0);

                        String toPath = "";
                        String extraToPath = intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.TO_PATH");
                        if (extraToPath != null) {
                            toPath = extraToPath;
                            // Only the file name is shown, taken after the last '/' or, if there
                            // is none, the last '\\'. For example, /data/cache/a.mp3 gives a.mp3,
                            // and a path with neither is shown whole.
                            int lastPathDivider = toPath.lastIndexOf('/');
                            if (lastPathDivider < 0) {
                                lastPathDivider = toPath.lastIndexOf('\\');
                            }
                            if (lastPathDivider >= 0) {
                                toPath = toPath.substring(lastPathDivider + 1);
                            }
                        }

                        // Posting under the foreground id replaces the foreground notification
                        // with a progress bar, which is determinate because the last argument is
                        // false.
                        Notification notification =
                            getNotificationBuilder().setContentText(toPath)
                                .setProgress((int) totalBytes, (int) downloadedBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.ralnonix.yanbuajildakhir.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancelled download lowers the count only when it is ours or pending, even
                    // when the cache has been switched since and the current map does not hold it.
                    if (isOurs || cacheMap.isReady(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.ItemState.CANCELLED);
                    }

                    if (isOurs || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        stopForegroundNotification();
                    }
                }
            } else if ("com.ralnonix.yanbuajildakhir.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isOurs || cacheMap.isReady(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.ItemState.ERROR);
                        boolean broadcastError = true;

                        // A non-empty downloader message is sent in the FILE extra of the ERROR
                        // broadcast; otherwise broadcastError sends FILE as an empty string.
                        String errorMessage = intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ralnonix.yanbuajildakhir.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.ralnonix.yanbuajildakhir.extra.FILE", errorMessage);
                            broadcaster.sendBroadcast(broadcastIntent);
                            broadcastError = false;
                        }

                        if (broadcastError) {
                            broadcastError();
                        }
                    }

                    // As for CANCELLED, a failed download of ours or pending lowers the count.
                    if (isOurs || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        stopForegroundNotification();
                    }
                }
            }
        }
    }

    /**
     * Handles results of the updater that records downloads into another cache file. A result
     * changes the count only for a URI that is still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralnonix.yanbuajildakhir.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.PATH");

                    // Autoplay runs here for downloads that were recorded into another file.
                    if (intent.getBooleanExtra("com.ralnonix.yanbuajildakhir.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent =
                            intent.getParcelableExtra("com.ralnonix.yanbuajildakhir.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay target is gone; nothing to start.
                            }
                        }
                    }

                    // Both branches broadcast DOWNLOADED, but only a pending URI is removed and
                    // lowers the count. When FileDownloaderReceiver has already handled the URI,
                    // this is a second DOWNLOADED broadcast for it.
                    boolean updateCount = isPendingDownload(fromUri);
                    if (updateCount) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);

                        stopForegroundNotification();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.ralnonix.yanbuajildakhir.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancelled update, like a failed one below, still ends the download's share
                    // of the count if the URI was pending.
                    if (isPendingDownload(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        stopForegroundNotification();
                    }
                }
            } else if ("com.ralnonix.yanbuajildakhir.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        stopForegroundNotification();
                    }
                }
            }
        }
    }
}
