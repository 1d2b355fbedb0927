package com.brabetra.moeslimapps;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's status page (/7.html on the stream's host and port) into
 * TrackMetadata: current listeners, status, peak, max, unique listeners, bitrate and song title.
 */
public class MetadataLoader extends MetadataTask<String> {

    /** Hears of a stream address whose status page could not be read, with one of the ERROR codes. */
    public interface ErrorListener {
        void onError(String url, int code);
    }

    /** The page is not a status line. */
    static final int ERROR_BAD_PAGE = -1;
    /** The server could not be reached or read. */
    static final int ERROR_IO = -2;
    /** The server answered with an HTTP error. */
    static final int ERROR_HTTP = -3;

    private static final int TIMEOUT_MILLIS = 10000;
    /** A status line is short; a server that sends its stream instead is not read further. */
    private static final int MAX_PAGE_CHARS = 4096;

    ErrorListener listener;

    public MetadataLoader(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        int error;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // These servers give the status page to browsers and the stream to other clients
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_HTTP;
                } else {
                    Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
                    char[] page = new char[MAX_PAGE_CHARS];
                    int length = 0;
                    int count;
                    while (length < page.length && (count = in.read(page, length, page.length - length)) > 0) {
                        length += count;
                    }
                    TrackMetadata metadata = parse(new String(page, 0, length));
                    if (metadata != null) {
                        return metadata;
                    }
                    error = ERROR_BAD_PAGE;
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_IO;
        }
        if (listener != null) {
            listener.onError(urls[0], error);
        }
        return TrackMetadata.empty();
    }

    /**
     * The details of a status page: the seven comma-separated fields, possibly inside html and body
     * tags, the song title last (it may hold commas); null for any other page.
     */
    static TrackMetadata parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackMetadata metadata = new TrackMetadata(fields[6].trim(), null, null, null, null);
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
        return metadata;
    }
}
