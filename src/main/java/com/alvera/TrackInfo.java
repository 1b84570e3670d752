/*
 * Holds three tag strings of one track as final fields; only code in this package can build one.
 */
package com.alvera;

/** The tags of an asset, a file or a remote audio file, as shown in the track info dialog. Never null fields. */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
