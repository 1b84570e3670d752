package com.alvera;

/** Reads the tags of a remote audio file (http/https URL) or a local file path. Despite the name no HTML is fetched. */
class HtmlFetchTask extends TagTask<String> {

    HtmlFetchTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        return read(null, uris[0]);
    }
}
