/*
 * Runs FileDownloader against a local HTTP server from Harness and checks its broadcasts and the
 * files it leaves. Each request intent carries the source URI, the target path, an Accept header
 * and the MIME types to refuse. Harness.deliver runs one request to completion, while h.actions,
 * h.last and h.accepts read what the downloader broadcast and what headers the server saw. The
 * cancel test uses a ServiceController instead, so a second intent can arrive while the first
 * transfer is still running.
 */
package com.ralnonix.yanbuajildakhir;

import static com.ralnonix.yanbuajildakhir.Harness.EXTRA;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private final byte[] song = new byte[3000];
    private Harness h;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // A fixed seed makes the 3000 bytes the same on every run.
        new java.util.Random(1).nextBytes(song);
        h = new Harness("com.ralnonix.yanbuajildakhir.FileDownloader.broadcast.",
                "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR");
        h.serve("/music/song.mp3", 200, "audio/mpeg", song);
        // Failing cases served alongside the song: a 404, and a 200 whose text/html type is on the
        // refused list.
        h.serve("/missing.mp3", 404, "text/plain", new byte[0]);
        h.serve("/page.mp3", 200, "text/html; charset=utf-8", "<html/>".getBytes());
        dir = h.context.getFilesDir();
    }

    @After
    public void tearDown() {
        h.close();
    }

    private Intent request(String uri, String toPath) {
        return new Intent(h.context, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "TO_PATH", toPath)
                .putExtra(EXTRA + "ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(asList("text/html")));
    }

    /**
     * A full download starts with DOWNLOADING, ends with a progress broadcast where both progress
     * and total equal the 3000 bytes, and names the target file in DOWNLOADED.
     */
    private void assertDownloaded(File file) throws Exception {
        Intent progress = h.last("PROGRESS");
        assertEquals(song.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(song.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals("DOWNLOADING", h.actions().get(0));
        assertEquals(file.getPath(), h.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadsToAFileOrIntoADirectoryAndKeepsAnExistingFile() throws Exception {
        File file = new File(dir, "first.mp3");
        Harness.deliver(FileDownloader.class, request(h.url("/music/song.mp3"), file.getPath()));
        assertDownloaded(file);
        // The server saw the Accept header taken from the request.
        assertEquals("audio/*", h.accepts.get(0));

        h.broadcasts.clear();
        // With a directory as the target, the file name comes from the URI's last segment,
        // song.mp3.
        Harness.deliver(FileDownloader.class, request(h.url("/music/song.mp3"), dir.getPath()));
        assertDownloaded(new File(dir, "song.mp3"));

        h.broadcasts.clear();
        // OVERWRITE false with song.mp3 already present skips the transfer: only DOWNLOADED is
        // sent, and the server sees no new request, so accepts stays at 2.
        Harness.deliver(FileDownloader.class,
                request(h.url("/music/song.mp3"), dir.getPath()).putExtra(EXTRA + "OVERWRITE", false));
        assertEquals(asList("DOWNLOADED"), h.actions());
        assertEquals(2, h.accepts.size());
    }

    @Test
    public void httpErrorRefusedConnectionAndHtmlEndInErrorWithoutFile() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        File file = new File(dir, "x.mp3");
        // An HTTP error, a refused connection and a refused MIME type must each give DOWNLOADING
        // then ERROR with a message, and leave neither the file nor its .part file.
        for (String uri : asList(h.url("/missing.mp3"), "http://127.0.0.1:" + closedPort + "/x.mp3", h.url("/page.mp3"))) {
            h.broadcasts.clear();
            Harness.deliver(FileDownloader.class, request(uri, file.getPath()));
            assertEquals(uri, asList("DOWNLOADING", "ERROR"), h.actions());
            assertFalse(h.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").isEmpty());
            assertFalse(file.exists() || new File(file.getPath() + ".part").exists());
        }
        // The last case, the HTML page, must name the refused type in its message.
        assertTrue(h.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void requestWithoutUriOrPathIsInvalid() {
        // A null URI or a null target path fails before any DOWNLOADING broadcast, with the
        // invalid-parameters message.
        for (Intent intent : asList(request(null, dir.getPath()), request(h.url("/music/song.mp3"), null))) {
            h.broadcasts.clear();
            Harness.deliver(FileDownloader.class, intent);
            assertEquals(asList("ERROR"), h.actions());
            assertEquals(h.context.getString(R.string.error_invalid_parameters),
                    h.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        }
    }

    @Test
    public void cancelStopsTheCurrentTransfer() throws Exception {
        CountDownLatch firstHalfSent = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        // The handler sends 1000 of the 3000 bytes, signals, then waits up to 10 s before sending
        // the rest, so the cancel arrives mid-transfer.
        h.server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, song.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(song, 0, 1000);
                out.flush();
                firstHalfSent.countDown();
                cancelled.await(10, TimeUnit.SECONDS);
                out.write(song, 1000, song.length - 1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        String uri = h.url("/slow.mp3");
        File file = new File(dir, "slow.mp3");
        ServiceController<FileDownloader> controller =
                Robolectric.buildService(FileDownloader.class, request(uri, file.getPath())).create().startCommand(0, 1);
        assertTrue(firstHalfSent.await(10, TimeUnit.SECONDS));
        // A cancel for another URI leaves the transfer alone; neither cancel is taken as a request.
        for (String cancelUri : asList(h.url("/other.mp3"), uri)) {
            controller.withIntent(new Intent(h.context, FileDownloader.class)
                    .setAction("com.ralnonix.yanbuajildakhir.FileDownloader.action.CANCEL")
                    .putExtra(EXTRA + "FROM_URI", cancelUri)).startCommand(0, 2);
        }
        // The handler is released only after both cancels were sent, so the download is still open
        // when the matching cancel arrives.
        cancelled.countDown();
        Harness.finish(controller.get());

        // The transfer must end CANCELLED, not ERROR or DOWNLOADED, and remove its partial file.
        assertTrue(h.actions().contains("CANCELLED"));
        assertFalse(h.actions().contains("ERROR"));
        assertFalse(h.actions().contains("DOWNLOADED"));
        assertFalse(file.exists() || new File(file.getPath() + ".part").exists());
    }
}
