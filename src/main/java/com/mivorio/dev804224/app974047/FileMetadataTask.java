package com.mivorio.dev804224.app974047;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a file path or an http(s) URL in the background.
 */
public class FileMetadataTask extends BaseMetadataTask<String> {
    private final TrackInfoCallback callback;

    public FileMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... params) {
        String uri = ((params != null) && (params.length > 0)) ? params[0] : null;
        if (uri == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            // An unreadable source gives a null result.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // Nothing left to clean up
            }
        }
    }

    // Not called once the task was cancelled.
    @Override
    protected void onPostExecute(Object result) {
        if (callback != null) {
            callback.onTrackInfo((result instanceof TrackInfo) ? (TrackInfo) result : null);
        }
    }
}
