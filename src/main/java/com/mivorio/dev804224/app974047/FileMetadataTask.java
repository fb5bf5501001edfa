package com.mivorio.dev804224.app974047;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a file path or an http(s) URL in the background.
 */
public class FileMetadataTask extends RetrieverTask<String> {
    public FileMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // Only http and https URLs take the overload with a header map; any other string is passed
        // as a file path.
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }
}
