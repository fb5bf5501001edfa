/*
 * Holds the listener counts, stream status, bitrate and current song of one Shoutcast server page
 * as immutable values. empty() returns one shared all-zero instance for when there is no data.
 */
package com.mivorio.dev804224.app974047;

/**
 * The fields of a Shoutcast server's 7.html page.
 */
public class ShoutcastInfo {
    // Shared instance meaning "no Shoutcast data"; the screens compare with ==.
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;            // streamstatus: 1 = online
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    public String getSongTitle() {
        return songTitle;
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }
}
