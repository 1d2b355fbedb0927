/*
 * Downloads a file over HTTP for each queued request and announces each stage as a local broadcast
 * that carries the request's own extras. Cancels are recorded by address and time on the main
 * thread in a concurrent map. Requests run one at a time on the worker thread, which reads that
 * map before starting and after every buffer written. Data goes to a ".part" file that is renamed
 * to the target only after a complete read. The events sent are DOWNLOADING, PROGRESS, then one of
 * CANCELLED, DOWNLOADED or ERROR; a request already cancelled before it starts gets only
 * CANCELLED.
 */
package com.brabetra.moeslimapps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and broadcasts its progress with
 * the request's extras; CANCEL stops a queued or running download of an address.
 */
public class FileDownloader extends IntentService {

    private static final String CANCEL = "com.brabetra.moeslimapps.FileDownloader.action.CANCEL";

    /** The time of the last cancel of each address; requests made until then are dropped. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A cancel is taken on the main thread, so it reaches requests that wait or run. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel without TIMESTAMP stores Long.MAX_VALUE, so every request for that address
        // counts as cancelled from then on; a later cancel replaces the earlier time.
        if (intent != null && CANCEL.equals(intent.getAction()) && intent.hasExtra("com.brabetra.moeslimapps.extra.FROM_URI"))
            cancelTimes.put(intent.getStringExtra("com.brabetra.moeslimapps.extra.FROM_URI"),
                    intent.getLongExtra("com.brabetra.moeslimapps.extra.TIMESTAMP", Long.MAX_VALUE));
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long time = cancelTimes.get(request.getStringExtra("com.brabetra.moeslimapps.extra.FROM_URI"));
        // A request is cancelled when its TIMESTAMP is at or before the cancel time, e.g. cancel
        // at 1000 drops a request stamped 900 but not one stamped 1100; a request without
        // TIMESTAMP counts as 0.
        return time != null && time >= request.getLongExtra("com.brabetra.moeslimapps.extra.TIMESTAMP", 0);
    }

    private void send(Intent request, String event, Intent extras) {
        Intent intent = new Intent("com.brabetra.moeslimapps.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras go in first, so an event extra with the same key replaces it.
        intent.putExtras(request);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Cancel intents still reach this queue through super.onStartCommand; they were already
        // recorded there.
        if (CANCEL.equals(request.getAction()))
            return;
        if (isCancelled(request)) {
            send(request, "CANCELLED", new Intent());
            return;
        }
        send(request, "DOWNLOADING", new Intent());
        File file = new File(request.getStringExtra("com.brabetra.moeslimapps.extra.TO_PATH"));
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra("com.brabetra.moeslimapps.extra.FROM_URI")).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = request.getStringExtra("com.brabetra.moeslimapps.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Turning a non-2xx answer into an IOException sends it through the catch, which
            // deletes the part file and broadcasts ERROR.
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.brabetra.moeslimapps.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before ';' is compared, lowercased, so "Audio/MPEG; charset=x"
            // becomes "audio/mpeg"; list entries must be lowercase to match.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException("Unacceptable content type " + type);
            // This is -1 when the server gives no length; then done never equals total and
            // progress goes out only in 64 KB steps.
            long total = connection.getContentLength();
            long done = 0, reported = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // The cancel check runs after each write, so at most one more buffer is written
                // once a cancel arrives.
                for (int n; !cancelled && (n = in.read(buffer)) > 0; cancelled = isCancelled(request)) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress goes out every 64 KB and at the end, not for every read.
                    if (done - reported >= 65536 || done == total) {
                        // With full 8192-byte reads and total 100000, reports go out at 65536 and
                        // at 100000.
                        reported = done;
                        send(request, "PROGRESS", new Intent()
                                .putExtra("com.brabetra.moeslimapps.extra.PROGRESS_BYTES", done)
                                .putExtra("com.brabetra.moeslimapps.extra.TOTAL_BYTES", total));
                    }
                }
            }
            if (cancelled) {
                part.delete();
                send(request, "CANCELLED", new Intent());
            } else if (part.renameTo(file)) {
                send(request, "DOWNLOADED", new Intent());
            } else
                throw new IOException("Unable to write " + file);
        } catch (IOException e) {
            part.delete();
            // String.valueOf turns a missing message into the text "null".
            send(request, "ERROR", new Intent().putExtra("com.brabetra.moeslimapps.extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
