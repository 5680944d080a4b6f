package com.fenraRex;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's status page (/7.html at the stream's host and port) into a
 * LoadResult. The page's body holds one line:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 * A server that cannot be reached gives status -1, an error reply -2 and a reply that cannot be
 * read -3; each is passed to onStatus with the stream's uri, so that the screen can remember that
 * stream, and then an empty result is delivered.
 */
public class ActionHandler extends MetadataTask<String, LoadResult> {

    /** Told of the result and of a bad reply. May be called on any thread. */
    public interface ActionListener {
        void onResult(LoadResult result);

        void onStatus(String url, int status);
    }

    private final ActionListener listener;

    public ActionHandler(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            int port = stream.getPort() != -1 ? stream.getPort() : stream.getDefaultPort();
            URL page = new URL(stream.getProtocol(), stream.getHost(), port, "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Stream servers answer the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    listener.onStatus(uris[0], -2);
                    return LoadResult.empty();
                }
                LoadResult result = parse(Playlist.readText(connection.getInputStream()));
                if (result == null) {
                    listener.onStatus(uris[0], -3);
                    return LoadResult.empty();
                }
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            listener.onStatus(uris[0], -1);
            return LoadResult.empty();
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        listener.onResult(result);
    }

    /** The result held in the page's body, or null when the body is not that line. */
    static LoadResult parse(String html) {
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start == -1 || end < start) {
            return null;
        }
        // The song title comes last and may itself hold commas.
        String[] fields = html.substring(start + "<body>".length(), end).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        LoadResult result = new LoadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.serverStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.songTitle = fields[6];
        return result;
    }
}
