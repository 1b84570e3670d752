/*
 * Turns a SHOUTcast status page into an immutable value: parse strips the tags, splits the line,
 * converts the first six fields to ints and decodes the rest as the song title. One shared EMPTY
 * instance stands for no status, while parse returns null for a page it cannot read.
 */
package com.alvera;

import android.text.Html;

/**
 * The status of a SHOUTcast v1 stream, read from its server's /7.html page. That page is one line wrapped in HTML:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 when the stream is on the air, 0 when it is not. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbps. */
    public final int bitrate;
    private final String songTitle;

    private ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one "no status" value: callers compare with ==. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song now playing; "" when none. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a /7.html page. The title may hold commas, so the line is split into at most 7 fields. Returns null
     * when the page is not a status page.
     */
    @SuppressWarnings("deprecation")
    static ShoutcastInfo parse(String page) {
        // The limit of 7 keeps commas inside the title: "3,1,10,100,5,128,Band, Live" gives seven
        // fields, the last being "Band, Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            // A non-numeric count such as "n/a" makes the whole page unreadable rather than
            // leaving a zero.
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // Html.fromHtml decodes entities in the title, so "&amp;" becomes "&"; its single-argument
        // form is the deprecated one the annotation allows.
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                Html.fromHtml(fields[6].trim()).toString());
    }
}
