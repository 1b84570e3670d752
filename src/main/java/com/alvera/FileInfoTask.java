/*
 * Reads the tags of the one path or URL passed to execute, with no asset descriptor, through
 * TagTask.read.
 */
package com.alvera;

/** Reads the tags of a remote audio file (http/https URL) or a local file path. */
class FileInfoTask extends TagTask<String> {

    FileInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        return read(null, uris[0]);
    }
}
