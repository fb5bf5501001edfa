package com.mivorio.dev804224.app974047;

/**
 * Receives the result of a FileMetadataTask or AssetDescriptorTask on the main thread.
 */
public interface TrackInfoCallback {
    // info is null when the file could not be read.
    void onTrackInfo(TrackInfo info);
}
