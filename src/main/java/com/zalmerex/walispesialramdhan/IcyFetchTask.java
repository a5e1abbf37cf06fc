/*
 * Derives the status page address from a stream url, fetches it in the background with a browser
 * User-Agent, strips the HTML tags and parses the seven fields into a TrackInfo. The reason for a
 * failure is kept in a field during doInBackground and read in onPostExecute, which calls the
 * listener on the main thread.
 */
package com.zalmerex.walispesialramdhan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast status page, scheme://host:port/7.html, whose body is one CSV
 * line: current listeners, status, peak, max, unique listeners, bitrate, song title.
 */
public class IcyFetchTask extends TrackInfoTask<String, TrackInfo> {
    /** The page could not be fetched: no connection or an HTTP error. */
    public static final int FETCH_FAILED = -1;
    /** The page is not a status page. */
    public static final int NOT_A_STATUS_PAGE = -3;

    public interface Listener {
        void onTrackInfo(TrackInfo trackInfo);

        /** html is the stream url for FETCH_FAILED and NOT_A_STATUS_PAGE: don't ask it again. */
        void onFailure(String html, int statusCode);
    }

    private final Listener listener;
    private String streamUrl;
    /**
     * Set only on a null result and read only in onPostExecute.
     */
    private int failure;

    public IcyFetchTask(final Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final String... streamUrls) {
        streamUrl = streamUrls[0];
        final String body;
        try {
            final URL stream = new URL(streamUrl);
            // Keeps the scheme, host and port but replaces the path and query; with no explicit
            // port, getPort is -1 and the scheme's default port is used.
            final HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // Shoutcast answers a browser with the page, a player with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() >= 400) {
                    failure = FETCH_FAILED;
                    return null;
                }
                final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                final StringBuilder text = new StringBuilder();
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // Lines are joined with no separator, which suits the one-line body.
                    text.append(line);
                }
                reader.close();
                // For example, <body>5,1,9,100,7,128,Song</body> becomes 5,1,9,100,7,128,Song.
                body = text.toString().replaceAll("<[^>]*>", "").trim();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            failure = FETCH_FAILED;
            return null;
        }
        // The song title may itself hold commas, so it takes the rest of the line.
        final String[] fields = body.split(",", 7);
        try {
            // For 12,1,40,500,10,128,Artist - Song, Live the six numbers parse and the title is
            // Artist - Song, Live. Fewer than seven fields or a non-numeric field falls through to
            // NOT_A_STATUS_PAGE.
            if (fields.length == 7) {
                return new TrackInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                        Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
            }
        } catch (NumberFormatException e) {
            // Not a status page: reported below.
        }
        failure = NOT_A_STATUS_PAGE;
        return null;
    }

    @Override
    protected void onPostExecute(final TrackInfo trackInfo) {
        // A null result always comes with failure set by one of the three paths that return null.
        if (trackInfo != null) {
            listener.onTrackInfo(trackInfo);
        } else {
            listener.onFailure(streamUrl, failure);
            // The screen closes its progress dialog on onTrackInfo, so a failure ends with one too.
            listener.onTrackInfo(TrackInfo.empty());
        }
    }
}
