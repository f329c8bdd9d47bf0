/*
 * Background fetch of a stream host's status page. doInBackground builds the URL from the stream's
 * host and port, reads a capped amount, and parses it with TrackInfo. The error code it records is
 * read back in onPostExecute on the main thread. uri and code are fields because AsyncTask passes
 * only the result between the two methods.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the SHOUTcast status page (/7.html) of a stream's host. A page that is not 7.html (-1) or
 * not a valid one (-3) is reported through onError with the stream's URI; every finished load ends
 * in onTrackLoaded (TrackInfo.empty() when nothing is known). A cancelled load reports nothing.
 */
public class TrackInfoLoader extends TrackInfoTask<String, TrackInfo> {

    /** Results of a SHOUTcast 7.html load, delivered on the main thread. */
    public interface TrackLoadListener {
        void onTrackLoaded(TrackInfo trackInfo);

        void onError(String response, int code);
    }

    private final TrackLoadListener listener;
    private String uri;
    /**
     * 0 means no error; only doInBackground sets it, to -1 or -3.
     */
    private int code;

    public TrackInfoLoader(TrackLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            final URL stream = new URL(uri);
            // Only the host and port of the stream URI are kept. A URI without a port yields -1,
            // which makes URL use the http default of 80.
            connection = (HttpURLConnection) new URL("http", stream.getHost(), stream.getPort(),
                    "/7.html").openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // SHOUTcast v1 serves the page, not the stream, to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 reports code -1, the same as a page with no body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                code = -1;
                return null;
            }
            // Read at most 8 KB: a stream served under that name must not keep us reading.
            final char[] buffer = new char[8192];
            int length = 0;
            int n;
            try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                // The length check comes first, so read is never asked for zero chars. The loop
                // stops on a full buffer or when read returns -1 at end of stream.
                while (length < buffer.length
                        && (n = reader.read(buffer, length, buffer.length - length)) > 0) {
                    length += n;
                }
            }
            final String body = TrackInfo.body(new String(buffer, 0, length));
            final TrackInfo info = body == null ? null : TrackInfo.parse(body);
            if (info == null) {
                code = body == null ? -1 : -3;
            }
            return info;
        } catch (IOException | RuntimeException e) {
            // Network failures and bad URIs return null with code still 0, so the listener
            // receives only onTrackLoaded with the empty instance.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // onError always comes before onTrackLoaded. A null result becomes the shared empty
        // instance, so listeners never receive null.
        if (code != 0) {
            listener.onError(uri, code);
        }
        listener.onTrackLoaded(info != null ? info : TrackInfo.empty());
    }
}
