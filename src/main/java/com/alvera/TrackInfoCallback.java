/*
 * A single callback that hands over one finished tag read.
 */
package com.alvera;

/** Receives the tags read by AssetInfoTask or FileInfoTask, on the main thread; null when nothing could be read. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
