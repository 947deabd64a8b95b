/*
 * Downloads a URL into a file on the calling thread with a blocking HTTP GET and reports progress
 * to a listener that can stop it. The response must be 2xx, and its content type must not be in
 * the given list. Then the body is streamed to the file. The file is deleted whenever streaming
 * fails or is stopped.
 */
package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public class DownloadEngine {

    public interface ProgressListener {
        void setTotalBytes(long size);

        // Returns true when the download should stop.
        boolean onProgress(long bytes);

        int getUpdateThreshold();
    }

    public static void enqueue(String url, File to, String accept,
                               Collection<String> unacceptableMimeTypes,
                               ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("GET");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }

            int responseCode = connection.getResponseCode();
            // A non-2xx code throws before the target file is opened, so an existing file there is
            // left as it was.
            if (responseCode < 200 || responseCode > 299) {
                throw new IOException("Server returned HTTP " + responseCode + " for " + url);
            }

            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are cut and case is ignored, so "Text/HTML; charset=utf-8"
                // matches a listed "text/html".
                String mimeType = contentType;
                int semicolon = mimeType.indexOf(';');
                if (semicolon >= 0) {
                    mimeType = mimeType.substring(0, semicolon);
                }
                mimeType = mimeType.trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable != null && mimeType.equals(unacceptable.trim().toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + url);
                    }
                }
            }

            // getContentLength gives -1 when the server sends no length, and the listener receives
            // that value as is.
            listener.setTotalBytes(connection.getContentLength());
            int threshold = listener.getUpdateThreshold();

            boolean keep = false;
            InputStream in = null;
            OutputStream out = null;
            try {
                in = connection.getInputStream();
                out = new FileOutputStream(to);
                byte[] buffer = new byte[8192];
                long bytes = 0;
                // With threshold 100000, the first report comes once bytes reach 100000, say at
                // 106496, and the next is due at (106496/100000+1)*100000 = 200000. A threshold of
                // zero or less makes every read report.
                long nextUpdate = threshold;
                boolean stopped = false;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes >= nextUpdate) {
                        nextUpdate = threshold > 0 ? (bytes / threshold + 1) * threshold : bytes + 1;
                        if (listener.onProgress(bytes)) {
                            stopped = true;
                            break;
                        }
                    }
                }
                // Closed inside the try so a failing close throws and the partial file is deleted;
                // setting null keeps finally from closing it twice.
                out.close();
                out = null;
                if (!stopped) {
                    // A final report with the full count; returning true here still discards the
                    // finished file.
                    stopped = listener.onProgress(bytes);
                }
                keep = !stopped;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
                // keep is set only on the success path, so any exception, including one from
                // opening the file or reading, deletes the target.
                if (!keep) {
                    to.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
