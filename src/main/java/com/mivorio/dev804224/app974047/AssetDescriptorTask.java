package com.mivorio.dev804224.app974047;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of an asset, given as an open AssetFileDescriptor, in the
 * background. The descriptor is closed when done.
 */
public class AssetDescriptorTask extends BaseMetadataTask<AssetFileDescriptor> {
    private final TrackInfoCallback callback;

    public AssetDescriptorTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = ((params != null) && (params.length > 0)) ? params[0] : null;
        if (afd == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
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
            try {
                afd.close();
            } catch (IOException e) {
                // Already closed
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
