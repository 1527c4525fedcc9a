/*
 * Loads, expands and saves a playlist on an IntentService worker thread, choosing the job by the
 * intent action in onHandleIntent and reporting each outcome as a local broadcast. Every status
 * change goes both to the volatile status field and to SharedPreferences, so the static helpers
 * such as readStatus and isExpanding can query progress from any component without a reference to
 * the service. The static currentPlaylist carries the playlist from a load to a later expand or
 * save, so those two need a successful load or a setCurrentPlaylist call first. Cancel intents are
 * caught in onStartCommand on the main thread; the worker checks the flags they set after its own
 * work finishes.
 */
package com.ralnonix.yanbuajildakhir;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.ralnonix.yanbuajildakhir.PlaylistStatus.*;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1605234649_37ce667145_PlaylistManager extends IntentService {

    /**
     * Passed to the IntentService constructor, where it names the worker thread.
     */
    private static final String TAG = "Audioplayer_1605234649_37ce667145_PlaylistManager";
    /**
     * Status is persisted in this preferences file so readStatus works from any ContextWrapper,
     * even when no service instance exists.
     */
    private static final String PREFS_NAME = "com.ralnonix.yanbuajildakhir.Audioplayer_1605234649_37ce667145.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Every command and broadcast action below starts with this prefix, which getActionPrefix
     * exposes so receivers can match by it.
     */
    private static final String ACTION_PREFIX = "com.ralnonix.yanbuajildakhir.Audioplayer_1605234649_37ce667145.PlaylistManager.";
    private static final String ACTION_LOAD = "com.ralnonix.yanbuajildakhir.Audioplayer_1605234649_37ce667145.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ralnonix.yanbuajildakhir.Audioplayer_1605234649_37ce667145.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ralnonix.yanbuajildakhir.Audioplayer_1605234649_37ce667145.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ralnonix.yanbuajildakhir.Audioplayer_1605234649_37ce667145.PlaylistManager.action.CANCEL";
    /**
     * All broadcast actions are sent through LocalBroadcastManager, so only receivers in this
     * process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.ralnonix.yanbuajildakhir.Audioplayer_1605234649_37ce667145.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ralnonix.yanbuajildakhir.Audioplayer_1605234649_37ce667145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.ralnonix.yanbuajildakhir.Audioplayer_1605234649_37ce667145.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.ralnonix.yanbuajildakhir.Audioplayer_1605234649_37ce667145.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * ERROR broadcasts carry the current status name under EXTRA_STATUS, plus the filename or
     * playlist id when known.
     */
    private static final String ACTION_ERROR = "com.ralnonix.yanbuajildakhir.Audioplayer_1605234649_37ce667145.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.ralnonix.yanbuajildakhir.PlaylistManager.extra.FILENAME";
    /**
     * When this extra is absent, onHandleIntent uses one day; zero turns the staleness check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ralnonix.yanbuajildakhir.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ralnonix.yanbuajildakhir.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ralnonix.yanbuajildakhir.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ralnonix.yanbuajildakhir.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ralnonix.yanbuajildakhir.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralnonix.yanbuajildakhir.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralnonix.yanbuajildakhir.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralnonix.yanbuajildakhir.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so the playlist survives between intents and service instances, because an
     * IntentService stops itself once its queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by the worker thread and read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The file object currently reading or writing; kept in a field so onStartCommand and
     * onDestroy can mark it INTERRUPTED.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Set by a cancel intent and never reset within an instance, so every later load or expand on
     * the same instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Audioplayer_1605234649_37ce667145_PlaylistManager() {
        super(TAG);
    }

    /**
     * Creates an intent that loads the playlist from the given filename.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audioplayer_1605234649_37ce667145_PlaylistManager.class);
        intent.putExtra(Audioplayer_1605234649_37ce667145_PlaylistManager.EXTRA_FILENAME, filename);
        // Zero fails the maxAgeMillisec > 0 test in loadPlaylist, so a file loaded through this
        // intent is accepted regardless of its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable or not loaded; in the last case no
     * exception is thrown and the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist p = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Time is taken before the read, so the read's own duration does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (loader.isLoaded()) {
                    // Example: with the one-day default of 86,400,000 ms and a file modified two
                    // days ago, age is 172,800,000 and the file is STALE; a negative age, a
                    // modification time in the future, is also STALE.
                    long age = now - loader.lastModified;
                    if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        p = new Playlist(loader, this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists; stale or failed loads
                        // never reach it.
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass; a
                // missing file gets its own status instead of ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Returns UNKNOWN when the key was never stored. Stored values come from storeStatus, which
     * writes status.name(), so valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences p = context.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (p != null) {
            if (p.contains(KEY_STATUS)) s = PlaylistStatus.valueOf(p.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that later expand and save intents work on, without
     * loading it from a file.
     */
    static void setCurrentPlaylist(Playlist p) {
        Audioplayer_1605234649_37ce667145_PlaylistManager.currentPlaylist = p;
    }

    /**
     * A null playlist or a null or empty filename reports ERROR_SAVING and an ERROR broadcast
     * without touching any file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // Held in loader like a read, but onDestroy skips interrupting it while status is SAVING.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) return;
        try {
            loader.write(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set before the broadcast helpers run because broadcastError and the NOT_LOADED
     * broadcast read status.name() from it.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audioplayer_1605234649_37ce667145_PlaylistManager.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so a readStatus call made right after sees the new value; this
     * runs on the worker thread, where blocking is acceptable.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences p = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor ed = p.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                ed.commit();
            }
        }
    }

    /**
     * The attached status lets receivers tell apart ERROR_LOADING, CANCELLED_LOADING,
     * ERROR_EXPANDING, CANCELLED_EXPANDING and ERROR_SAVING, which all share this action.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Gets the current playlist.
     *
     * @return a playlist
     */
    static Playlist getCurrentPlaylist() {
        return Audioplayer_1605234649_37ce667145_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == EXPANDING);
    }

    /**
     * Reads the persisted status, so callers without a service reference can check whether a load
     * or expand is in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == LOADING || s == EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == SAVING || s == EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any intent reaches onHandleIntent, and every
        // broadcast helper relies on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On destruction, a read in progress is marked INTERRUPTED unless the service is saving;
        // an expander that is pending or running is cancelled.
        if (status != SAVING && loader != null) {
            if (loader.state == Playlist.PlaylistFile.FileState.READING
                    || loader.state == Playlist.PlaylistFile.FileState.WRITING) {
                loader.state = Playlist.PlaylistFile.FileState.INTERRUPTED;
            }
        }
        if (expander != null) {
            if (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, one queued intent at a time, so a load, expand and save
     * never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist p = null;
                // LOADING is persisted first, so isLoadingOrExpanding returns true for the whole
                // read.
                updateStatus(LOADING);
                String filename = intent.getStringExtra(Audioplayer_1605234649_37ce667145_PlaylistManager.EXTRA_FILENAME);
                long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    updateStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                p = loadPlaylist(filename, maxAgeMillisec);

                // Cancellation is checked after the load, so even a loaded playlist is discarded
                // and CANCELLED_LOADING is reported; the expander test catches an expand cancelled
                // earlier on this instance.
                if (cancelled || (loader != null && loader.state == Playlist.PlaylistFile.FileState.INTERRUPTED) ||
                        (expander != null && expander.isCancelled())) {
                    updateStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (p != null) {
                    // send broadcast that playlist is loaded
                    if (p != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast is sent, so a receiver calling
                        // getCurrentPlaylist gets the new playlist.
                        Audioplayer_1605234649_37ce667145_PlaylistManager.currentPlaylist = p;
                        broadcastIntent.putExtra(Audioplayer_1605234649_37ce667145_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(Audioplayer_1605234649_37ce667145_PlaylistManager.EXTRA_PLAYLIST_ID, p.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // send broadcast that playlist is not loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
                    // file was read but not loaded.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(Audioplayer_1605234649_37ce667145_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist p = null;
                updateStatus(EXPANDING);

                // read resource IDs and playlist file name from the intent,
                // then expand the current playlist into new playlist p.
                Playlist pp = getCurrentPlaylist();
                // Expansion needs a current playlist; without one the error broadcast carries
                // neither filename nor id.
                if (pp == null) {
                    updateStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = pp.id;
                // Missing resource extras default to 0, which is not a valid resource ID, so
                // callers must supply all four arrays.
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so with the flag set savePlaylist
                // still runs and reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) && intent.
                        getBooleanExtra(Audioplayer_1605234649_37ce667145_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
                // Checked before building, so a cancel that arrived earlier skips the expansion
                // entirely.
                if (cancelled) {
                    updateStatus(CANCELLED_EXPANDING);
                    broadcastError(null, pp.id);
                    return;
                } else {
                    Resources res = this.getResources();
                    if (res != null) {
                        // Stored in the field before building so a cancel arriving during build
                        // can reach it through expander.cancel().
                        expander = new Playlist.PlaylistExpander(pp.id, pp.name);
                        if (expander != null) {
                            String[] filenames = res.getStringArray(filesResourceId);
                            String[] titles = res.getStringArray(titlesResourceId);
                            String[] descriptions = res.getStringArray(descriptionsResourceId);
                            String[] trackTypes = res.getStringArray(trackTypesResourceId);
                            expander.title = pp.title;
                            expander.description = pp.description;
                            expander.artist = pp.artist;
                            expander.album = pp.album;
                            // The four resource arrays are given to build together, and the new
                            // playlist takes title, description, artist and album from the current
                            // one.
                            p = expander.build(filenames, titles, descriptions, trackTypes).create();
                        }
                    }
                }

                // An expansion cancelled while building is discarded even if create returned a
                // playlist.
                if (expander != null && expander.isCancelled()){
                    // task cancelled
                    updateStatus(CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (p == null) {
                    // send broadcast that playlist was not expanded
                    updateStatus(ERROR_EXPANDING);
                    broadcastError(null, id);
                } else {
                    // send broadcast that playlist is expanded
                    updateStatus(EXPANDED);

                    // AudioService receives the playlist as it was before expansion;
                    // currentPlaylist is replaced only below.
                    AudioService.onPlaylistExpanded(pp);

                    if (p != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1605234649_37ce667145_PlaylistManager.currentPlaylist = p;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // if flag is set, save the playlist after expanding it
                    if (saveAfterExpanding) {
                        // Saves the expanded playlist, so status moves from EXPANDED to SAVING and
                        // then SAVED or ERROR_SAVING.
                        savePlaylist(p, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                String filename = null;
                // SAVING is set here and again inside savePlaylist; invalid inputs take it
                // straight to ERROR_SAVING.
                updateStatus(SAVING);
                Playlist p = getCurrentPlaylist();
                filename = intent.getStringExtra(Audioplayer_1605234649_37ce667145_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel acts at
     * once instead of waiting behind queued work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.FileState.INTERRUPTED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which interrupts the loader and cancels
                // the expander once more.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
