/*
 * Fetches listener counts, bitrate and the current song title from a Shoutcast server's status
 * page in the background and hands the result to a callback. From the stream URL it builds a
 * request to "/7.html" on the same host and port. It reads the whole response as UTF-8 and parses
 * the comma-separated body. A null URL, a non-OK response, an IOException or an unparseable body
 * passes null to the callback.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class ShoutcastInfoTask extends InfoTask<String, StreamMetadata> {
    private static final int TIMEOUT_MILLIS = 5000;

    public interface Callback {
        void onComplete(StreamMetadata metadata);
    }

    private final ShoutcastInfoTask.Callback callback;

    public ShoutcastInfoTask(ShoutcastInfoTask.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        String streamUrl = params[0];
        if (streamUrl == null) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URL(streamUrl);
            // Keeps the stream's explicit port, or uses the protocol default (80 for http) when
            // the URL names none.
            int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
            URL statusUrl = new URL(url.getProtocol(), url.getHost(), port, "/7.html");
            connection = (HttpURLConnection)statusUrl.openConnection();
            // Sends a browser-like User-Agent header. Both connect and read time out after 5
            // seconds, which bounds how long the task waits.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Any status other than 200 yields null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            finally {
                in.close();
            }
            return parse(out.toString("UTF-8"));
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        finally {
            if (connection != null) {
                // The connection is disconnected on every path, including the early returns.
                connection.disconnect();
            }
        }
    }

    // <html><body>current,status,peak,max,unique,bitrate,title</body></html>
    static StreamMetadata parse(String html) {
        // The tags are searched for in a lower-cased copy so that case does not matter. The
        // indices still apply to the original text because only ASCII letters change.
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.lastIndexOf("</body>");
        // Null when either tag is missing or the closing tag comes before the opening one.
        if (start < 0 || end < start) {
            return null;
        }
        // The limit of 7 keeps commas inside the title. For example, "5,1,10,100,20,128,Song, Part
        // 2" gives a seventh field of "Song, Part 2".
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            // A non-numeric or out-of-range count in any of the first six fields makes the whole
            // result null.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.totalListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
        // The title is kept as sent, with no trimming, unlike the numeric fields.
        metadata.songTitle = fields[6];
        return metadata;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (callback != null) {
            callback.onComplete(metadata);
        }
    }
}
