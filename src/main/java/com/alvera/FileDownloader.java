/*
 * Handles download requests one at a time on the IntentService worker thread, while cancels skip
 * the queue. onStartCommand stores each cancel's time in cancelTimes, and onHandleIntent and copy
 * check it before and during a download. Each body is written to a .part file beside TO_PATH and
 * renamed on success. Every step is announced by a local broadcast that result builds from the
 * request's own extras.
 */
package com.alvera;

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
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after another. Every broadcast carries the request's
 * extras (AUDIO_CACHE_FILENAME among them): DOWNLOADING when a download starts, PROGRESS while it
 * runs, then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE). The body goes to a temporary
 * file that is renamed to TO_PATH only when complete, so a failed or cancelled download leaves no
 * file.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.alvera.FileDownloader.action.CANCEL";
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * The time of the latest cancel by URI; it stops the requests made at or before it.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * A cancel is recorded here, on arrival, so it stops the running download instead of waiting
     * in the queue behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.alvera.extra.FROM_URI");
            if (fromUri != null) {
                // A cancel without TIMESTAMP takes the current time and so stops every request for
                // that URI made up to now. Example: after a cancel at 1100, a request stamped 1000
                // is stopped, while one stamped 1200 still runs.
                cancelTimes.put(fromUri, intent.getLongExtra("com.alvera.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel also reaches onHandleIntent through super, which drops it because it has an
        // action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        // A cancel has been dealt with in onStartCommand.
        if (request == null || request.getAction() != null) return;
        String toPath = request.getStringExtra("com.alvera.extra.TO_PATH");
        if (isCancelled(request)) {
            send(result("CANCELLED", request));
            return;
        }
        File file = new File(toPath);
        // Without OVERWRITE an existing file is reported as DOWNLOADED and no request is made.
        if (!request.getBooleanExtra("com.alvera.extra.OVERWRITE", false) && file.exists()) {
            send(result("DOWNLOADED", request));
            return;
        }
        send(result("DOWNLOADING", request));
        // The temporary file sits in the same directory, so the rename never crosses file systems.
        File temp = new File(toPath + ".part");
        try {
            if (!copy(request, temp)) {
                send(result("CANCELLED", request));
            }
            else if (!temp.renameTo(file)) {
                // A failed rename becomes an IOException, so it is reported as ERROR like a
                // network failure.
                throw new IOException("Unable to write " + toPath);
            }
            else {
                send(result("DOWNLOADED", request));
            }
        }
        catch (IOException e) {
            send(result("ERROR", request).putExtra("com.alvera.extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
        }
        finally {
            // Runs in every case; after a successful rename the .part file is gone, so this only
            // removes cancelled or failed copies.
            temp.delete();
        }
    }

    private boolean isCancelled(Intent request)
    {
        Long cancelTime = cancelTimes.get(request.getStringExtra("com.alvera.extra.FROM_URI"));
        // Requests without TIMESTAMP read as 0, so any recorded cancel for their URI stops them.
        return cancelTime != null && cancelTime >= request.getLongExtra("com.alvera.extra.TIMESTAMP", 0);
    }

    /**
     * Copies the answer into file. Returns false when cancelled; throws on a failed request, an
     * answer other than 2xx or an unacceptable MIME type.
     */
    private boolean copy(Intent request, File file) throws IOException
    {
        URLConnection connection = new URL(request.getStringExtra("com.alvera.extra.FROM_URI")).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        String accept = request.getStringExtra("com.alvera.extra.ACCEPT_HEADER");
        if (accept != null) connection.setRequestProperty("Accept", accept);
        try {
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                int code = http.getResponseCode();
                // Only HTTP answers are checked for a status code; other URL schemes go straight
                // to reading.
                if (code < 200 || code > 299) throw new IOException("HTTP " + code + " " + http.getResponseMessage());
            }
            String contentType = connection.getContentType();
            // Parameters after a semicolon are dropped before the case-insensitive comparison.
            // Example: "audio/mpeg; charset=x" becomes audio/mpeg.
            String mimeType = contentType == null ? "" : contentType.replaceFirst(";.*$", "").trim();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.alvera.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null) {
                for (String type : unacceptable) {
                    if (type.equalsIgnoreCase(mimeType)) throw new IOException("Unacceptable MIME type " + mimeType);
                }
            }
            // An unknown length of -1 is sent as a total of 0 bytes.
            long totalBytes = Math.max(connection.getContentLengthLong(), 0);
            long progressBytes = 0;
            long progressTime = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // The cancel check comes before each block is written, so a cancel costs at
                    // most one more read.
                    if (isCancelled(request)) return false;
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // progressTime starts at 0, so the first block always sends PROGRESS; after
                    // that it goes out at most every 500 ms.
                    if (now - progressTime >= PROGRESS_INTERVAL_MS) {
                        progressTime = now;
                        send(result("PROGRESS", request)
                                .putExtra("com.alvera.extra.PROGRESS_BYTES", progressBytes)
                                .putExtra("com.alvera.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            }
            return true;
        }
        finally {
            if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
        }
    }

    private static Intent result(String name, Intent request)
    {
        // The request's extras are copied into every broadcast, so receivers can match each result
        // to its request.
        return new Intent("com.alvera.FileDownloader.broadcast." + name).putExtras(request);
    }

    private void send(Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
