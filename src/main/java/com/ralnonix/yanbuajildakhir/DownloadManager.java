/*
 * Fetches a URL into a local file on the caller's thread, so it must not run on Android's main
 * thread. It checks the response code and the content type before reading any body, then copies
 * the stream through a buffer whose size the listener chooses, reporting the running byte count
 * after each read and ending early when the listener asks.
 */
package com.ralnonix.yanbuajildakhir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * The app's own blocking download over HTTP or HTTPS (not android.app.DownloadManager).
 */
public class DownloadManager {

    public interface DownloadListener {
        int getBufferSize();

        /**
         * @return true to stop the transfer
         */
        boolean onProgress(long bytesReceived);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Downloads uri into file and returns when done or stopped by the listener. The bytes go to a
     * ".part" file beside the target, which is renamed to the target only when the transfer is
     * complete, so a failed or stopped transfer leaves no partial file at the target.
     *
     * @throws IOException on a connection or HTTP error, or a MIME type in unacceptableMimeTypes
     */
    public static void start(String uri, File file, String acceptHeader,
                             Collection<String> unacceptableMimeTypes, DownloadListener listener)
            throws IOException {
        // openConnection does not connect yet; getResponseCode below sends the request.
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        File partFile = new File(file.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any code of 300 or more, for example a 404 or a redirect the connection did not
            // follow, fails before any file is opened.
            if (code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            String contentType = connection.getContentType();
            // A response with no Content-Type header gives null here.
            String mimeType = contentType == null ? null : contentType.split(";")[0].trim();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType + ": " + uri);
            }
            // getContentLength is -1 when the server sends no length, and that -1 reaches the
            // listener unchanged.
            listener.setTotalBytes(connection.getContentLength());

            boolean stopped = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                // The size must be at least 1: with an empty buffer, read returns 0 every time and
                // the loop never ends.
                byte[] buffer = new byte[listener.getBufferSize()];
                long received = 0;
                int count;
                // stopped is checked before each read, so the last chunk read is written and
                // counted before the loop ends.
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    received += count;
                    // received is cumulative; three reads of 8192 bytes report 8192, 16384 and
                    // then 24576.
                    stopped = listener.onProgress(received);
                }
            }
            // renameTo answers false instead of throwing, hence this check; a stopped transfer
            // returns normally without a rename, so only the caller's own onProgress answer tells
            // it apart from a complete one.
            if (!stopped && !partFile.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        } finally {
            // Left only by a failed or stopped transfer.
            partFile.delete();
            // Runs on every path, including the HTTP and MIME errors thrown above.
            connection.disconnect();
        }
    }
}
