/*
 * Drives the playlist manager service's LOAD, EXPAND, SAVE and CANCEL handling by calling
 * onHandleIntent directly on the test thread, then idling the main looper so its local broadcasts
 * arrive. Each broadcast is recorded as its action's last segment followed by its status, playlist
 * id and filename extras, so a test compares a whole sequence as a list of strings. The current
 * playlist is static and is reset before each test. The status survives in shared preferences,
 * where readStatus and a second service instance read it back.
 */
package com.ralnonix.yanbuajildakhir;

import static com.ralnonix.yanbuajildakhir.Audioplayer_1605234649_37ce667145_PlaylistManager.*;
import static com.ralnonix.yanbuajildakhir.PlaylistStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.ralnonix.yanbuajildakhir.PlaylistManager.extra.";
    /**
     * One hour in milliseconds, used to set file ages around the one-day limit.
     */
    private static final long HOUR = 3600000L;

    /**
     * Entries look like "PLAYLIST_LOADED null p1 saved"; an absent extra prints as null.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String a = intent.getAction();
            broadcasts.add(a.substring(a.lastIndexOf('.') + 1) + " " + intent.getStringExtra(EXTRA + "STATUS")
                    + " " + intent.getStringExtra(EXTRA + "PLAYLIST_ID") + " " + intent.getStringExtra(EXTRA + "FILENAME"));
        }
    };
    private ServiceController<Audioplayer_1605234649_37ce667145_PlaylistManager> controller;
    private Audioplayer_1605234649_37ce667145_PlaylistManager manager;

    @Before
    public void setUp() {
        // The current playlist is static, so it would otherwise carry over from the previous test.
        setCurrentPlaylist(null);
        // Only create() runs: intents are passed to onHandleIntent by handle, not queued through
        // startCommand, except in the cancel test.
        controller = Robolectric.buildService(Audioplayer_1605234649_37ce667145_PlaylistManager.class).create();
        manager = controller.get();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(getActionPrefix() + "broadcast." + a);
        }
        // Registered on the app-wide manager, the same one the service broadcasts through.
        LocalBroadcastManager.getInstance(manager).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The manager instance outlives the test, so an unregistered receiver would keep adding to
        // this test's list.
        LocalBroadcastManager.getInstance(manager).unregisterReceiver(receiver);
        controller.destroy();
    }

    /** The worker's part of an intent, then the broadcasts it sent. */
    private List<String> handle(Intent intent) {
        // Returns the live list, which the next call clears, so callers compare the result at
        // once.
        broadcasts.clear();
        // LocalBroadcastManager queues the broadcasts and dispatches them from the main looper, so
        // they are read only after the idle.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts;
    }

    /**
     * The second description holds a newline so that saving and reading back must keep multi-line
     * text intact.
     */
    private static Playlist playlist(String id) {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(id, "name");
        e.title = "title";
        e.description = "description";
        e.artist = "artist";
        e.album = "album";
        return e.build(new String[]{"a.mp3", "b.mp3"}, new String[]{"A", "B"}, new String[]{"first", "second\nline"},
                new String[]{"audio/mpeg", "audio/ogg"}).create();
    }

    /** Saves the playlist with the given id to the file, with the given modification time. */
    private void saveFile(String id, String filename, long lastModified) throws Exception {
        new Playlist.PlaylistFile(playlist(id)).write(manager, filename);
        // Sets the age that LOAD compares with its max age.
        assertTrue(manager.getFileStreamPath(filename).setLastModified(lastModified));
    }

    private static String contents(Playlist p) {
        // Flattens every field, and each track's file, title, description and type, so two
        // playlists are equal only if these strings are.
        StringBuilder s = new StringBuilder(String.join("|", p.id, p.name, p.title, p.description, p.artist, p.album));
        for (String[] track : p.tracks) s.append("|").append(String.join(",", track));
        return s.toString();
    }

    /** A LOAD without a max age, which then defaults to a day. */
    private static Intent loadIntent(String filename) {
        return new Intent(getActionPrefix() + "action.LOAD").putExtra(EXTRA + "FILENAME", filename);
    }

    private static Intent expandIntent() {
        return new Intent(getActionPrefix() + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1605234649_37ce667145_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1605234649_37ce667145_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1605234649_37ce667145_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1605234649_37ce667145_track_types);
    }

    @Test
    public void loadOfSavedFileMakesItCurrentAndFresh() throws Exception {
        // A 48-hour-old file still loads, so this test expects createLoadIntent to set a max age
        // longer than the one-day default.
        saveFile("p1", "saved", System.currentTimeMillis() - 48 * HOUR);
        assertEquals(Arrays.asList("PLAYLIST_LOADED null p1 saved"), handle(createLoadIntent(manager, "saved")));
        assertEquals(contents(playlist("p1")), contents(getCurrentPlaylist()));
        assertEquals(FRESH, readStatus(manager));
    }

    @Test
    public void loadOfMissingStaleOrUnnamedFileIsNotLoaded() throws Exception {
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND null missing"), handle(createLoadIntent(manager, "missing")));
        saveFile("p1", "old", System.currentTimeMillis() - 25 * HOUR);
        // At 25 hours, one hour past the default day, the file is stale; the empty filename is
        // reported as an error, not as not found, and it prints as nothing after the last space.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE null old"), handle(loadIntent("old")));
        assertEquals(Arrays.asList("ERROR ERROR_LOADING null "), handle(createLoadIntent(manager, "")));
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void staleCheckKeepsADayOldFileAndRejectsAFutureOne() throws Exception {
        saveFile("p1", "f", System.currentTimeMillis() - 23 * HOUR);
        assertEquals(Arrays.asList("PLAYLIST_LOADED null p1 f"), handle(loadIntent("f")));
        // Saving again overwrites the same file; a modification time in the future counts as stale
        // rather than fresh.
        saveFile("p1", "f", System.currentTimeMillis() + HOUR);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE null f"), handle(loadIntent("f")));
    }

    @Test
    public void expandFromShippedArraysThenSaves() throws Exception {
        setCurrentPlaylist(playlist("p1"));
        Intent expand = expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded");
        // Expanding keeps the current playlist's id and metadata but replaces its tracks with the
        // three from the shipped arrays, then broadcasts the save under the given filename and
        // leaves the status at SAVED.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED null p1 null", "PLAYLIST_SAVED null null expanded"), handle(expand));
        assertEquals(SAVED, readStatus(manager));
        assertEquals("p1|name|title|description|artist|album|lesson_1.mp3,Lesson 1,First lesson,audio/mpeg"
                        + "|lesson_2.mp3,Lesson 2,Second lesson,audio/mpeg|lesson_3.mp3,Lesson 3,Third lesson,audio/mpeg",
                contents(getCurrentPlaylist()));
    }

    @Test
    public void saveWritesAFileThatReadsBackAndFailsWithoutAPlaylist() throws Exception {
        Intent save = new Intent(getActionPrefix() + "action.SAVE").putExtra(EXTRA + "FILENAME", "s");
        setCurrentPlaylist(playlist("p1"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED null null s"), handle(save));
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(manager, "s");
        // The file read back must rebuild a playlist equal to the one saved.
        assertEquals(contents(playlist("p1")), contents(new Playlist(file, manager)));

        setCurrentPlaylist(null);
        // With no current playlist, SAVE reports ERROR_SAVING but still names the file.
        assertEquals(Arrays.asList("ERROR ERROR_SAVING null s"), handle(save));
    }

    @Test
    public void loadOrExpandAfterCancelReportsCancelled() throws Exception {
        saveFile("p1", "saved", System.currentTimeMillis());
        // CANCEL goes through startCommand, and so through onStartCommand on the test thread; the
        // later intents go straight to onHandleIntent and must both report as cancelled.
        controller.withIntent(new Intent(getActionPrefix() + "action.CANCEL")).startCommand(0, 1);
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING null saved"), handle(createLoadIntent(manager, "saved")));
        setCurrentPlaylist(playlist("p2"));
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING p2 null"), handle(expandIntent()));
        assertEquals(CANCELLED_EXPANDING, readStatus(manager));
    }

    @Test
    public void storedStatusIsReadBackByANewInstance() {
        handle(createLoadIntent(manager, "missing"));
        // A fresh instance must read the last status from shared preferences and see no work in
        // progress.
        Audioplayer_1605234649_37ce667145_PlaylistManager other =
                Robolectric.buildService(Audioplayer_1605234649_37ce667145_PlaylistManager.class).create().get();
        assertEquals(NOT_FOUND, readStatus(other));
        assertFalse(isLoadingOrExpanding(other) || isSavingOrExpanding(other));

        // What a new instance sees when the one before it stopped in the middle of its work.
        SharedPreferences stored = other.getSharedPreferences(
                "com.ralnonix.yanbuajildakhir.Audioplayer_1605234649_37ce667145.PlaylistManager", Context.MODE_PRIVATE);
        for (PlaylistStatus s : new PlaylistStatus[]{LOADING, SAVING, EXPANDING}) {
            // commit() writes synchronously, so the check below sees the value; LOADING and
            // EXPANDING count as loading, and SAVING and EXPANDING count as saving.
            stored.edit().putString("STATUS", s.name()).commit();
            assertEquals(s != SAVING, isLoadingOrExpanding(other));
            assertEquals(s != LOADING, isSavingOrExpanding(other));
        }
    }
}
