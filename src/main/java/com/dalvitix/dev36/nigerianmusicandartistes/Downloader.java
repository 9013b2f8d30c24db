/*
 * Checks the HTTP reply, then streams its body into dest in 8 KB reads. It reports the byte count
 * to the listener at interval steps and once more at the end. A true return from the listener ends
 * the copy, and dest is kept only when that closing report returns false.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Copies a URL to a file over HTTP, reporting progress to a listener that can cancel it.
 */
final class Downloader {

    interface DownloadListener {
        /** Bytes between two onProgress calls. */
        int getProgressInterval();

        void setTotalBytes(long totalBytes);

        /** Returns true to cancel the download. */
        boolean onProgress(long bytesSoFar);
    }

    private Downloader() {
    }

    /**
     * Fails with an IOException on a reply other than 2xx or of an unacceptable MIME type. A
     * cancelled or failed download leaves no file behind.
     */
    static void download(String uri, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any status outside 200–299 fails before dest is opened, so a file already at that
            // path is left untouched.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped, so "audio/mpeg; charset=x" is checked as
                // "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                }
            }
            // -1 is passed on as is when the reply gives no length.
            listener.setTotalBytes(connection.getContentLength());
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[8192];
                long soFar = 0;
                long nextReport = listener.getProgressInterval();
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    soFar += n;
                    // With an interval of 100000 and full 8192-byte reads, the first report comes
                    // at 106496 bytes (13 reads), and the next threshold becomes 206496.
                    if (soFar >= nextReport) {
                        nextReport = soFar + listener.getProgressInterval();
                        if (listener.onProgress(soFar)) {
                            // complete is still false here, so the finally below deletes the
                            // partial file.
                            return;
                        }
                    }
                }
                // This final report is sent even when an interval report just gave the same count,
                // and a true return here still deletes the whole file.
                complete = !listener.onProgress(soFar);
            } finally {
                if (!complete) {
                    dest.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
