/*
 * Immutable track record that is passed between components as a Parcelable. The constructor turns
 * every null string into "", so callers can compare fields with equals without null checks.
 * areSame and isSameAs treat two items as the same track when both uri and title match. Type
 * decides how the URI is played and which actions apply to it.
 */
package com.alvera;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. Its type is the word in R.array.Audio4737NN_track_types. */
public class AudioItem implements Parcelable {

    /** asset: a file under the playlist's assets folder; file: a remote audio file; stream: a live stream;
     * m3u: an M3U playlist that expands into its entries. */
    public enum Type {
        ASSET, FILE, STREAM, M3U;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Type parse(String word) {
            // Null or blank gives FILE. Otherwise the trimmed word is upper-cased in Locale.US, so
            // " Stream " becomes STREAM on any device locale; an unknown word makes valueOf throw
            // IllegalArgumentException.
            return word == null || word.trim().isEmpty() ? FILE : valueOf(word.trim().toUpperCase(java.util.Locale.US));
        }
    }

    /**
     * One instance shared by every caller of empty(); its fields are final, so it cannot be
     * changed.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;
    public final String uri;
    public final Type type;

    AudioItem(String title, String description, String uri, Type type) {
        this(title, description, "", "", "", uri, type);
    }

    AudioItem(String title, String description, String album, String artist, String year, String uri, Type type) {
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.album = album == null ? "" : album;
        this.artist = artist == null ? "" : artist;
        this.year = year == null ? "" : year;
        this.uri = uri == null ? "" : uri;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        // Only FILE items can be downloaded; assets, streams and M3U lists cannot.
        return type == Type.FILE;
    }

    public boolean hasShareableUri() {
        // ASSET and M3U items are not offered for sharing.
        return type == Type.FILE || type == Type.STREAM;
    }

    /** Null-safe: the same track, by its location and title. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // Description, album, artist, year and type are ignored: two items with equal uri and
        // title match even if the rest differs.
        return other != null && uri.equals(other.uri) && title.equals(other.title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(uri);
        // The type is written by name, and CREATOR reads the fields in exactly this order, so the
        // two must change together.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Type.valueOf needs the exact name written by writeToParcel and throws on anything
            // else.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), Type.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
