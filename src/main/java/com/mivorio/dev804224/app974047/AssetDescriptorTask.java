package com.mivorio.dev804224.app974047;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of an asset, given as an open AssetFileDescriptor, in the
 * background. The descriptor is closed when done.
 */
public class AssetDescriptorTask extends RetrieverTask<AssetFileDescriptor> {
    public AssetDescriptorTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
        // Offset and length are passed because an asset's descriptor can span more than this one
        // asset.
        retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    @Override
    void close(AssetFileDescriptor afd) {
        // A failure to close is ignored, since the descriptor is not used again.
        try {
            afd.close();
        } catch (IOException e) {
            // Already closed
        }
    }
}
