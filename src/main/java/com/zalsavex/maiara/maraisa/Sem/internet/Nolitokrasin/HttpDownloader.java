/*
 * Streams one HTTP response body to disk. open resolves redirects by hand into a connection that
 * answered 200. download then checks the content type, copies the body into the .part file while
 * polling the listener, and renames the part over the target. The listener is both the progress
 * sink and the cancel switch: onProgress returning true becomes an IOException, which runs the
 * same cleanup as any other failure.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP(S). The body goes to a ".part" file that is renamed when
 * complete, so an error or a cancel leaves no file behind.
 */
final class HttpDownloader {
    private static final int MAX_REDIRECTS = 5;
    /**
     * Half a second in nanoseconds, compared against System.nanoTime.
     */
    private static final long PROGRESS_INTERVAL_NS = 500000000L;

    interface ProgressListener {
        int getProgressStep();

        /**
         * Returns true when the download is to be cancelled.
         */
        boolean onProgress(long bytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Follows redirects (also between http and https), refuses a listed MIME type and reports
     * progress every getProgressStep() bytes or half second, the end included.
     */
    static void download(String uri, File file, String accept, Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
        HttpURLConnection connection = open(uri, accept);
        File part = new File(file.getPath() + ".part");
        boolean done = false;
        try {
            String type = connection.getContentType();
            // Keeps only the lowercased media type, so "Audio/MPEG; charset=x" becomes
            // "audio/mpeg"; a missing header becomes "", which is refused only if the collection
            // holds "".
            type = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type)) {
                throw new IOException("Unacceptable content type " + type + ": " + uri);
            }
            // getContentLengthLong gives -1 when the length is unknown, so the listener has to
            // accept -1.
            if (listener != null) listener.setTotalBytes(connection.getContentLengthLong());
            long bytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                // Without a listener the byte threshold can never be reached, and the listener
                // null check below skips reporting anyway.
                long nextBytes = (listener != null) ? listener.getProgressStep() : Long.MAX_VALUE;
                long nextTime = System.nanoTime() + PROGRESS_INTERVAL_NS;
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // Comparing the difference rather than the raw values keeps the time test
                    // right even if nanoTime wraps. With a step of 65536, a report comes at the
                    // first read that reaches 65536 bytes, then about 65536 later, or sooner when
                    // half a second passes on a slow link.
                    if (listener != null && (bytes >= nextBytes || System.nanoTime() - nextTime >= 0)) {
                        checkCancel(listener, bytes, uri);
                        nextBytes = bytes + listener.getProgressStep();
                        nextTime = System.nanoTime() + PROGRESS_INTERVAL_NS;
                    }
                }
            }
            // One last report with the total, so the listener sees the end even when the final
            // chunk is below the step; cancelling here still deletes the part file.
            if (listener != null) checkCancel(listener, bytes, uri);
            // renameTo may fail when the target exists, so the old file is deleted and the rename
            // retried once; if that also fails, the part is removed in finally.
            if (!part.renameTo(file) && !(file.delete() && part.renameTo(file))) {
                throw new IOException("Unable to write " + file);
            }
            done = true;
        } finally {
            connection.disconnect();
            // done is set only after the rename, so every earlier exit, cancel included, removes
            // the partial file.
            if (!done) part.delete();
        }
    }

    private static void checkCancel(ProgressListener listener, long bytes, String uri) throws IOException {
        if (listener.onProgress(bytes)) throw new IOException("Download cancelled: " + uri);
    }

    /**
     * A connection answering 200, after up to MAX_REDIRECTS redirects.
     */
    private static HttpURLConnection open(String uri, String accept) throws IOException {
        URL url = new URL(uri);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Redirects are followed by hand because HttpURLConnection will not follow a redirect
            // that switches protocol.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) return connection;
            String location = connection.getHeaderField("Location");
            String message = "HTTP " + code + " " + connection.getResponseMessage() + ": " + url;
            connection.disconnect();
            // Any non-3xx code, or a 3xx without Location, fails with the status in the message;
            // the connection is already disconnected by then.
            if (code / 100 != 3 || location == null) throw new IOException(message);
            if (redirects >= MAX_REDIRECTS) throw new IOException("Too many redirects: " + uri);
            // A relative Location is resolved against the current URL. With MAX_REDIRECTS at 5,
            // the sixth redirect response throws.
            url = new URL(url, location);
        }
    }
}
