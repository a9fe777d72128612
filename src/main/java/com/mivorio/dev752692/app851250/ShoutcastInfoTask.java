/*
 * Runs in the background: builds the status page url from the stream url and fetches it with short
 * timeouts. It then parses the comma-separated fields into an entry. The raw body and an error
 * code stay in fields that the caller reads after the task.
 */
package com.mivorio.dev752692.app851250;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a stream's server for its Shoutcast status page, "/7.html" on the stream's host, whose body
 * reads "current listeners,status,peak,max,unique,bitrate,song". A server that gives no such page
 * gives the empty entry.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
    /** The page the server answered with; null when it gave none. */
    String html;
    /**
     * 0 when the page held the status; -1 when it did not, -2 when the server gave no page, -3
     * when it answered with an error status.
     */
    int errorCode;

    ShoutcastInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected AudioEntry doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Shoutcast servers give their pages to browsers only, anything else gets the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Statuses of 400 and up count as failure; the error body is still read into html
                // but never parsed.
                boolean failed = connection.getResponseCode() >= 400;
                // getErrorStream can return null; read then gives an empty string.
                html = read(failed ? connection.getErrorStream() : connection.getInputStream());
                AudioEntry entry = failed ? null : parse(html);
                if (entry != null) {
                    errorCode = 0;
                    return entry;
                }
                // Reached when the request failed or the page parsed to null.
                errorCode = failed ? -3 : -1;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Timeouts land here too, because they are IOExceptions; html is then left unassigned.
            errorCode = -2;
        }
        return AudioEntry.empty();
    }

    /** The entry of a status page, or null when its text is not the seven values. */
    static AudioEntry parse(String html) {
        // Tags are stripped first, so "<body>12,1,30,100,25,128,Song, Title</body>" splits into
        // seven values with values[6] equal to "Song, Title". The limit of 7 keeps the commas
        // inside the song.
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        AudioEntry entry = new AudioEntry();
        // A non-numeric value in any numeric field rejects the whole page rather than giving a
        // partial entry.
        try {
            entry.currentListeners = Integer.parseInt(values[0].trim());
            entry.online = Integer.parseInt(values[1].trim());
            entry.peakListeners = Integer.parseInt(values[2].trim());
            entry.maxListeners = Integer.parseInt(values[3].trim());
            // The server's maximum is the limit its current listeners are counted against
            entry.listenerLimit = entry.maxListeners;
            entry.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        entry.description = values[6].trim();
        return entry;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
        }
        // Bytes are decoded as UTF-8, whatever charset the server declares.
        return out.toString("UTF-8");
    }
}
