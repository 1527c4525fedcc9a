/*
 * Drives AudioCacheService through its intents under Robolectric. Each test checks what the
 * service broadcasts, which helper services it starts, and what ends up in the cache map and on
 * disk. Every command goes in through startCommand, followed by an idle of the main looper. When
 * the service starts a helper IntentService, run checks which class was started and runs it
 * through Harness.deliver, the way Android would. A local HTTP server from Harness serves the test
 * file, and statuses and h.last read the broadcasts that Harness recorded.
 */
package com.ralnonix.yanbuajildakhir;

import static com.ralnonix.yanbuajildakhir.Harness.EXTRA;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action prefix; send appends the command name, such as DOWNLOAD or LOAD_CACHE.
     */
    private static final String ACTION = "com.ralnonix.yanbuajildakhir.AudioCache.action.";
    /**
     * Served as the file body and compared byte for byte with the downloaded file.
     */
    private final byte[] song = "not really an mp3".getBytes();
    private Harness h;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private String uri;

    @Before
    public void setUp() throws Exception {
        // Passes the service's broadcast prefix and the action suffixes the tests look for.
        h = new Harness("com.ralnonix.yanbuajildakhir.AudioCache.broadcast.", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "CANCELLED", "STATUS_CHANGE", "ERROR");
        h.serve("/music/song.mp3", 200, "audio/mpeg", song);
        uri = h.url("/music/song.mp3");
        // FileDeleteTask runs on the calling thread; its result still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // create only runs onCreate; each send later delivers one intent through startCommand.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        h.close();
    }

    private void send(String action, String extra, String value) {
        send(new Intent(ACTION + action).putExtra(EXTRA + extra, value));
    }

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        // Idling after each command lets results posted to the main looper, such as broadcasts and
        // delete results, arrive before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service that the app started next, as Android would. */
    private <T extends IntentService> T run(Class<T> serviceClass) {
        // Takes the oldest started-service intent not yet consumed, so each run call consumes one
        // start.
        Intent intent = shadowOf(h.context).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return Harness.deliver(serviceClass, intent);
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : h.broadcasts) {
            // Only STATUS_CHANGE broadcasts carry the status sequence; other actions are skipped.
            if (intent.getAction().endsWith("STATUS_CHANGE")) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    private void cache(String uri, String path) {
        // Sets the path and flag directly, with no download, so the entry counts as cached for the
        // tests that use it.
        service.cacheMap.setPath(uri, path);
        service.setItemFlag(uri, true);
    }

    @Test
    public void downloadGoesIntoTheCacheWithANoticeAndThenAnswersFromIt() throws Exception {
        send("DOWNLOAD", "FROM_URI", uri);
        ShadowService shadow = shadowOf(service);
        // A download request puts the service in the foreground before the downloader runs.
        assertNotNull(shadow.getLastForegroundNotification());
        run(FileDownloader.class);
        // The status sequence must be exactly these three, in this order.
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        String path = h.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        // The downloaded file lands directly in the service's cache directory.
        assertEquals(service.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        // After the download finishes, the foreground notice is stopped and removed.
        assertTrue(shadow.isForegroundStopped() && shadow.getNotificationShouldRemoved());

        // A second request for the same URI is answered with ALREADY_IN_CACHE, carrying the
        // earlier path.
        send("DOWNLOAD", "FROM_URI", uri);
        assertEquals(path, h.last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadow.isForegroundStopped());

        // With no active network, a request for a URI that is not cached starts nothing and
        // broadcasts nothing, and the service leaves the foreground.
        shadowOf((ConnectivityManager) h.context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        h.broadcasts.clear();
        send("DOWNLOAD", "FROM_URI", h.url("/music/other.mp3"));
        assertNull(shadowOf(h.context).getNextStartedService());
        assertEquals(asList(), h.broadcasts);
        assertTrue(shadow.isForegroundStopped());
    }

    @Test
    public void saveCacheWritesTheMapAndOnlyIfChangedSkipsAnUnchangedOne() throws Exception {
        // The entry is cached and DOWNLOADED before saving, so the saved file must keep its path,
        // flag and state.
        cache(uri, "/music/1.mp3");
        service.setItemState(uri, CacheItem.ItemState.DOWNLOADED);
        send("SAVE_CACHE", "FILENAME", "saved");
        // The saver runs in the foreground too.
        assertNotNull(shadowOf(run(AudioCacheSaver.class)).getLastForegroundNotification());
        assertEquals("saved", h.last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap saved = AudioCacheMap.read(h.context, "saved");
        assertTrue(saved.isCached(uri));
        assertEquals("/music/1.mp3", saved.getPath(uri));
        assertEquals(CacheItem.ItemState.DOWNLOADED, saved.getItem(uri).state);

        // With ONLY_IF_CHANGED set and no change since the last save, no saver is started.
        send(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(h.context).getNextStartedService());
    }

    @Test
    public void loadCacheMakesASavedFileCurrentAndAMissingFileAnError() throws Exception {
        // Writes a map file directly so that LOAD_CACHE has a file to read.
        AudioCacheMap saved = new AudioCacheMap(1, null);
        saved.setPath(uri, "/music/2.mp3");
        saved.setFlag(uri, true);
        saved.write(h.context, "loaded");

        send("LOAD_CACHE", "FILENAME", "loaded");
        run(AudioCacheLoader.class);
        assertEquals("loaded", h.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isItemCached(uri));
        assertEquals("/music/2.mp3", service.getItemPath(uri));

        // Loading a file that does not exist gives ERROR; the earlier LOADED stays first in the
        // broadcasts.
        send("LOAD_CACHE", "FILENAME", "missing");
        run(AudioCacheLoader.class);
        assertEquals(asList("LOADED", "ERROR"), h.actions());
    }

    @Test
    public void deleteRemovesACachedFileAndReportsOneItCannotDelete() throws Exception {
        // A real file in the files directory, so that the delete can be checked on disk.
        File file = new File(h.context.getFilesDir(), "3.mp3");
        assertTrue(file.createNewFile());
        cache(uri, file.getPath());
        send("DELETE", "FROM_URI", uri);
        assertFalse(file.exists());
        assertEquals(file.getPath(), h.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isItemCached(uri));

        // mkdirs makes full hold a directory named 4.mp3. Since full is not empty, deleting it
        // fails, and the service must report ERROR with the path and keep the entry cached.
        File full = new File(h.context.getFilesDir(), "full");
        assertTrue(new File(full, "4.mp3").mkdirs());
        cache("http://127.0.0.1/4.mp3", full.getPath());
        send("DELETE", "FROM_URI", "http://127.0.0.1/4.mp3");
        assertEquals(h.context.getString(R.string.unable_to_delete_file, full.getPath()),
                h.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isItemCached("http://127.0.0.1/4.mp3"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientReadsItemsThroughTheController() {
        service.cacheMap.setPath(uri, "/music/5.mp3");
        // onBind returns a ServiceBinder whose getService gives the controller interface; calls
        // through it read and change the service's own map.
        AudioCacheController client = ((ServiceBinder<AudioCacheController>)
                service.onBind(new Intent(h.context, AudioCacheService.class))).getService();
        client.setItemFlag(uri, true);
        assertTrue(client.isItemCached(uri));
        assertEquals("/music/5.mp3", client.getItemPath(uri));
        // The item's folder is the parent path of its file.
        assertEquals("/music", client.getItemFolder(uri));
    }

    /** Asks for uri under the cache file "first", switches to "second", then runs the download. */
    private void downloadAcrossACacheSwitch(String uri) {
        send("LOAD_CACHE", "FILENAME", "first");
        run(AudioCacheLoader.class);
        send("DOWNLOAD", "FROM_URI", uri);
        // The download intent is held back and delivered only after the switch to second, so it
        // finishes for a cache file that is no longer current.
        Intent download = shadowOf(h.context).getNextStartedService();
        send("LOAD_CACHE", "FILENAME", "second");
        run(AudioCacheLoader.class);
        Harness.deliver(FileDownloader.class, download);
    }

    @Test
    public void downloadForACacheFileNoLongerCurrentIsRecordedInThatFile() throws Exception {
        downloadAcrossACacheSwitch(uri);
        // The updater records the finished download in first, the file the request was made under.
        run(AudioCacheUpdater.class);

        String path = h.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        AudioCacheMap first = AudioCacheMap.read(h.context, "first");
        assertTrue(first.isCached(uri));
        assertEquals(path, first.getPath(uri));
        // The current map, loaded from second, does not gain the entry.
        assertFalse(service.isItemCached(uri));
    }

    @Test
    public void downloadFailingAfterACacheSwitchEndsItsNoticeAndCanBeAskedAgain() throws Exception {
        // A path the server has no handler for, so the download fails.
        String missing = h.url("/missing.mp3");
        downloadAcrossACacheSwitch(missing);
        // The foreground notice ends even though the download failed after the switch.
        assertTrue(shadowOf(service).isForegroundStopped());
        // A saver start follows the failure; running it consumes that start, so the next assertion
        // sees the new download.
        run(AudioCacheSaver.class);

        send("DOWNLOAD", "FROM_URI", missing);
        // The URI is not left marked as in progress: a new request starts a download for it again.
        assertEquals(missing, shadowOf(h.context).getNextStartedService().getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void mergeKeepsTheEntriesOfTheMapPassedIn() {
        AudioCacheMap loaded = new AudioCacheMap(2, null);
        AudioCacheMap current = new AudioCacheMap(2, null);
        loaded.setPath("u1", "old");
        loaded.setPath("u2", "kept");
        current.setPath("u1", "new");
        // Entries from current overwrite matching keys in loaded; keys found only in loaded stay.
        loaded.merge(current);
        assertEquals("new", loaded.getPath("u1"));
        assertEquals("kept", loaded.getPath("u2"));
    }

    @Test
    public void builtPathsAreDistinctAndInsideTheCacheDirectory() {
        AudioCacheMap map = new AudioCacheMap(2, null);
        // Encoded ../ segments, a plain name and a bare .. must all give files whose parent is
        // exactly the cache directory, and the first two, both ending in song.mp3, must not
        // collide.
        String escaping = map.buildPath("http://h/one/..%2F..%2Fsong.mp3");
        String plain = map.buildPath("http://h/two/song.mp3");
        String dots = map.buildPath("http://h/..");
        for (String path : asList(escaping, plain, dots)) {
            assertEquals(path, map.getDirectory(), new File(path).getParentFile().getPath());
        }
        assertNotEquals(escaping, plain);
    }
}
