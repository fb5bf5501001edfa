package com.mivorio.dev804224.app974047;

/**
 * Whether podcast tracks are streamed or downloaded before they play.
 */
enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
