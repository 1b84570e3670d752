/*
 * Reads track tags from the first asset descriptor passed to the task on the background thread and
 * returns the TrackInfo from read. The descriptor is closed in finally, so it is released whether
 * read returns or throws.
 */
package com.alvera;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** Reads the tags of an asset opened with AssetManager.openFd, and closes it. */
class AssetInfoTask extends TagTask<AssetFileDescriptor> {

    AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
        try {
            return read(afds[0], null);
        } finally {
            try {
                afds[0].close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
