/*
 * Downloads one URL over HTTP into a given file with progress reports. download opens the
 * connection and rejects non-200 responses and listed MIME types before touching the file, then
 * copies the body in 8 KB chunks while the ProgressCallback hears the total size and periodic byte
 * counts and may cancel. Any exit short of a complete copy deletes the partial file, and the
 * connection is always disconnected.
 */
package com.mivorio.dev752692.app851250;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Downloads a URL over HTTP into a file. */
public final class Downloader {
    /**
     * The threshold is read on every chunk, so it may change during a download; onProgress
     * answering true cancels.
     */
    interface ProgressCallback {
        int getUpdateThreshold();

        boolean onProgress(long bytesDownloaded);

        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    /**
     * Downloads fromUri into dest. A response other than 200 or of a MIME type in
     * unacceptableMimeTypes throws IOException. The callback hears of the size, then of the bytes
     * read every getUpdateThreshold bytes and once at the end; when it answers true the download
     * stops, the partial file is deleted and null is returned. A failed download leaves no file.
     */
    static File download(String fromUri, File dest, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            // Connect and read each time out after 15 seconds; a read timeout throws IOException
            // mid-copy, which deletes the partial file.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters after ';' and letter case are dropped before the lookup. Example:
                // "Audio/MPEG; charset=x" becomes "audio/mpeg", so the set must hold lower-case
                // types.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
                }
            }
            // An unknown length (-1) is reported as 0.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            boolean complete = false;
            // Opening dest here truncates any existing file; both streams are closed before the
            // finally below checks completeness.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[8192];
                long count = 0;
                long reported = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    count += read;
                    // Example: with a threshold of 100000 and every read filling the 8192-byte
                    // buffer, reports come at 106496 and 212992 bytes, and a 250000-byte body gets
                    // its final report after the loop.
                    if (count - reported >= callback.getUpdateThreshold()) {
                        reported = count;
                        if (callback.onProgress(count)) return null;
                    }
                }
                // The final report is made only if bytes arrived since the last one; answering
                // true there still deletes the finished file. An empty body counts as complete
                // without any onProgress call.
                complete = count == reported || !callback.onProgress(count);
            } finally {
                // Also reached by the cancelled return inside the loop, which leaves complete
                // false.
                if (!complete) {
                    //noinspection ResultOfMethodCallIgnored
                    dest.delete();
                }
            }
            return complete ? dest : null;
        } finally {
            connection.disconnect();
        }
    }
}
