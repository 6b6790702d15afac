package com.fenretro.sholawatupinipinoffline;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from its server's status page (/7.html on the stream's host and
 * port), whose body is "current listeners,stream status,peak listeners,max listeners,unique
 * listeners,bitrate,song title".
 */
final class StreamInfoTask extends TrackInfoTask<String, ShoutcastMetadata> {

    /**
     * Receives the stream status on the main thread. After a failure the task calls onError
     * and then onMetadata with ShoutcastMetadata.empty().
     */
    interface DownloadListener extends TrackInfoListener {
        void onMetadata(ShoutcastMetadata metadata);

        /**
         * @param html the stream address whose status page could not be read, as given to execute
         * @param code -1 the page is not a status page, -2 the server could not be reached,
         *             -3 the server answered with an HTTP status other than 200
         */
        default void onError(String html, int code) {
        }

        /**
         * A file has no stream status: a stream listener handed to a file task gets the empty
         * metadata.
         */
        @Override
        default void onTrackInfo(TrackInfo info) {
            onMetadata(ShoutcastMetadata.empty());
        }
    }

    /**
     * The codes that onError receives, as its doc lists.
     */
    private static final int BAD_PAGE = -1;
    private static final int NO_ANSWER = -2;
    private static final int BAD_STATUS = -3;

    private final DownloadListener listener;
    private String url;
    private int errorCode;

    StreamInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        // Kept for onError, which gets the address as given, not the status page's.
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            // The server sends the audio stream itself to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = BAD_STATUS;
                    return null;
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any IOException, a malformed address among them, is reported as no answer.
            errorCode = NO_ANSWER;
            return null;
        }
        ShoutcastMetadata metadata = parse(page);
        if (metadata == null)
            errorCode = BAD_PAGE;
        return metadata;
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        // Runs on the main thread; a failure gives onError first, then onMetadata with the empty
        // instance.
        if (metadata == null) {
            listener.onError(url, errorCode);
            metadata = ShoutcastMetadata.empty();
        }
        listener.onMetadata(metadata);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The metadata in the page's body, or null when the body is not seven comma-separated
     * fields with six numbers first.
     */
    private static ShoutcastMetadata parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // The search starts at <body>, so a </body> before it is not taken.
        int end = lower.indexOf("</body>", start);
        if ((start < 0) || (end < 0))
            return null;
        // The limit of 7 keeps commas in the song title: "5,1,10,100,4,128,Artist, Song" gives the
        // title "Artist, Song".
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7)
            return null;
        int[] numbers = new int[6];
        try {
            // Spaces around a number are allowed; any other text in the first six fields rejects
            // the page.
            for (int i = 0; i < numbers.length; i++)
                numbers[i] = Integer.parseInt(fields[i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The song title is HTML text (&amp; and the like).
        String songTitle = Html.fromHtml(fields[6]).toString().trim();
        return new ShoutcastMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                                     numbers[5], songTitle);
    }
}
