package com.mivorio.dev804224.app974047;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year of an audio file; never null, "" when the file has no such tag.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = (artist != null) ? artist : "";
        this.album = (album != null) ? album : "";
        this.year = (year != null) ? year : "";
    }

    // Reads the tags from a retriever whose data source is already set.
    static TrackInfo from(MediaMetadataRetriever retriever) {
        // A missing tag comes back as null, which the constructor turns into "". The year is kept
        // as the tag's text and is not parsed.
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
