package com.mivorio.dev804224.app974047;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's tags with a MediaMetadataRetriever in the background and hands them to its
 * callback. Subclasses point the retriever at their kind of source.
 */
abstract class RetrieverTask<Params> extends BaseMetadataTask<Params> {
    private final TrackInfoCallback callback;

    RetrieverTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    abstract void setDataSource(MediaMetadataRetriever retriever, Params source);

    /**
     * Called after the source was read or failed; nothing to do by default.
     */
    void close(Params source) {
    }

    @Override
    protected Object doInBackground(Params... params) {
        // Only the first parameter is read; none, or a null one, gives a null result without
        // creating a retriever.
        Params source = ((params != null) && (params.length > 0)) ? params[0] : null;
        if (source == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, source);
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            // An unreadable source gives a null result.
            return null;
        } finally {
            try {
                // Errors on release are swallowed so that close(source) still runs and the
                // returned result stands.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // Nothing left to clean up
            }
            // Runs after release, whether the read succeeded or threw.
            close(source);
        }
    }

    // Not called once the task was cancelled.
    @Override
    protected void onPostExecute(Object result) {
        if (callback != null) {
            // Any result that is not a TrackInfo, null included, reaches the callback as null.
            callback.onTrackInfo((result instanceof TrackInfo) ? (TrackInfo) result : null);
        }
    }
}
