/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * through local broadcasts that copy the request's extras. onHandleIntent reads the URI, target
 * path and options, then downloadFile sends DOWNLOADING and starts DownloadManager with a listener
 * that sends PROGRESS. DOWNLOADED, ERROR or CANCELLED follows. Cancel requests are handled in
 * onStartCommand on the main thread, before queueing, and set the volatile flags that the worker
 * and the listener read. currentUri and timestamp describe the latest request taken by the worker,
 * and a cancel is matched against them.
 */
package com.ralnonix.yanbuajildakhir;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Service that downloads files and reports its state through local broadcasts.
 */
public class FileDownloader extends IntentService {
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced at each downloadFile call; onStartCommand and onDestroy flag the current listener
     * so it stops reporting progress.
     */
    DownloadProgressListener progressListener;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after downloadFile
     * returns to choose the final broadcast.
     */
    private volatile boolean cancelled;
    /**
     * Set with cancelled when onStartCommand takes a cancel, which it broadcasts itself, so the
     * worker does not send CANCELLED again.
     */
    private volatile boolean cancelReported;
    /**
     * Written by the worker at the start of each request and read by onStartCommand on the main
     * thread, hence volatile.
     */
    private volatile String currentUri;
    /**
     * The request time from the TIMESTAMP extra, or 0 when absent; a cancel carrying an older
     * nonzero time is ignored.
     */
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads the specified file.
     *
     * @param uri                  URI of the file. Required.
     * @param toPath               Local file path or directory. Required.
     * @param acceptHeader         (optional)
     * @param unacceptableMimeTypes (optional)
     * @param overwrite            whether an existing file is downloaded again
     * @return A file handle to the downloaded file, or null on failure.
     */
    private File downloadFile(String uri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File file = null;
        if (uri != null && toPath != null) {
            file = new File(toPath);
            // A directory target gets a file name guessed from the URI, so a URI ending in
            // /docs/report.pdf is saved as toPath/report.pdf.
            if (file.isDirectory()) {
                String filename = URLUtil.guessFileName(uri, null, null);
                if (filename != null) {
                    file = new File(file, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            // With overwrite off, an existing file is returned as is; no DOWNLOADING is sent, and
            // onHandleIntent reports the file as DOWNLOADED.
            if (!overwrite && file.exists()) {
                return file;
            }
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // The lock is not reference counted, so the single release in finally frees it
                    // however often it was acquired. An acquire failure is only logged, and the
                    // download goes ahead without the lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException ex) {
                        ex.printStackTrace();
                    }
                }
                // The broadcast starts from the request's extras, then FROM_URI and TO_PATH are
                // overwritten with the URI and the resolved absolute path.
                String filename = file.getAbsolutePath();
                android.content.Intent broadcastIntent = new android.content.Intent();
                broadcastIntent.setAction("com.ralnonix.yanbuajildakhir.FileDownloader.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra("com.ralnonix.yanbuajildakhir.extra.FROM_URI", uri);
                broadcastIntent.putExtra("com.ralnonix.yanbuajildakhir.extra.TO_PATH", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // The listener gets a copy of the request so its PROGRESS broadcasts carry the
                // same extras.
                progressListener = new DownloadProgressListener(uri, new Intent(intent));
                DownloadManager.start(uri, file, acceptHeader, unacceptableMimeTypes, progressListener);
                return file;
            } catch (IOException error) {
                error.printStackTrace();
                file = null;
                broadcastError(uri, error.getMessage(), intent);
            } finally {
                // The lock is released as soon as DownloadManager.start returns or throws, so it
                // covers only that call.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return file;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stopping the service, whether by stopSelf after a cancel or otherwise, marks the work
     * cancelled and tells the listener to stop reporting progress.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelRequested = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; its queued intent is no request.
        if ("com.ralnonix.yanbuajildakhir.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Extract parameters from the request
        currentUri = intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.ralnonix.yanbuajildakhir.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ralnonix.yanbuajildakhir.extra.UNACCEPTABLE_MIME_TYPES");
        // OVERWRITE defaults to true, so a request without this extra always downloads again.
        boolean overwrite = intent.getBooleanExtra("com.ralnonix.yanbuajildakhir.extra.OVERWRITE", true);

        if (currentUri != null && toPath != null) {
            File file = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation wins: CANCELLED is sent even if a file came back, unless onStartCommand
            // has sent it already.
            if (cancelled) {
                if (!cancelReported) {
                    broadcastCancelled(currentUri, intent);
                }
            } else {
                if (file != null) {
                    broadcastDownload(currentUri, file.getAbsolutePath(), intent);
                }
            }
        } else {
            // A missing URI or path is sent as ERROR with the localized invalid-parameters
            // message; FROM_URI may then be null.
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Each broadcast helper copies the request's extras first, so the keys set afterwards override
     * any same-named extras from the request.
     */
    private void broadcastCancelled(String uri, Intent intent) {
        android.content.Intent broadcastIntent = new android.content.Intent();
        broadcastIntent.setAction("com.ralnonix.yanbuajildakhir.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.ralnonix.yanbuajildakhir.extra.FROM_URI", uri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String uri, String errorMessage, Intent intent) {
        android.content.Intent broadcastIntent = new android.content.Intent();
        broadcastIntent.setAction("com.ralnonix.yanbuajildakhir.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.ralnonix.yanbuajildakhir.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.ralnonix.yanbuajildakhir.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * TO_PATH here is the final absolute path, which differs from the request's path when the
     * request named a directory.
     */
    private void broadcastDownload(String uri, String filename, Intent intent) {
        android.content.Intent broadcastIntent = new android.content.Intent();
        broadcastIntent.setAction("com.ralnonix.yanbuajildakhir.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.ralnonix.yanbuajildakhir.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.ralnonix.yanbuajildakhir.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is busy with a download. Every intent, cancels included, is still passed to the
     * superclass and queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.ralnonix.yanbuajildakhir.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.ralnonix.yanbuajildakhir.extra.FROM_URI");
                long intentTimestamp = intent.getLongExtra("com.ralnonix.yanbuajildakhir.extra.TIMESTAMP", 0);
                // For example, a running request stamped 1000 is cancelled by a cancel stamped
                // 1000, by one stamped 1200, or by an unstamped one, but not by one stamped 900.
                boolean timestampIsValid = (intentTimestamp == 0 || timestamp == 0 || intentTimestamp >= timestamp);
                // * when no URI is specified, cancel the current download
                // * otherwise cancel if the specified URI matches the current download
                if (uri == null || (uri.length() > 0 && uri.equals(currentUri) && timestampIsValid)) {
                    cancelReported = true;
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelRequested = true;
                    }
                    // The broadcast uses currentUri rather than the cancel's URI, so a cancel with
                    // no URI still names the download it stopped.
                    broadcastCancelled(currentUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Passed to DownloadManager.start for one download. It carries that request's URI and extras
     * and turns progress into broadcasts until cancelRequested is set.
     */
    final class DownloadProgressListener implements DownloadManager.DownloadListener {
        private String uri;
        private long totalBytes;
        private Intent intent;
        /**
         * Written on the main thread by onStartCommand and onDestroy and read in onProgress, hence
         * volatile.
         */
        volatile boolean cancelRequested;

        DownloadProgressListener(String uri, Intent intent) {
            this.uri = uri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Takes five percent of the total, but at least 2 MiB. A 10 MiB total gives 2 MiB, 100
            // MiB gives 5 MiB, and a total of 0 before setTotalBytes gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long bytesReceived) {
            // After a cancel no further PROGRESS is sent, and the method returns true from then
            // on, passing the cancel request back to its caller.
            if (!cancelRequested) {
                android.content.Intent broadcastIntent = new android.content.Intent();
                broadcastIntent.setAction("com.ralnonix.yanbuajildakhir.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra("com.ralnonix.yanbuajildakhir.extra.FROM_URI", uri);
                broadcastIntent.putExtra("com.ralnonix.yanbuajildakhir.extra.PROGRESS_BYTES", bytesReceived);
                broadcastIntent.putExtra("com.ralnonix.yanbuajildakhir.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            return this.cancelRequested;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
