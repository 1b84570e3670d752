/*
 * Asks a stream's server in the background for its status page and parses it with
 * ShoutcastInfo.parse, storing a negative code whenever there is no result. doInBackground keeps
 * the stream URL and that code in fields. onPostExecute reads them on the main thread to call
 * onError and then hands over an empty info.
 */
package com.alvera;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the SHOUTcast v1 status page (/7.html on the stream's host and port) of a live stream. It always ends on the
 * main thread with onInfoReceived: the parsed status, or ShoutcastInfo.empty() after onError. A cancelled task tells
 * nothing.
 */
class FetchDescriptionTask extends FetchTask<String, ShoutcastInfo> {

    interface Listener {
        void onInfoReceived(ShoutcastInfo info);

        /** url is the stream URL; code is -1 (no status page to be had), -2 (timeout) or -3 (not a status page). */
        void onError(String url, int code);
    }

    private static final int UNREACHABLE = -1;
    private static final int TIMED_OUT = -2;
    private static final int NOT_A_STATUS_PAGE = -3;
    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_BYTES = 4096;
    /** A v1 server answers /7.html with the audio stream unless the client looks like a browser. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";

    private final Listener listener;
    private String streamUrl;
    private int error;

    FetchDescriptionTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        streamUrl = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            // Only the protocol, host and port of the stream URL are kept, and the path is
            // replaced. getPort returns -1 when the URL names no port, and the new URL then uses
            // the protocol's default.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
                    "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any status other than 200 counts as unreachable.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = UNREACHABLE;
                return null;
            }
            String type = connection.getContentType();
            // An audio content type means the server sent the stream itself instead of the page.
            if (type != null && type.startsWith("audio/")) {
                error = NOT_A_STATUS_PAGE;
                return null;
            }
            String page = readStart(connection.getInputStream());
            // A page of only blank text is treated as no page at all, not as one that fails to
            // parse.
            if (page.trim().isEmpty()) {
                error = UNREACHABLE;
                return null;
            }
            ShoutcastInfo info = ShoutcastInfo.parse(page);
            if (info == null) {
                error = NOT_A_STATUS_PAGE;
            }
            return info;
        } catch (SocketTimeoutException e) {
            error = TIMED_OUT;
        } catch (IOException e) {
            error = UNREACHABLE;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /** The first MAX_BYTES of the page at the most. */
    private static String readStart(InputStream in) throws IOException {
        byte[] buffer = new byte[MAX_BYTES];
        int length = 0;
        try {
            int count;
            // Reads until the buffer is full or the stream ends, so a page longer than 4096 bytes
            // is cut.
            while (length < buffer.length && (count = in.read(buffer, length, buffer.length - length)) > 0) {
                length += count;
            }
        } finally {
            in.close();
        }
        // A multi-byte UTF-8 character cut at the limit decodes as a replacement character.
        return new String(buffer, 0, length, StandardCharsets.UTF_8);
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(streamUrl, error);
            info = ShoutcastInfo.empty();
        }
        listener.onInfoReceived(info);
    }
}
