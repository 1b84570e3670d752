/*
 * Reads tags off the main thread and delivers them: a subclass's doInBackground calls read,
 * FetchTask runs it, and onPostExecute passes the result, possibly null, to the callback. read
 * chooses a data source from its arguments, extracts three tags with fallbacks and releases the
 * retriever on every path.
 */
package com.alvera;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The base of the two tasks that read a track's tags, AssetInfoTask and FileInfoTask: it reads them with
 * MediaMetadataRetriever and hands them to the callback on the main thread. A cancelled task tells nothing.
 */
abstract class TagTask<P> extends FetchTask<P, TrackInfo> {

    private final TrackInfoCallback callback;

    TagTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * Reads artist (or album artist), album and year (or date) of an asset through its descriptor, or else of an
     * http(s) URL or a file path. Returns null when the source cannot be read.
     */
    static TrackInfo read(AssetFileDescriptor afd, String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (afd != null) {
                // The start offset and length select the asset's bytes within the file the
                // descriptor opens.
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } else if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // The header-map overload is the one for network URLs; the empty map adds no
                // request headers.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return new TrackInfo(
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR, MediaMetadataRetriever.METADATA_KEY_DATE));
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }

    /** The first non-empty tag of the keys, in order, else "". */
    private static String tag(MediaMetadataRetriever retriever, int... keys) {
        // A file with no artist tag but album artist "X" gives "X" as the artist.
        for (int key : keys) {
            String value = retriever.extractMetadata(key);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
