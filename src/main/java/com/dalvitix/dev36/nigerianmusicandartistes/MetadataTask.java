package com.dalvitix.dev36.nigerianmusicandartistes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from its SHOUTcast server's status page,
 * scheme://host:port/7.html. On failure the callback gets onError with the URL given to execute
 * and an error code, then TrackMetadata2.empty(), so the caller can close its progress dialog.
 */
final class MetadataTask extends TrackInfoTask<String, TrackMetadata2> {
    interface DownloadCallback {
        void onMetadataDownloaded(TrackMetadata2 metadata);

        void onError(String url, int errorCode);
    }

    /** The server answered with a status other than 200, or with no body. */
    static final int ERROR_BAD_RESPONSE = -1;
    /** The page could not be read (connection, timeout, bad URL). */
    static final int ERROR_IO = -2;
    /** The body is not a 7.html status line. */
    static final int ERROR_INVALID_HTML = -3;

    private static final int TIMEOUT_MS = 10000;

    private final DownloadCallback callback;
    private String url;
    private int errorCode;

    MetadataTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata2 doInBackground(String... params) {
        url = params[0];
        String body;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // A SHOUTcast server sends the audio stream instead of the page unless the
                // client looks like a browser.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_BAD_RESPONSE;
                    return null;
                }
                body = read(connection);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return null;
        }
        if (body.length() == 0) {
            errorCode = ERROR_BAD_RESPONSE;
            return null;
        }
        TrackMetadata2 metadata = parse(body);
        if (metadata == null) {
            errorCode = ERROR_INVALID_HTML;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(TrackMetadata2 metadata) {
        if (metadata == null) {
            callback.onError(url, errorCode);
            metadata = TrackMetadata2.empty();
        }
        callback.onMetadataDownloaded(metadata);
    }

    private static String read(HttpURLConnection connection) throws IOException {
        StringBuilder body = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        try {
            char[] buffer = new char[1024];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                body.append(buffer, 0, count);
            }
        } finally {
            reader.close();
        }
        return body.toString();
    }

    /**
     * Parses "<html><body>current,status,peak,max,unique,bitrate,song title</body></html>".
     * The song title is all that follows the sixth comma, commas included. Returns null when the
     * body is not in that form.
     */
    private static TrackMetadata2 parse(String body) {
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackMetadata2 metadata = new TrackMetadata2();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields[6];
        return metadata;
    }
}
